/*
 * Collapses a header above a tab strip and a ViewPager, working as the nested-scroll parent of the
 * scrolling views inside the pager. The layout scrolls itself between 0 and the header height
 * minus the tabs and navigation heights, taking finger movement from nested pre-scroll events and
 * flings from an OverScroller polled in computeScroll. Both paths drive the same title animation:
 * the head title slides and scales toward the navigation title, which replaces it once the header
 * is fully collapsed. A SwipeRefreshLayout, if set, is turned off during each pre-scroll and
 * turned back on only when pulling down at the very top.
 */
package com.leo.privacyshare.basedetail;

import android.content.Context;
import android.support.v4.view.NestedScrollingParent;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.OverScroller;
import android.widget.TextView;

import com.leo.privacyshare.R;
import com.leo.privacyshare.utils.AppLog;

/**
 * Sticky head scroll parent, support scroll tabs title
 */
public class StickyScrollTabsLayout extends LinearLayout implements NestedScrollingParent {

    private View mHeadLayout;
    private View mScrollTabs;
    private View mTitleOcclusion;
    private ViewPager mContentViewPager;
    /**
     * Header, tabs and navigation heights are refreshed on every measure pass and together set the
     * scroll range used by scrollTo, fling and the title animation.
     */
    private int mHeadLayoutHeight;
    private int mTabsHeight;
    private int mNavigationHeight;

    /**
     * Started by fling and read back frame by frame in computeScroll.
     */
    private OverScroller mScroller;

    OnScrollListener mOnScrollListener;

    private TextView mBaseTitleTextView;
    private TextView mNavigtionBaseTitleTextView;
    /**
     * Zero until the first size change, so the title animation needs a layout pass before it
     * scales correctly.
     */
    private float mFontScaleFactor;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    private static final String TAG = "StickyNavLayout";



    public StickyScrollTabsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mScroller = new OverScroller(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mHeadLayout = findViewById(R.id.id_sticky_scroll_tabs_head_layout);
        mScrollTabs = findViewById(R.id.id_sticky_scroll_tabs_tabs);
        mTitleOcclusion = findViewById(R.id.id_sticky_scroll_tabs_title_occlusion_view);
        View child = findViewById(R.id.id_sticky_scroll_tabs_content);
        if (child instanceof ViewPager) {
            mContentViewPager = (ViewPager) child;
        } else {
            throw new RuntimeException("id_sticky_scroll_tabs_content show used by ViewPager !");
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        ViewGroup.LayoutParams params = mContentViewPager.getLayoutParams();
        mHeadLayoutHeight = mHeadLayout.getMeasuredHeight();
        mTabsHeight = mScrollTabs.getMeasuredHeight();
        mNavigationHeight = getContext().getResources().getDimensionPixelSize(R.dimen.navigation_height);
        // The pager fills the height left below the navigation bar and tabs; e.g. parent 1000,
        // navigation 100, tabs 80 gives a pager of 820, and with a header of 300 the layout
        // measures 1120 tall with a scroll range of 120.
        params.height = getMeasuredHeight() - mNavigationHeight - mTabsHeight;
        mContentViewPager.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY));
        setMeasuredDimension(getMeasuredWidth(), mHeadLayoutHeight + mContentViewPager.getMeasuredHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Ratio of navigation title size to head title size, the scale the moving title reaches
        // when the head is fully collapsed.
        mFontScaleFactor = (float)getContext().getResources().getDimensionPixelSize(R.dimen.navigation_title_text_size) /
                getContext().getResources().getDimensionPixelSize(R.dimen.head_title_text_size);
    }

    public void setBaseTitleTextView(TextView textView) {
        mBaseTitleTextView = textView;
    }

    public void setNavigationBaseTitleTextView(TextView textView) {
        mNavigtionBaseTitleTextView = textView;
    }

    public void setSwipeRefreshLayout(SwipeRefreshLayout srl) {
        mSwipeRefreshLayout = srl;
    }

    /**
     * Same maximum scroll offset that scrollTo clamps to.
     */
    public int getOutOfBoundsOffset() {
        return mHeadLayoutHeight - mTabsHeight - mNavigationHeight;
    }

    @Override
    public boolean onStartNestedScroll(View child, View target, int nestedScrollAxes) {
        AppLog.error(TAG, "onStartNestedScroll");
        return true;
    }

    @Override
    public void onNestedScrollAccepted(View child, View target, int axes) {
        AppLog.error(TAG, "onNestedScrollAccepted");
    }

    @Override
    public void onStopNestedScroll(View target) {
        AppLog.error(TAG, "onStopNestedScroll");
    }

    @Override
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        AppLog.error(TAG, "onNestedScroll");
    }

    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
        AppLog.error(TAG, "onNestedPreScroll");

        // Turned off first so the refresh gesture cannot start while the header is moving; the
        // check at the end turns it back on.
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setEnabled(false);
        }

        // hiddenTop is an upward drag while the header is not yet fully collapsed; showTop is a
        // downward drag once the child can no longer scroll up.
        boolean hiddenTop = dy > 0 && getScrollY() <= (mHeadLayoutHeight - mTabsHeight - mNavigationHeight);
        boolean showTop = dy < 0 &&getScrollY() >= 0 &&  !ViewCompat.canScrollVertically(target, -1);
        if (hiddenTop || showTop) {
            int consumedY = 0;
            if (hiddenTop) {
                // The consumed amount is capped at the range end; e.g. range 120, scroll 100, dy
                // 50 consumes 20 and leaves 30 for the child.
                if (getScrollY() + dy <= (mHeadLayoutHeight - mTabsHeight - mNavigationHeight)) {
                    consumedY = dy;
                } else {
                    consumedY = (mHeadLayoutHeight - mTabsHeight - mNavigationHeight) - getScrollY();
                }
            } else {
                if (getScrollY() + dy >= 0) {
                    consumedY = dy;
                } else {
                    // Stops at zero; e.g. scroll 10, dy -30 consumes only -10.
                    consumedY = 0 - getScrollY();
                }
            }
            scrollBy(0, consumedY);
            // Reporting the consumed part tells the child to scroll only the remainder.
            consumed[1] = consumedY;
            if (mOnScrollListener != null) {
                mOnScrollListener.onScroll(getScrollX(), getScrollY());
            }

            if (mBaseTitleTextView != null && mNavigtionBaseTitleTextView != null) {
                // Pivot at the top-left corner so scaling keeps the same anchor that the left/top
                // based translation moves.
                mBaseTitleTextView.setPivotX(0);
                mBaseTitleTextView.setPivotY(0);

                int outRange = (mHeadLayoutHeight - mTabsHeight - mNavigationHeight);
                // Collapse progress from 0 to 1; e.g. scroll 60 of range 120 gives 0.5, moving the
                // title halfway to the navigation title and scaling it halfway between 1 and
                // mFontScaleFactor.
                float offsetRate = (float)getScrollY() / outRange;
                // Near full collapse the moving title is hidden and the static navigation title is
                // shown instead.
                if (offsetRate >= 0.999) {
                    mBaseTitleTextView.setVisibility(INVISIBLE);
                    mNavigtionBaseTitleTextView.setVisibility(VISIBLE);
                } else {
                    mBaseTitleTextView.setVisibility(VISIBLE);
                    mNavigtionBaseTitleTextView.setVisibility(INVISIBLE);

                    int originX = mBaseTitleTextView.getLeft();
                    int targetX = mNavigtionBaseTitleTextView.getLeft();
                    int originY = mBaseTitleTextView.getTop();
                    int targetY = mNavigtionBaseTitleTextView.getTop();

                    float deltaX = targetX - originX;
                    float deltaY = targetY - originY;
                    mBaseTitleTextView.setTranslationX(deltaX * offsetRate);
                    mBaseTitleTextView.setTranslationY(deltaY * offsetRate);
                    float scaleFactor = 1 + offsetRate * (mFontScaleFactor - 1);
                    mBaseTitleTextView.setScaleX(scaleFactor);
                    mBaseTitleTextView.setScaleY(scaleFactor);
                }
            }
        }
        // Shifting the occlusion view by the scroll offset keeps it in the same place on screen
        // while the content moves.
        mTitleOcclusion.setTranslationY(getScrollY());
        // 处理refresh layout的显示和隐藏
        if (mSwipeRefreshLayout != null && dy < 0 && getScrollY() <= 0 &&
                !ViewCompat.canScrollVertically(target, -1)) {
            mSwipeRefreshLayout.setEnabled(true);
        }
    }

    @Override
    public boolean onNestedFling(View target, float velocityX, float velocityY, boolean consumed) {
        AppLog.error(TAG, "onNestedFling");
        return false;
    }

    @Override
    public boolean onNestedPreFling(View target, float velocityX, float velocityY) {
        Log.e(TAG, "onNestedPreFling");
        boolean consumed = false;
        // A fling is taken over only while the header is partly collapsed; at either end it
        // returns false and the child flings itself.
        if (getScrollY() < (mHeadLayoutHeight - mTabsHeight - mNavigationHeight) && getScrollY() > 0) {
            fling((int) velocityY);
            consumed = true;
        }
        return consumed;
    }

    @Override
    public int getNestedScrollAxes() {
        AppLog.error(TAG, "getNestedScrollAxes");
        return 0;
    }

    @Override
    public void scrollTo(int x, int y) {
        // Every scroll, including scrollBy from pre-scroll and positions from the scroller, is
        // clamped to 0 through the collapse range.
        int outRange = mHeadLayoutHeight - mTabsHeight - mNavigationHeight;
        if (y < 0) {
            y = 0;
        }
        if (y > outRange) {
            y = outRange;
        }

        // Calling super only on a real change avoids redundant scroll callbacks and redraws.
        if (y != getScrollY()) {
            super.scrollTo(x, y);
        }
    }

    public void fling(int velocityY) {
        int outRange = mHeadLayoutHeight - mTabsHeight - mNavigationHeight;
        // Only the y axis moves, bounded to 0 through the range; invalidate makes the system call
        // computeScroll to animate it.
        mScroller.fling(0, getScrollY(), 0, velocityY, 0, 0, 0, outRange);
        invalidate();
    }

    @Override
    public void computeScroll() {
        // Each frame applies the scroller position, repeats the title and occlusion updates from
        // onNestedPreScroll, and invalidates to request the next frame until the scroller
        // finishes.
        if (mScroller.computeScrollOffset()) {
            scrollTo(0, mScroller.getCurrY());
            if (mOnScrollListener != null) {
                mOnScrollListener.onScroll(getScrollX(), getScrollY());
            }

            int outRange = (mHeadLayoutHeight - mTabsHeight - mNavigationHeight);
            if (mBaseTitleTextView != null && mNavigtionBaseTitleTextView != null) {
                mBaseTitleTextView.setPivotX(0);
                mBaseTitleTextView.setPivotY(0);

                float offsetRate = (float)getScrollY() / outRange;
                if (offsetRate >= 0.999) {
                    mBaseTitleTextView.setVisibility(INVISIBLE);
                    mNavigtionBaseTitleTextView.setVisibility(VISIBLE);
                } else {
                    mBaseTitleTextView.setVisibility(VISIBLE);
                    mNavigtionBaseTitleTextView.setVisibility(INVISIBLE);

                    int originX = mBaseTitleTextView.getLeft();
                    int targetX = mNavigtionBaseTitleTextView.getLeft();
                    int originY = mBaseTitleTextView.getTop();
                    int targetY = mNavigtionBaseTitleTextView.getTop();

                    float dx = targetX - originX;
                    float dy = targetY - originY;
                    mBaseTitleTextView.setTranslationX(dx * offsetRate);
                    mBaseTitleTextView.setTranslationY(dy * offsetRate);
                    float scaleFactor = 1 + offsetRate * (mFontScaleFactor - 1);
                    mBaseTitleTextView.setScaleX(scaleFactor);
                    mBaseTitleTextView.setScaleY(scaleFactor);
                }
            }
            mTitleOcclusion.setTranslationY(getScrollY());

            invalidate();
        }
    }

    /**
     * The listener receives the offsets after every pre-scroll step and fling frame.
     */
    public void setOnScrollListener(OnScrollListener onScrollListener) {
        mOnScrollListener = onScrollListener;
    }

    /**
     * Called with the layout's own scroll offsets, y ranging from 0 to the collapse range.
     */
    public interface OnScrollListener {
        void onScroll(int x, int y);
    }
}
