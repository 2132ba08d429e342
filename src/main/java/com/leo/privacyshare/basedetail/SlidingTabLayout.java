/*
 * Builds one equal-width TextView tab per adapter page inside a LinearLayout strip and drives it
 * through a single internal pager listener. Pager scrolling moves the underline and scrolls the
 * strip. Page selection reports every tab's selected state to the title listener. All three pager
 * events are then forwarded to the caller's OnPageChangeListener. setViewPager needs the pager to
 * already have its adapter. updateTabStrip only refreshes texts, so a change in page count
 * requires calling setViewPager again.
 */
package com.leo.privacyshare.basedetail;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leo.privacyshare.R;

/**
 * Tab strip kept in step with a ViewPager: one tab per page title, an underline under the selected
 * tab, a tap on a tab selects its page.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Called for every tab on each page selection, with selected true for the new page's tab only.
     */
    public interface OnPageTitleChangedListener {
        void onPageTitleChanged(View tabView, boolean selected, int position);
    }

    private final TabStrip tabStrip;
    private ViewPager viewPager;
    /**
     * Never added to the pager itself; it receives events only through the internal listener,
     * after the strip has been updated.
     */
    private ViewPager.OnPageChangeListener pageChangeListener;
    private OnPageTitleChangedListener titleChangedListener;
    /**
     * A single instance so that setViewPager removes exactly the object it added to the previous
     * pager.
     */
    private final InternalPageChangeListener internalPageChangeListener = new InternalPageChangeListener();

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Fill-viewport stretches the strip to the full width so the weight-1 tabs share it evenly
        // when they fit.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    public void setOnPageTitleChangedListener(OnPageTitleChangedListener listener) {
        titleChangedListener = listener;
    }

    public void setViewPager(ViewPager pager) {
        // Detaches from the old pager first, so it no longer moves this strip after the switch.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(internalPageChangeListener);
        }
        // Tabs are cleared even when the new pager is null, which leaves an empty strip.
        tabStrip.removeAllViews();
        viewPager = pager;
        if (pager == null) {
            return;
        }
        pager.addOnPageChangeListener(internalPageChangeListener);
        PagerAdapter adapter = pager.getAdapter();
        // 12 dp in pixels; for example, a density of 3 gives 36 px.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, padding, padding, padding);
            tab.setText(adapter.getPageTitle(i));
            // Each click listener captures its own final index, so a tap selects that tab's page.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            // Zero width with weight 1 splits the strip evenly; for example, 3 tabs in 1080 px are
            // 360 px each.
            tabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        // The underline starts on the pager's current page, with no offset.
        tabStrip.setSelection(pager.getCurrentItem(), 0f);
    }

    /** Reloads every tab's text from the adapter's page titles. */
    public void updateTabStrip() {
        if (viewPager == null) {
            return;
        }
        PagerAdapter adapter = viewPager.getAdapter();
        // Walks the existing tabs only and asks the adapter for the title at each index.
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            ((TextView) tabStrip.getChildAt(i)).setText(adapter.getPageTitle(i));
        }
    }

    /**
     * Scrolls so the point a fraction of the way across the tab sits at the strip's left edge. For
     * example, a tab at left 360 and width 360 with offset 0.5 scrolls to x = 540.
     */
    private void scrollToTab(int position, float offset) {
        View tab = tabStrip.getChildAt(position);
        if (tab != null) {
            scrollTo(tab.getLeft() + (int) (offset * tab.getWidth()), 0);
        }
    }

    private final class InternalPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // position is the leftmost visible page and positionOffset is the fraction of the way
            // toward the next page.
            tabStrip.setSelection(position, positionOffset);
            scrollToTab(position, positionOffset);
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // A zero offset snaps the underline fully onto the selected tab.
            tabStrip.setSelection(position, 0f);
            if (titleChangedListener != null) {
                for (int i = 0; i < tabStrip.getChildCount(); i++) {
                    titleChangedListener.onPageTitleChanged(tabStrip.getChildAt(i), i == position, i);
                }
            }
            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }
    }

    /** The row of tabs; draws the underline under the selected tab, sliding with the pager. */
    private static final class TabStrip extends LinearLayout {
        private final Paint indicatorPaint = new Paint();
        private final int indicatorHeight;
        /**
         * Written by setSelection and read by onDraw; invalidate links the two.
         */
        private int selectedPosition;
        private float selectionOffset;

        TabStrip(Context context) {
            super(context);
            // A LinearLayout skips onDraw unless this is cleared, and then the underline would
            // never appear.
            setWillNotDraw(false);
            // The underline is 3 dp thick, converted to pixels.
            indicatorHeight = (int) (3 * getResources().getDisplayMetrics().density);
            indicatorPaint.setColor(getResources().getColor(R.color.base_detail_tabs_selected_color));
        }

        void setSelection(int position, float offset) {
            selectedPosition = position;
            selectionOffset = offset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            View selected = getChildAt(selectedPosition);
            // getChildAt returns null when the position is out of range, as with an empty strip,
            // and then nothing is drawn.
            if (selected == null) {
                return;
            }
            float left = selected.getLeft();
            float right = selected.getRight();
            View next = getChildAt(selectedPosition + 1);
            // Interpolates both edges toward the next tab. For example, 0..360 moving toward
            // 360..720 at offset 0.25 gives 90..450.
            if (selectionOffset > 0f && next != null) {
                left += selectionOffset * (next.getLeft() - left);
                right += selectionOffset * (next.getRight() - right);
            }
            // Draws the bar along the strip's bottom edge.
            canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), indicatorPaint);
        }
    }
}
