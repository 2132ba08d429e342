/*
 * Shows the user's private bases in a pull-to-refresh list, with a pending-upload badge, an
 * optional lock overlay, and a long-press overlay that moves a base to public. initData,
 * pull-to-refresh and several RxBus events start BaseManager.loadJoinedBases, and loadCallback
 * copies the joined list into privateBeans and rebinds the adapter with sourceBeans as its
 * previous items. RxBus subscriptions are created in onCreate and released in onDetach, but their
 * handlers use adapter and lockContainer, which exist only after onViewCreated. ConfigSyncer
 * change notifications drive the badge's count, style and scale animation.
 */
package com.leo.privacyshare.base;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import rx.Subscription;
import rx.functions.Action1;

import com.leo.privacyshare.ChangeListener;
import com.leo.privacyshare.ConfigSyncer;
import com.leo.privacyshare.R;
import com.leo.privacyshare.TaskExecutor;
import com.leo.privacyshare.account.LoginSignupGuidActivity;
import com.leo.privacyshare.account.protocol.AccountClient;
import com.leo.privacyshare.basedetail.BaseDetailActivity;
import com.leo.privacyshare.fragment.LockScreenFragment;
import com.leo.privacyshare.fragment.LockSettingFragment;
import com.leo.privacyshare.manager.LockManager;
import com.leo.privacyshare.manager.ManagerFactory;
import com.leo.privacyshare.sdk.SdkWrapper;
import com.leo.privacyshare.ui.activity.HomeActivity;
import com.leo.privacyshare.ui.activity.UploadActivity;
import com.leo.privacyshare.utils.AppLog;
import com.leo.privacyshare.utils.CountRangeUtils;
import com.leo.privacyshare.utils.PrefsUtils;
import com.leo.privacyshare.utils.TimeUtils;
import com.leo.privacyshare.widget.ActionPopup;
import com.leo.privacyshare.widget.CustomRecyclerView;
import com.leo.privacyshare.widget.StatusView;
import com.leo.privacyshare.widget.dialog.LoadingOverlay;
import com.leo.rx.RxBus;
import com.leo.rx.model.AdConfig;
import com.leo.rx.model.Channel;
import com.leo.rx.model.Counter;
import com.leo.rx.model.Listener;
import com.leo.rx.model.StringPair;
import com.leo.rx.model.TextHolder;

import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Acts as click listener for the upload badge and the reload area, as ConfigSyncer change
 * listener, and as ActionPopup listener.
 */
public class MyBasePrivateFolderFragment extends Fragment implements View.OnClickListener,
        ChangeListener, ActionPopup.Listener {
    private static final String TAG = MyBasePrivateFolderFragment.class.getSimpleName();
    /**
     * Looked up under "mgr_lock"; showLock checks it for null before use, and the Counter handler
     * sets it inactive once the lock overlay is closed.
     */
    LockManager lockManager;
    /**
     * Set from outside through setMybaseFragment and used only when the detail screen returns
     * result code 769; null-checked there.
     */
    private MybaseFragment mybaseFragment;
    /**
     * Reassigned from refreshLocalBases on every load and passed to the adapter as its previous
     * items before each setItems call.
     */
    List<MyBaseBean> sourceBeans = new ArrayList<>();
    /**
     * Replaced by BaseManager's joined list in loadCallback.onResult; its indexes are treated as
     * adapter positions by the remove, thumbnail and move handlers.
     */
    List<MyBaseBean> privateBeans = new ArrayList<>();
    private HomeActivity homeActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lockManager = (LockManager) ManagerFactory.get("mgr_lock");
        // Kept only for the popup mask calls; the other handlers cast getActivity() to
        // HomeActivity each time.
        homeActivity = (HomeActivity) getActivity();

        // Every subscription observes on the main thread, so the handlers can touch views
        // directly; a Channel event reloads the whole list.
        initSubscription = RxBus.getInstance().observe(Channel.class)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1() {
                    @Override
                    public void call(Object channel) {
                        initData();
                    }
                });

        // A Listener event starts loadJoinedBases on the main thread rather than through
        // TaskExecutor, then refreshes sourceBeans.
        listSubscription = RxBus.getInstance().observe(Listener.class)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1() {
                    @Override
                    public void call(Object listener) {
                        BaseManager.getInstance().loadJoinedBases(loadCallback);
                        sourceBeans = BaseManager.getInstance().refreshLocalBases();
                    }
                });

        // An AdConfig event runs the same full reload as a Channel event.
        loginSubscription = RxBus.getInstance().observe(AdConfig.class)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1() {
                    @Override
                    public void call(Object objects) {
                        initData();
                    }
                });

        // The TextHolder text is a base id: the first row with that id is removed from
        // BaseManager's joined list and from the adapter. For example, a match at index 3 calls
        // removeJoinedBase(3) and notifyItemRemoved(3). The ConfigSyncer entry for the id is
        // removed even when no row matches.
        periodicSubscription = RxBus.getInstance().observe(TextHolder.class)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1() {
                    @Override
                    public void call(Object object) {
                        TextHolder textHolder = (TextHolder) object;
                        int count = privateBeans.size();
                        // The loop ends right after a removal, so it never keeps indexing with the
                        // count taken before the list shrank.
                        for (int i = 0; i < count; i++) {
                            if (privateBeans.get(i).getId().equals(textHolder.getText())) {
                                BaseManager.getInstance().removeJoinedBase(i);
                                adapter.setItems(privateBeans);
                                adapter.notifyItemRemoved(i);
                                break;
                            }
                        }
                        ConfigSyncer.Instance.removeBaseConfig(textHolder.getText());
                    }
                });

        // The pair's first value is a base id and its second is the new thumbnail; only the first
        // matching row is updated and redrawn.
        itemUpdateSubscription = RxBus.getInstance().observe(StringPair.class)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1() {
                    @Override
                    public void call(Object object) {
                        StringPair pair = (StringPair) object;
                        adapter.setPreviousItems(sourceBeans);
                        adapter.setItems(privateBeans);
                        int count = privateBeans.size();
                        for (int i = 0; i < count; i++) {
                            if (privateBeans.get(i).getId().equals(pair.getFirst())) {
                                BaseManager.getInstance().setMyBaseThumb(i, pair.getSecond());
                                adapter.notifyItemChanged(i);
                                break;
                            }
                        }
                    }
                });

        // A Counter event closes the lock overlay, clears its child fragment and marks the lock
        // manager inactive, so a later showLock does nothing.
        lockSubscription = RxBus.getInstance().observe(Counter.class)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1() {
                    @Override
                    public void call(Object o) {
                        lockContainer.setVisibility(View.GONE);
                        lockContainer.removeAllViews();
                        lockManager.setActive(false);
                        // When Counter.count is 2, the settingLock flag set by showLock chooses
                        // between the set-lock and unlock analytics events; the flag is then
                        // cleared in either case.
                        if (Counter.count == 2) {
                            if (((HomeActivity) getActivity()).settingLock) {
                                SdkWrapper.onEvent("mybase_pri_setlock");
                            } else {
                                SdkWrapper.onEvent("mybase_pri_unlock_suc");
                            }
                        }
                        ((HomeActivity) getActivity()).settingLock = false;
                    }
                });
    }

    private Subscription initSubscription;
    private Subscription listSubscription;
    private Subscription loginSubscription;
    private Subscription periodicSubscription;
    private Subscription itemUpdateSubscription;
    private Subscription lockSubscription;

    /**
     * Skips null and already-released subscriptions, so repeated calls are harmless.
     */
    private static void unsubscribe(Subscription subscription) {
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_share, container, false);
        return layout;
    }

    FrameLayout lockContainer;

    /**
     * Order matters here: initData needs loadingImage and the adapter, so it runs after they are
     * set, and showLock runs last so the lock overlay covers the list.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        lockContainer = (FrameLayout) view.findViewById(R.id.lock_container);
        layoutManager = new LinearLayoutManager(getActivity());
        loadingImage = (ImageView) view.findViewById(R.id.loading);
        countText = (TextView) view.findViewById(R.id.countText);
        uploadEntry = view.findViewById(R.id.upload_entry);
        emptyStub = (ViewStub) view.findViewById(R.id.viewstub_empty);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        refreshLayout.setColorSchemeResources(android.R.color.holo_purple,
                android.R.color.holo_blue_bright,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        recyclerView = (CustomRecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(8);
        // With no item animator, the notifyItem calls redraw rows at once, without the default
        // change animations.
        recyclerView.setItemAnimator(null);
        // itemClickListener handles taps and long presses on rows, while itemActionListener
        // handles the move toggle inside a row's overlay.
        adapter = new ShareListAdapter(itemClickListener, itemActionListener);
        recyclerView.setAdapter(adapter);

        uploadEntry.setOnClickListener(this);

        // Pull-to-refresh loads on TaskExecutor; both callback paths of loadCallback stop the
        // refresh spinner.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                TaskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        BaseManager.getInstance().loadJoinedBases(loadCallback);
                        sourceBeans = BaseManager.getInstance().refreshLocalBases();
                    }
                });
            }
        });

        // Pause GIF playback while the list scrolls, resume when it comes to rest.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                boolean scrollIdle = newState == RecyclerView.SCROLL_STATE_IDLE;
                Map<String, SoftReference<pl.droidsonroids.gif.GifDrawable>> gifDrawables =
                        adapter.getGifCache();
                // The adapter holds its GIFs through soft references, which the collector may
                // clear, and recycled drawables are skipped because they can no longer play.
                for (String key : gifDrawables.keySet()) {
                    pl.droidsonroids.gif.GifDrawable drawable = null;
                    if (gifDrawables.get(key) != null) {
                        drawable = gifDrawables.get(key).get();
                    }
                    if (drawable != null) {
                        if (!drawable.isRecycled()) {
                            if (scrollIdle) {
                                drawable.start();
                            } else {
                                drawable.stop();
                            }
                        }
                    }
                }
            }
        });

        spinAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.spin);
        LinearInterpolator lin = new LinearInterpolator();
        spinAnimation.setInterpolator(lin);

        initData();

        // Sets the badge once at startup from the pending-upload count: with 3 pending it shows
        // "3", styled by isUploadFailed; with none it is hidden.
        int unFinishedTask = ConfigSyncer.Instance.getPendingUploads().size();
        if (unFinishedTask > 0) {
            uploadEntry.setVisibility(View.VISIBLE);
            countText.setText(String.format("%d", unFinishedTask));
            setUploadStyle(ConfigSyncer.Instance.isUploadFailed());
        } else {
            uploadEntry.setVisibility(View.GONE);
        }

        // Paired with removeChangeListener in onDestroy.
        ConfigSyncer.Instance.addChangeListener(this);

        showLock();

    }

    public void setMybaseFragment(MybaseFragment fragment) {
        this.mybaseFragment = fragment;
    }

    ShareListAdapter adapter;
    private ImageView loadingImage;
    private Animation spinAnimation;
    private LinearLayoutManager layoutManager;
    private CustomRecyclerView recyclerView;
    private TextView countText;
    private View uploadEntry;
    private ViewStub emptyStub;
    private RelativeLayout emptyActionLayout;
    private SwipeRefreshLayout refreshLayout;
    private StatusView statusView = null;
    private boolean firstLoad = true;

    /**
     * Shows the loading image, hides any status view, then loads off the UI thread; results arrive
     * through loadCallback.
     */
    public void initData() {
        loadingImage.setVisibility(View.VISIBLE);
        if (statusView != null) {
            statusView.setVisibility(View.GONE);
        }
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                BaseManager.getInstance().loadJoinedBases(loadCallback);
                sourceBeans = BaseManager.getInstance().refreshLocalBases();
            }
        });
    }


    /**
     * Only the detail request code is handled. Result code 769 makes the parent show its public
     * bases; any other result redraws the row named by the "pos" extra, and -1 means no row. Other
     * request codes, such as the login guide's 10001, are only logged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case requestScanPrivate2:
                if (resultCode == 769) {
                    if (mybaseFragment != null) {
                        mybaseFragment.showPublicBase();
                    }
                } else {
                    if (data != null) {
                        int pos = data.getIntExtra("pos", -1);
                        if (pos != -1) {
                            adapter.setPreviousItems(sourceBeans);
                            adapter.setItems(privateBeans);
                            adapter.notifyItemChanged(pos);
                        }
                    }
                }
                break;
        }
        AppLog.verbose(TAG, "requestCode ==" + requestCode + ";resultCode == " + resultCode
                + ";data == " + data);
    }

    /**
     * Shared by every load path: the success path rebinds the list and picks the empty state,
     * while the error path picks a status screen or a toast.
     */
    BaseManager.BaseOperationCallback loadCallback
            = new BaseManager.BaseOperationCallback() {
        @Override
        public void onResult(boolean isRefresh) {
            loadingImage.setVisibility(View.GONE);
            if (statusView != null) {
                statusView.setVisibility(View.GONE);
            }
            privateBeans = BaseManager.getInstance().getJoinedBases();

            // Logs the list-size range at most once per calendar day: if "private_time" holds
            // yesterday, isSameDay is false, so the event fires and today's time is stored, and
            // later loads that day skip it.
            long currentTime = new Date().getTime();
            long lasttime = PrefsUtils.getLong("private_time");
            boolean sameDate = TimeUtils.isSameDay(currentTime, lasttime);
            if (!sameDate) {
                //add log
                SdkWrapper.onEventWithLabel("data_base_private", CountRangeUtils.toRangeLabel(privateBeans.size()));
                PrefsUtils.putLong("private_time", currentTime);
            }

            adapter.setPreviousItems(sourceBeans);
            adapter.setItems(privateBeans);
            adapter.notifyDataSetChanged();

            // An empty list shows the no-data screen with its reload area hidden, since onClick
            // ignores reloads when the screen shows no-data.
            if (privateBeans == null || privateBeans.size() <= 0) {
                ensureStatusView();
                statusView.setIcon(R.drawable.default_nonestate);
                statusView.setDescription(R.string.share_no_data);
                emptyActionLayout.setVisibility(View.GONE);
            } else {
                // Once a non-empty list has been shown, later errors leave it in place instead of
                // covering it with a status screen.
                firstLoad = false;
            }

            refreshLayout.setRefreshing(false);
            SdkWrapper.onEvent("mybase_pri_show");
        }

        @Override
        public void onError4(int errorCode) {
            loadingImage.setVisibility(View.GONE);
            // Error code 0 is handled as a lost network: the first load shows the no-network
            // screen with its reload area, and a list that already has rows gets a toast instead.
            // Any other code shows the no-data screen, and only on first load.
            if (errorCode == 0) {
                if (firstLoad) {
                    ensureStatusView();
                    statusView.setIcon(R.drawable.default_nonetwork);
                    statusView.setDescription(R.string.network_unavaliable);
                    emptyActionLayout.setVisibility(View.VISIBLE);
                }
                boolean hasNewData = privateBeans != null && privateBeans.size() > 0;
                if (hasNewData) {
                    Toast.makeText(getActivity(), R.string.network_unavaliable,
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                if (firstLoad) {
                    ensureStatusView();
                    statusView.setIcon(R.drawable.default_nonestate);
                    statusView.setDescription(R.string.share_no_data);
                }
            }
            refreshLayout.setRefreshing(false);
            SdkWrapper.onEvent("mybase_pri_fail");
        }
    };

    /**
     * Request code for the detail screen; checked in onActivityResult.
     */
    private static final int requestScanPrivate2 = 2003;

    /**
     * Handles the move-to-public toggle in a row's overlay. A logged-in user gets
     * setBasePrivate(id, false) with a loading overlay until moveCallback answers; anyone else is
     * sent to the login guide.
     */
    private ShareViewHolder.ShareItemListener itemActionListener
            = new ShareViewHolder.ShareItemListener() {
        @Override
        public void onItemClick(final int position) {
            AppLog.verbose(TAG, "move private");
            if (AccountClient.getInstance().isLoggedIn()) {
                AppLog.verbose(TAG, "move to private :" + position);
                // Bean and position are saved because moveCallback receives only a boolean; a
                // second click before the answer overwrites them.
                pendingBean = privateBeans.get(position);
                movePosition = position;
                BaseManager.getInstance().setBasePrivate(privateBeans.get(position).getId(),
                        false, moveCallback);
                progressDialog = new LoadingOverlay(getActivity());
                progressDialog.show();
            } else {
                Intent intent
                        = new Intent(getActivity(), LoginSignupGuidActivity.class);
                startActivityForResult(intent, 10001);
                getActivity().overridePendingTransition(2130968606, 2130968607);
            }
            SdkWrapper.onEvent("mybase_moveto_pub");
        }

        @Override
        public void onItemLongClick(View view) {

        }
    };
    private int movePosition;
    private MyBaseBean pendingBean;
    private LoadingOverlay progressDialog;

    /**
     * On success the saved bean is added to my bases, removed from the joined list by its saved
     * index, and HomeActivity is asked to refresh; both paths hide and drop the loading overlay.
     */
    private BaseManager.BaseOperationCallback moveCallback
            = new BaseManager.BaseOperationCallback() {
        @Override
        public void onResult(boolean isRefresh) {
            AppLog.verbose(TAG, "move success");
            BaseManager.getInstance().addMyBase(pendingBean);
            BaseManager.getInstance().removeJoinedBase(movePosition);
            ((HomeActivity) getActivity()).refreshMyBase();
            if (progressDialog != null) {
                progressDialog.hide();
                progressDialog = null;
            }
            SdkWrapper.onEvent("mybase_moveto_pub_suc");
        }

        @Override
        public void onError4(int errorCode) {
            AppLog.verbose(TAG, "move fail");
            if (progressDialog != null) {
                progressDialog.hide();
                progressDialog = null;
            }
            Toast.makeText(getActivity(), R.string.network_unavaliable, Toast.LENGTH_SHORT).show();
            SdkWrapper.onEvent("mybase_moveto_pub_fail");
        }
    };

    /**
     * A tap opens the detail screen with the position and the serialized bean, expecting a result.
     * Any exception, such as an out-of-range position, is printed and swallowed.
     */
    private ShareViewHolder.ShareItemListener itemClickListener
            = new ShareViewHolder.ShareItemListener() {
        @Override
        public void onItemClick(int position) {

            try {
                Intent intent = new Intent(getActivity(), BaseDetailActivity.class);
                intent.putExtra("pos", position);
                intent.putExtra("isPrivate", true);
                if (privateBeans.size() >= 0) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("baseInfo", (Serializable) privateBeans.get(position));
                    intent.putExtras(bundle);
                    startActivityForResult(intent, requestScanPrivate2);
                }
                hideOverlays();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onItemLongClick(View view) {
            AppLog.verbose(TAG, "public onItemLongClick");
            hideOverlays();
            ((TextView) view.findViewById(R.id.toggle)).setText(R.string.mybase_move_to_public);
            view.findViewById(R.id.overlay_container).setVisibility(View.VISIBLE);
        }
    };

    /**
     * Returns true when an overlay was closed, so the caller can treat the back press as consumed.
     */
    public boolean onBackPressed() {
        return hideOverlays();
    }

    /**
     * Closes the first attached row whose overlay is visible and returns true. Otherwise it
     * rebinds the rows outside the visible range, so cached views drop old overlays: with rows 4
     * to 9 visible out of 20, it rebinds 0 to 3, then 10 to 19 through notifyItemRangeChanged(10,
     * 10).
     */
    private boolean hideOverlays() {
        int visibleCount = recyclerView.getChildCount();
        for (int i = 0; i < visibleCount; i++) {
            if (recyclerView.getChildAt(i).findViewById(R.id.overlay_container).getVisibility() ==
                    View.VISIBLE) {
                recyclerView.getChildAt(i).findViewById(R.id.overlay_container)
                        .setVisibility(View.GONE);
                return true;
            }
        }
        int first = layoutManager.findFirstVisibleItemPosition();
        if (first > 0) {
            adapter.notifyItemRangeChanged(0, first);
        }
        int last = layoutManager.findLastVisibleItemPosition();
        if (last < adapter.getItemCount()) {
            adapter.notifyItemRangeChanged(last + 1,
                    adapter.getItemCount() - 1 - last);
        }
        return false;
    }


    /**
     * Rebinds the current privateBeans without loading, showing the no-data screen when the list
     * is null or empty.
     */
    public void update() {
        adapter.setItems(privateBeans);
        if (statusView != null) {
            statusView.setVisibility(View.GONE);
        }
        if (privateBeans == null || privateBeans.size() <= 0) {
            ensureStatusView();
            statusView.setIcon(R.drawable.default_nonestate);
            emptyActionLayout.setVisibility(View.GONE);
            statusView.setDescription(R.string.share_no_data);
        } else {
            firstLoad = false;
        }
        adapter.notifyDataSetChanged();
    }

    private ValueAnimator scaleAnimator;

    /**
     * A ViewStub inflates only once and leaves the hierarchy, so later lookups go through
     * refreshLayout's parent, and the non-null statusView keeps inflate from running again.
     */
    private void ensureStatusView() {
        if (statusView == null) {
            emptyStub.inflate();
            View parentView = (View) refreshLayout.getParent();
            statusView = (StatusView) parentView.findViewById(R.id.status_view);
            emptyActionLayout = (RelativeLayout) parentView.findViewById(R.id.layout_reload);
            emptyActionLayout.setOnClickListener(this);
        }
        statusView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        // Reload acts only when the status screen shows something other than no-data, such as the
        // network error; the badge opens the upload screen.
        switch (view.getId()) {
            case R.id.layout_reload:
                if (!statusView.getErrorDesc().equals(getString(R.string.share_no_data))) {
                    initData();
                }
                break;
            case R.id.upload_entry:
                SdkWrapper.onEvent("upl_toast_cli");
                startActivity(new Intent(getActivity(), UploadActivity.class));
                break;
        }

    }

    /**
     * ConfigSyncer may call this from any thread, so the work is posted to the UI thread. The
     * animator is built once and scales the badge from 0 to 1 over 500 ms.
     */
    @Override
    public void onChange() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (scaleAnimator == null) {
                    scaleAnimator = ValueAnimator.ofFloat(0, 1.0f);
                    scaleAnimator.setDuration(500);
                    scaleAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                    scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            float value = (float) animation.getAnimatedValue();
                            uploadEntry.setScaleX(value);
                            uploadEntry.setScaleY(value);
                        }
                    });
                }
                int unFinishedTaskCount = ConfigSyncer.Instance.getPendingUploads().size();
                if (unFinishedTaskCount > 0) {
                    uploadEntry.setVisibility(View.VISIBLE);
                    countText.setText(String.format("%d", unFinishedTaskCount));
                    setUploadStyle(ConfigSyncer.Instance.isUploadFailed());
                    scaleAnimator.start();
                    // Removes any end listener left by an earlier shrink, so the badge stays
                    // visible; the scale update listener is separate and is kept.
                    scaleAnimator.removeAllListeners();
                } else {
                    // With nothing pending, a visible badge shrinks back to 0 and is hidden when
                    // that animation ends.
                    if (uploadEntry.getVisibility() == View.VISIBLE) {
                        scaleAnimator.reverse();
                        scaleAnimator.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                uploadEntry.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Releases all six subscriptions created in onCreate.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        unsubscribe(initSubscription);
        unsubscribe(listSubscription);
        unsubscribe(loginSubscription);
        unsubscribe(periodicSubscription);
        unsubscribe(itemUpdateSubscription);
        unsubscribe(lockSubscription);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ConfigSyncer.Instance.removeChangeListener(this);
    }

    /**
     * true selects the failed icon, background and text color and logs the failure event on every
     * call; false selects the normal look. setCompoundDrawables uses the drawable's own bounds, so
     * they are set first; the icon goes in the bottom slot.
     */
    private void setUploadStyle(boolean uploadOnUse) {
        if (uploadOnUse) {
            SdkWrapper.onEvent("upl_toast_fail");
            Drawable rightDrawable = getResources().getDrawable(R.drawable.upload_icon_failed);
            rightDrawable.setBounds(0, 0, rightDrawable.getIntrinsicWidth(),
                    rightDrawable.getIntrinsicHeight());
            countText.setCompoundDrawables(null, null, null, rightDrawable);
            uploadEntry.setBackgroundResource(R.drawable.share_toast_bg_failed);
            countText.setTextColor(getResources().getColor(R.color.titlebar_color));
        } else {
            Drawable rightDrawable = getResources().getDrawable(R.drawable.upload_icon);
            rightDrawable.setBounds(0, 0, rightDrawable.getIntrinsicWidth(),
                    rightDrawable.getIntrinsicHeight());
            countText.setCompoundDrawables(null, null, null, rightDrawable);
            uploadEntry.setBackgroundResource(R.drawable.share_toast_bg);
            countText.setTextColor(getResources().getColor(R.color.toast_bg_color));
        }
    }

    /**
     * The first popup action does nothing here.
     */
    @Override
    public void firstItemAction() {

    }

    /**
     * The second popup action opens the base-code input screen with a slide transition.
     */
    @Override
    public void secondItemAction() {
        startActivity(new Intent(getActivity(), InputBaseCodeActivity.class));
        getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    @Override
    public void thirdItemAction() {

    }

    /**
     * While the popup is open, scrolling stops and HomeActivity shows its mask; onDismiss hides
     * the mask again.
     */
    @Override
    public void onDisplay() {
        recyclerView.stopScroll();
        homeActivity.setMaskVisible(true);
    }

    @Override
    public void onDismiss() {
        homeActivity.setMaskVisible(false);
    }

    /**
     * Only an active lock manager adds a child fragment: lock type -1 shows the lock-setting
     * screen with settingLock true, and any other type shows the lock screen with settingLock
     * false. replace keeps one fragment in the container, which the Counter handler clears.
     */
    public  void showLock() {
        if (lockManager != null) {
            if (lockManager.isActive()) {
                SdkWrapper.onEvent("mybase_pri_unlock");
                if (lockManager.getLockType() == -1) {
                    ((HomeActivity) getActivity()).settingLock = true;
                    LockSettingFragment lockSettingFragment = new LockSettingFragment();
                    FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                    transaction.replace(R.id.lock_container, lockSettingFragment);
                    transaction.commit();
                    lockContainer.setVisibility(View.VISIBLE);
                } else {
                    ((HomeActivity) getActivity()).settingLock = false;
                    LockScreenFragment lockScreenFragment = new LockScreenFragment();
                    FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                    transaction.replace(R.id.lock_container, lockScreenFragment);
                    transaction.commit();
                    lockContainer.setVisibility(View.VISIBLE);
                }

            }
        }
    }
}
