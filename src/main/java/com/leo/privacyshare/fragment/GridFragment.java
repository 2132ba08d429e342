/*
 * Shows the files of one classify group in a three-column grid, either as a picker where taps
 * toggle selection (admin mode) or as a browser where a tap records the chosen asset. The host
 * calls updateClassifyItemsData with a group and a screen point, and the grid fills from the
 * group's files and animates each visible cell outward from that point; the "Private Album" group
 * first shows a lock or lock-setup child fragment. Two RxBus subscriptions made in onCreate reload
 * the grid on Poller events and dismiss the lock on Counter events, and onDetach releases both.
 * State changes, selections and deselections reach the host through GridCallback, which is set
 * only when the attaching activity implements it.
 */
package com.leo.privacyshare.fragment;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.GridLayoutManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import com.leo.privacyshare.App;
import com.leo.privacyshare.R;
import com.leo.privacyshare.TaskExecutor;
import com.leo.privacyshare.asset.AssetBean;
import com.leo.privacyshare.fileclassify.ClassifyItem;
import com.leo.privacyshare.manager.HiddenAssetManager;
import com.leo.privacyshare.manager.LockManager;
import com.leo.privacyshare.manager.ManagerFactory;
import com.leo.privacyshare.sdk.SdkWrapper;
import com.leo.privacyshare.ui.activity.GridSpacingItemDecoration;
import com.leo.privacyshare.ui.activity.MediaViewHolder;
import com.leo.privacyshare.ui.adapter.ImagePickAdapter;
import com.leo.privacyshare.utils.AppLog;
import com.leo.privacyshare.utils.DensityUtils;
import com.leo.privacyshare.widget.CommonTitleBar;
import com.leo.privacyshare.widget.CustomRecyclerView;
import com.leo.rx.RxBus;
import com.leo.rx.model.Counter;
import com.leo.rx.model.Poller;

import java.util.ArrayList;
import java.util.List;

public class GridFragment extends Fragment
        implements View.OnClickListener,
        HiddenAssetManager.FetchCallback, MediaViewHolder.OnItemClickListener,
        MediaViewHolder.OnItemLongClickListener {

    /**
     * Argument key read in onCreate without a null check on the bundle, so this fragment must
     * always be created with arguments; when true, taps toggle selection instead of choosing a
     * single asset.
     */
    public static final String EXTRA_IS_ADMIN = "extra_is_admin";

    static final String TAG = GridFragment.class.getSimpleName();

    CustomRecyclerView recyclerView;
    ClassifyItem classifyGroup;
    private Context context;
    FrameLayout lockContainer;
    /**
     * Screen point the cells fly out from, stored by updateClassifyItemsData and read on every
     * frame of its animation.
     */
    int animCenterX = 0;
    int animCenterY = 0;
    private RelativeLayout emptyView;
    LockManager lockManager;
    private boolean isAdmin = false;
    private ImagePickAdapter mImagePickAdapter;
    private CommonTitleBar titleBar;
    private AssetBean mChooseAssetBean;
    private GridLayoutManager mLayoutmanager;
    /**
     * Handed to ImagePickAdapter when the view is created and afterwards only cleared and
     * refilled, never reassigned.
     */
    private List<AssetBean> assetList = new ArrayList<>();

    private Subscription reloadSubscription;
    private Subscription loadSubscription;
    GridCallback callback;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        isAdmin = args.getBoolean(EXTRA_IS_ADMIN);

        // The application object is used as the context, so the grid's layout manager and adapter
        // do not hold the activity.
        lockManager = (LockManager) ManagerFactory.get("mgr_lock");
        context = App.getInstance();

        // Each Poller event is handled on the main thread: the "All" group only re-renders the
        // current list, while any other group refetches hidden assets and filters them by name.
        // classifyGroup is read here, so events must arrive only after updateClassifyItemsData has
        // set it.
        loadSubscription = RxBus.getInstance().observe(Poller.class)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Poller>() {
                    @Override
                    public void call(Poller event) {
                        AppLog.debug(TAG, "receive ReloadHideFileEvent, let's refresh");
                        // 更新用户界面
                        if (classifyGroup.name.equals("All"))
                            asyncLoadShare();
                        else
                            asyncLoad();
                    }
                });

        // A Counter event hides the lock overlay, deactivates the lock manager and reports state
        // 7; it uses lockContainer, so it relies on onViewCreated having run.
        reloadSubscription = RxBus.getInstance().observe(Counter.class)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Counter>() {
                    @Override
                    public void call(Counter event) {
                        lockContainer.setVisibility(View.GONE);
                        lockManager.setActive(false);
                        callback.onStateChanged(7);
                    }
                });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_grid, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Three columns; the spacing decoration below is also given 3, so both must change
        // together.
        mLayoutmanager = new GridLayoutManager(context, 3);
        emptyView = (RelativeLayout) view.findViewById(R.id.layout_empty_content);
        recyclerView = (CustomRecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(mLayoutmanager);
        // Keeps up to 30 off-screen item views bound so scrolling back does not rebind them.
        recyclerView.setItemViewCacheSize(30);

        int spacingInPixels = DensityUtils.dpToPx(context, 3.0f);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(3, spacingInPixels, true));

        mImagePickAdapter = new ImagePickAdapter(context, assetList, this, this);

        recyclerView.setAdapter(mImagePickAdapter);
        lockContainer = (FrameLayout) view.findViewById(R.id.lock_frame_view_container);
        titleBar = (CommonTitleBar) view.findViewById(R.id.commonTitleBar);
        titleBar.setOptionImageVisibility(View.GONE);
        titleBar.setBackViewListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null)
                    getActivity().onBackPressed();
            }
        });
    }

    /**
     * Selection passed to the adapter on each updateClassifyItemsData call; setUploadAssets only
     * swaps the reference, so a new list takes effect on the next update.
     */
    private List<AssetBean> uploadAssets = new ArrayList<>();

    public void setUploadAssets(List<AssetBean> uploadAssetList) {
        uploadAssets = uploadAssetList;
    }

    /**
     * Stores the group and animation center first, then does nothing further when the group is
     * null. Needs the view created and callback set, since both are used without checks.
     */
    public void updateClassifyItemsData(ClassifyItem groupItem, int x, int y) {
        this.classifyGroup = groupItem;
        animCenterX = x;
        animCenterY = y;
        if (classifyGroup != null) {
            // is Private Album
            if (groupItem.name.equals("Private Album")) {
                //输入密码操作入口
                SdkWrapper.onEvent("shrP_upl_pri");
                showLock();
            } else {
                //图片列表页通过
                callback.onStateChanged(6);
                // 退出密码界面时需隐藏
                lockContainer.setVisibility(View.GONE);
            }

            // Refilled in place so the adapter keeps working on the same list object.
            assetList.clear();
            assetList.addAll(classifyGroup.files);
            mImagePickAdapter.setSelectedItems(uploadAssets);

            // Runs 0 to 1 over 300 ms. Each frame moves every attached child from the animation
            // point toward its layout slot: dx and dy are the offset of the child's layout center
            // from the point, and the child's center is placed at point + offset × factor. Layout
            // left and top are not changed by setX or setY, so the offset stays fixed across
            // frames. Example: left 200, width 100 gives center 250; with animCenterX 50, dx is
            // 200, so at factor 0.5 the center sits at 150 (setX 100) and at factor 1 setX is 200,
            // its layout position.
            ValueAnimator anim = ValueAnimator.ofFloat(0.0f, 1.0f);
            anim.setDuration(300);
            anim.setInterpolator(new LinearInterpolator());
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int childCount = recyclerView.getChildCount();
                    if (childCount > 0) {
                        for (int i = 0; i < childCount; i++) {
                            View view = recyclerView.getChildAt(i);
                            float factor = (Float) animation.getAnimatedValue();
                            int dx = view.getLeft() + (view.getWidth() >> 1) - animCenterX;
                            int dy = view.getTop() + (view.getHeight() >> 1) - animCenterY;
                            view.setX(animCenterX + dx * factor - (view.getWidth() >> 1));
                            view.setY(animCenterY + dy * factor - (view.getHeight() >> 1));
                        }
                    }
                }
            });
            anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // Consumes every touch while cells are moving so a tap cannot land on a
                    // half-placed cell; the listener is removed again on both end and cancel.
                    recyclerView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) { return true; }
                    });
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    recyclerView.setOnTouchListener(null);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    recyclerView.setOnTouchListener(null);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {}
            });
            anim.start();

            // An empty group hides the title-bar option image here; a non-empty one leaves it as
            // it was, and refreshView is what shows it.
            if (assetList.size() > 0) {
                emptyView.setVisibility(View.GONE);
            } else {
                AppLog.verbose(TAG, "mAssetList.size() :" + assetList.size());
                titleBar.setOptionImageVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }

            titleBar.setTitle(classifyGroup.name);
        }
    }

    /**
     * Does nothing unless the lock manager is active. Lock type -1 loads LockSettingFragment, any
     * other type loads LockScreenFragment; replace() in the child fragment manager means repeated
     * calls swap the lock fragment instead of stacking them.
     */
    public void showLock() {
        if (lockManager.isActive()) {
            // 重置计数为3
            Counter.count = 3;
            callback.onStateChanged(5);
            if (lockManager.getLockType() == -1) {
                LockSettingFragment lockSettingFragment = new LockSettingFragment();
                FragmentTransaction fragmentTransaction
                        = getChildFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.lock_frame_view_container,
                        lockSettingFragment);
                fragmentTransaction.commit();
                lockContainer.setVisibility(View.VISIBLE);
            } else {
                LockScreenFragment lockScreenFragment = new LockScreenFragment();
                FragmentTransaction fragmentTransaction
                        = getChildFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.lock_frame_view_container,
                        lockScreenFragment);
                fragmentTransaction.commit();
                lockContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Scrolls to the top before emptying the list, then tells the adapter so no stale cells stay
     * on screen.
     */
    public void clearData() {
        recyclerView.scrollToPosition(0);
        assetList.clear();
        mImagePickAdapter.notifyDataSetChanged();
        titleBar.setOptionImage(R.drawable.ic_grid);
    }

    /**
     * Reports state 1 and always returns false.
     */
    public boolean onBackPressed() {
        callback.onStateChanged(1);
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Fetches on a TaskExecutor worker; the manager reports back through onFetchDone, which
     * filters by this group's name.
     */
    public void asyncLoad() {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                HiddenAssetManager manager = (HiddenAssetManager)
                        ManagerFactory.get("mgr_local_privacy");
                manager.fetchHiddenAssets(GridFragment.this);
            }
        });
    }

    /**
     * Does not refetch; it only redraws from the current assetList.
     */
    public void asyncLoadShare() {
        refreshView();
    }

    /**
     * Shows the option image only when the list is non-empty; when empty it shows the empty view
     * and leaves the option image alone.
     */
    private void refreshView() {
        mImagePickAdapter.notifyDataSetChanged();
        if (assetList.size() > 0) {
            titleBar.setOptionImageVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * In admin mode the tapped cell is found by child index = adapter position − first visible
     * position, e.g. position 11 with first visible 9 is child 2; a negative index means the cell
     * is off-screen and the toggle is skipped. Outside admin mode a position within the list is
     * stored as the chosen asset and state 4 is reported.
     */
    @Override
    public void onItemClick(int position) {
        if (isAdmin) {
            int first = mLayoutmanager.findFirstVisibleItemPosition();
            int temPos = position - first;
            if (temPos >= 0) {
                View v = recyclerView.getChildAt(position - first);
                // The labeled block lets a missing view or holder skip only the toggle, while the
                // scale reset below still runs.
                all:
                {
                    if (v == null || recyclerView.getChildViewHolder(v) == null) {
                        break all;
                    }
                    MediaViewHolder holder
                            = (MediaViewHolder) recyclerView.getChildViewHolder(v);
                    // A true result is treated as now selected: the play icon is shown as the mark
                    // and the host is told of the selection; false hides it and reports a
                    // deselection.
                    if (mImagePickAdapter.toggleSelection(position)) {
                        holder.playIcon.setVisibility(View.VISIBLE);
                        callback.onAssetSelected(assetList.get(position));
                    } else {
                        holder.playIcon.setVisibility(View.GONE);
                        callback.onAssetDeselected(assetList.get(position));
                    }
                }
            }
            // Recomputes the child index and animates that cell back to full scale over 150 ms
            // whenever it is attached.
            int ch = position - mLayoutmanager.findFirstVisibleItemPosition();
            View v = recyclerView.getChildAt(ch);
            if (v != null) {
                v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start();
            }
        } else {
            if (assetList.size() > position) {
                mChooseAssetBean = assetList.get(position);
                callback.onStateChanged(4);
            }
        }
    }

    /**
     * Last asset tapped outside admin mode; null until such a tap happens.
     */
    public AssetBean getChooseAssetBean() {
        return mChooseAssetBean;
    }

    @Override
    public void onClick(View v) {}

    @Override
    public void onFetchDone(List<AssetBean> datas) {
        // datas is the manager's live list, so it is filtered here while the fetch holds its lock;
        // only the swap into assetList is posted to the main thread.
        final List<AssetBean> matched = new ArrayList<AssetBean>();
        for (int i = 0; i < datas.size(); i++) {
            AssetBean bean = datas.get(i);
            // A bean is kept only when its thumb path string equals the group name exactly.
            if (bean.getThumbPath().equals(classifyGroup.name)) {
                matched.add(datas.get(i));
            }
        }
        TaskExecutor.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                assetList.clear();
                assetList.addAll(matched);
                refreshView();
            }
        });
    }

    /**
     * Reads classifyGroup, so it needs updateClassifyItemsData to have set a group first.
     */
    public boolean isPrivateAlbum() {
        return classifyGroup.name.equals("Private Album");
    }

    @Override
    public void onItemLongClick(int position) {}

    /**
     * callback stays null when the activity does not implement GridCallback.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof GridCallback) {
            callback = (GridCallback) activity;
        }
    }

    /**
     * Clears the host reference and releases both RxBus subscriptions made in onCreate.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
        RxBus.getInstance().unsubscribeAll(loadSubscription, reloadSubscription);
    }

    /**
     * Host contract; this class reports states 1, 4, 5, 6 and 7 through onStateChanged.
     */
    public interface GridCallback {
        void onAssetSelected(AssetBean assetBean);
        void onStateChanged(int status);
        void onAssetDeselected(AssetBean assetBean);
    }
}
