/*
 * Shows the signed-in user's public items in a swipe-to-refresh RecyclerView, and lets the user
 * open an item, move it to private, or open the upload screen. Loading runs on TaskExecutor
 * through BaseManager. The result comes back through loadListener, which hands the adapter both
 * beanList and the cachedList snapshot, or shows a status view when the list is empty or the load
 * failed. RxBus subscriptions made in onCreate reload the list, drop an item or swap a thumbnail,
 * and onDetach ends them. The upload button tracks ConfigSyncer's pending uploads through the
 * onChange listener, which is registered in onViewCreated and removed in onDestroy.
 */
package com.leo.privacyshare.base;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import com.leo.rx.RxBus;
import com.leo.rx.model.AdConfig;
import com.leo.rx.model.Channel;
import com.leo.rx.model.Listener;
import com.leo.rx.model.StringPair;
import com.leo.rx.model.TextHolder;
import com.leo.privacyshare.ChangeListener;
import com.leo.privacyshare.ConfigSyncer;
import com.leo.privacyshare.R;
import com.leo.privacyshare.TaskExecutor;
import com.leo.privacyshare.account.LoginSignupGuidActivity;
import com.leo.privacyshare.account.protocol.AccountClient;
import com.leo.privacyshare.basedetail.BaseDetailActivity;
import com.leo.privacyshare.sdk.SdkWrapper;
import com.leo.privacyshare.ui.activity.HomeActivity;
import com.leo.privacyshare.ui.activity.UploadActivity;
import com.leo.privacyshare.utils.AppLog;
import com.leo.privacyshare.utils.PrefsUtils;
import com.leo.privacyshare.utils.CountRangeUtils;
import com.leo.privacyshare.utils.TimeUtils;
import com.leo.privacyshare.widget.ActionPopup;
import com.leo.privacyshare.widget.CustomRecyclerView;
import com.leo.privacyshare.widget.StatusView;
import com.leo.privacyshare.widget.dialog.LoadingOverlay;

import pl.droidsonroids.gif.GifDrawable;

import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own click listener for the upload button and the status layout, as the ConfigSyncer
 * change listener, and as the ActionPopup listener for the popup's item actions and its display
 * and dismiss events.
 */
public class MyBasePublicFolderFragment extends Fragment implements View.OnClickListener, ChangeListener,
        ActionPopup.Listener {

    /**
     * onActivityResult compares this result code for request 2002; when it comes back, the whole
     * list is redrawn.
     */
    public static final int RESULT_BASEITEM_DELETE = 2003;
    private static final String TAG = MyBasePublicFolderFragment.class.getSimpleName();

    /**
     * Cast from getActivity in onCreate; used to toggle the mask while the popup is shown and to
     * call refreshMyBase after a move.
     */
    private HomeActivity homeActivity;

    private CustomRecyclerView recyclerView;
    /**
     * Created in onViewCreated, so the RxBus handlers registered in onCreate that touch it depend
     * on the view already existing.
     */
    ShareListAdapter adapter;
    private LinearLayoutManager layoutManager;
    private ImageView loadingView;
    private Animation loadingAnimation;
    private TextView countView;
    private View uploadButton;
    private ValueAnimator buttonAnimator;
    private ViewStub emptyViewStub;
    private LoadingOverlay progressDialog;
    /**
     * currentBean and currentPosition carry the item being moved from the moveListener tap to
     * moveResultListener. A second tap before the callback overwrites both.
     */
    private MyBaseBean currentBean;
    private int currentPosition;
    private Subscription reloadSubscription;
    private Subscription listenerSubscription;
    private Subscription dataSubscription;
    private Subscription deleteSubscription;
    private Subscription changeSubscription;
    /**
     * Snapshot returned by refreshLocalBases and passed to the adapter as its previous items. It
     * is reassigned on the TaskExecutor thread right after loadMyBases is started.
     */
    List<MyBaseBean> cachedList = new ArrayList<>();
    /**
     * Replaced from getMyBases in loadListener.onResult; its indices are the adapter positions
     * used by the click, delete and thumbnail handlers.
     */
    List<MyBaseBean> beanList = new ArrayList<>();
    /**
     * Stays null until showStatusView first inflates the stub, which is why every hide is
     * null-checked.
     */
    private StatusView statusView = null;
    private RelativeLayout statusLayout = null;
    private SwipeRefreshLayout refreshLayout;
    /**
     * While true, a failed load replaces the screen with the status view; update() clears it once
     * the list is non-empty.
     */
    private boolean firstLoad = true;
    /**
     * Set by swipe-to-refresh and cleared by either loadListener callback; it chooses which event
     * name is reported.
     */
    boolean refreshing = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        homeActivity = (HomeActivity) getActivity();

        // Each event type is produced on the io scheduler and observed on the main thread, so
        // handlers can touch views. A Channel event reloads the list through initData, which shows
        // the spinner.
        reloadSubscription = RxBus.getInstance().observe(Channel.class)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Channel>() {
                    @Override
                    public void call(Channel channel) {
                        initData();
                    }
                });
        // A Listener event reloads straight through BaseManager, so the loading spinner is not
        // shown, unlike initData.
        listenerSubscription = RxBus.getInstance().observe(Listener.class)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Listener>() {
                    @Override
                    public void call(Listener listener) {
                        BaseManager.getInstance().loadMyBases(loadListener);
                        cachedList = BaseManager.getInstance().refreshLocalBases();
                    }
                });
        dataSubscription = RxBus.getInstance().observe(AdConfig.class)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<AdConfig>() {
                    @Override
                    public void call(AdConfig holder) {
                        initData();
                    }
                });

        // The TextHolder text is an item id. The first matching index is removed through
        // BaseManager, and that one row is notified. The base config for the id is removed whether
        // or not a match was found.
        deleteSubscription = RxBus.getInstance().observe(TextHolder.class)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<TextHolder>() {
                    @Override
                    public void call(TextHolder holder) {
                        int size = beanList.size();
                        for(int i=0; i<size; i++){
                            if (beanList.get(i).getId().equals(holder.getText())) {
                                BaseManager.getInstance().removeMyBase(i);
                                adapter.setItems(beanList);
                                adapter.notifyItemRemoved(i);
                                break;
                            }
                        }
                        ConfigSyncer.Instance.removeBaseConfig(holder.getText());
                    }
                });
        // The pair holds an item id and a new thumbnail. The first matching item gets the
        // thumbnail through BaseManager, and only its row is rebound.
        changeSubscription = RxBus.getInstance().observe(StringPair.class)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<StringPair>() {
                    @Override
                    public void call(StringPair stringPair) {
                        adapter.setPreviousItems(cachedList);
                        adapter.setItems(beanList);
                        int size = beanList.size();
                        for (int i = 0; i < size; i++) {
                            if (beanList.get(i).getId().equals(stringPair.getFirst())) {
                                BaseManager.getInstance().setMyBaseThumb(i, stringPair.getSecond());
                                adapter.notifyItemChanged(i);
                                break;
                            }
                        }
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_base_pubfolder, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        layoutManager = new LinearLayoutManager(getActivity());
        loadingView = (ImageView) view.findViewById(R.id.loding_anim_iv);
        countView = (TextView) view.findViewById(R.id.my_base_count);
        uploadButton = view.findViewById(R.id.my_base_uploading_layout);
        emptyViewStub = (ViewStub) view.findViewById(R.id.my_base_emptyview);
        refreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.my_base_fragment_main_swipelayout);
        refreshLayout.setColorSchemeResources(android.R.color.holo_purple, android.R.color.holo_blue_bright,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
        recyclerView = (CustomRecyclerView) view.findViewById(R.id.my_base_recylerview);
        recyclerView.setLayoutManager(layoutManager);
        // Fixed size, eight cached row views and no item animator, so the notifyItem calls apply
        // at once without animating.
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(8);
        recyclerView.setItemAnimator(null);
        adapter = new ShareListAdapter(itemListener, moveListener);
        recyclerView.setAdapter(adapter);
        uploadButton.setOnClickListener(this);
        // The reload runs on TaskExecutor, so refreshing is set off the main thread; loadListener
        // clears it and stops the spinner.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                TaskExecutor.execute(new Runnable() {
                    public void run() {
                        refreshing = true;
                        BaseManager.getInstance().loadMyBases(loadListener);
                        cachedList = BaseManager.getInstance().refreshLocalBases();
                    }
                });
            }
        });

        // Plays every cached GIF while the list is idle and pauses them during any scroll. Entries
        // whose soft reference was cleared, or whose drawable is recycled, are skipped.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    Map<String, SoftReference<GifDrawable>> gifCache = adapter.getGifCache();
                    for (String key : gifCache.keySet()) {
                        GifDrawable gifDrawable = null;
                        if (gifCache.get(key) != null) {
                            gifDrawable = gifCache.get(key).get();
                        }
                        if(gifDrawable == null || gifDrawable.isRecycled())
                            continue;
                        gifDrawable.start();
                    }
                } else {
                    Map<String, SoftReference<GifDrawable>> gifCache = adapter.getGifCache();
                    for (String key : gifCache.keySet()) {
                        GifDrawable gifDrawable = null;
                        if (gifCache.get(key) != null) {
                            gifDrawable = gifCache.get(key).get();
                        }
                        if(gifDrawable == null || gifDrawable.isRecycled())
                            continue;
                        gifDrawable.stop();
                    }
                }
            }
        });
        // The rotation uses a linear interpolator so the spinner turns at constant speed.
        loadingAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.refresh_rotate);
        LinearInterpolator lin = new LinearInterpolator();
        loadingAnimation.setInterpolator(lin);
        initData();
        // Sets the upload button's first state the way onChange does, but without the scale
        // animation.
        int size = ConfigSyncer.Instance.getPendingUploads().size();
        if (size > 0) {
            uploadButton.setVisibility(View.VISIBLE);
            countView.setText(String.format("%d", size));
            updateUploadButton(ConfigSyncer.Instance.isUploadFailed());
        } else {
            uploadButton.setVisibility(View.GONE);
        }
        // Registered only after the views exist, because onChange touches uploadButton and
        // countView.
        ConfigSyncer.Instance.addChangeListener(this);
    }
    /**
     * Shows the spinner, hides any status view, then loads on TaskExecutor; the outcome arrives
     * through loadListener.
     */
    public void initData() {
        loadingView.setVisibility(View.VISIBLE);
        if (statusView != null) {
            statusView.setVisibility(View.GONE);
        }
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                BaseManager.getInstance().loadMyBases(loadListener);
                cachedList = BaseManager.getInstance().refreshLocalBases();
            }
        });
    }

    /**
     * Shared by initData, swipe-to-refresh and the Listener event, so all three end the same way:
     * the spinner is hidden, beanList is reloaded and the refresh indicator stops.
     */
    BaseManager.BaseOperationCallback loadListener = new BaseManager.BaseOperationCallback() {
        @Override
        public void onResult(boolean success) {
            if (refreshing)
                SdkWrapper.onEvent("shr_refresh_suc");
            refreshing = false;
            loadingView.setVisibility(View.GONE);
            if (statusView != null) {
                statusView.setVisibility(View.GONE);
            }
            beanList = BaseManager.getInstance().getMyBases();
            // Reports the item count at most once per calendar day. Now is compared with the
            // stored "public_time"; if they fall on different days, a range label for the size is
            // sent and now is stored. For example, the first load of a day with 12 items sends the
            // label for 12, and later loads that day send nothing.
            if(!TimeUtils.isSameDay((new Date()).getTime(), PrefsUtils.getLong("public_time"))) {
                SdkWrapper.onEventWithLabel("data_base_public", CountRangeUtils.toRangeLabel(beanList.size()));
                PrefsUtils.putLong("public_time", (new Date()).getTime());
            }

            // The adapter gets the earlier snapshot and the fresh list together, then a full
            // rebind.
            adapter.setPreviousItems(cachedList);
            adapter.setItems(beanList);
            adapter.notifyDataSetChanged();
            // An empty list shows the status view. Logged-in users see the no-share tip; others
            // see a sign-up prompt whose tap, handled in onClick, opens the login guide.
            if (beanList == null || beanList.size() == 0) {
                showStatusView();
                if (AccountClient.getInstance().isLoggedIn()) {
                    statusView.setIcon(R.drawable.share_empty);
                    statusView.setDescription(R.string.tip_no_share);
                    statusView.setStatusBtnText(R.string.share_button_tip);
                } else {
                    statusView.setIcon(R.drawable.common_signup_tip);
                    statusView.setDescription(R.string.common_signup_text);
                    statusView.setStatusBtnText(R.string.common_signup_button);
                }
            }
            refreshLayout.setRefreshing(false);
        }

        // Error 0 is treated as a network error and any other code as an empty list. The status
        // view appears only while firstLoad is true, and a toast is shown only when items are
        // already listed.
        @Override
        public void onError4(int error) {
            if (refreshing)
                SdkWrapper.onEvent("shr_refresh_fail");
            else
                SdkWrapper.onEvent("mybase_pub_fail");
            refreshing = false;
            loadingView.setVisibility(View.GONE);
            if (error == 0) {
                if (firstLoad) {
                    showStatusView();
                    statusView.setIcon(R.drawable.network_error);
                    statusView.setDescription(R.string.network_error);
                }

                if (beanList != null && beanList.size() > 0) {
                    Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_SHORT).show();
                }
            } else {
                if (firstLoad) {
                    showStatusView();
                    statusView.setIcon(R.drawable.share_empty);
                    statusView.setDescription(R.string.tip_no_share);
                }
            }
            refreshLayout.setRefreshing(false);
        }
    };

    /**
     * Used for the row overlay's action. Logged in: it stores the item, asks BaseManager to make
     * it private, and shows a loading overlay until moveResultListener answers. Logged out: it
     * opens the login guide with request code 10001. The event is reported in both cases.
     */
    private ShareViewHolder.ShareItemListener moveListener = new ShareViewHolder.ShareItemListener() {
        @Override
        public void onItemClick(int position) {
            AppLog.verbose(TAG, "move private");
            currentBean = beanList.get(position);
            if (AccountClient.getInstance().isLoggedIn()) {
                AppLog.verbose(TAG, "move to private :" + position);
                currentPosition = position;
                BaseManager.getInstance().setBasePrivate(beanList.get(position).getId(), true, moveResultListener);
                progressDialog = new LoadingOverlay(getActivity());
                progressDialog.show();
            } else {
                Intent intent = new Intent(getActivity(), LoginSignupGuidActivity.class);
                startActivityForResult(intent, 10001);
                getActivity().overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
            }
            SdkWrapper.onEvent("mybase_moveto_pri");
        }

        @Override
        public void onItemLongClick(View view) {

        }

    };

    /**
     * Opens the detail screen with the position, isPrivate false and the serialized item. Request
     * 2002 lets onActivityResult refresh the row afterwards. Any exception, such as an
     * out-of-range position, is caught and printed.
     */
    private ShareViewHolder.ShareItemListener itemListener = new ShareViewHolder.ShareItemListener() {
        @Override
        public void onItemClick(int position) {
            try {
                Intent intent = new Intent(getActivity(), BaseDetailActivity.class);
                intent.putExtra("pos", position);
                intent.putExtra("isPrivate", false);

                if (beanList.size() >= 0) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("baseInfo", (Serializable) beanList.get(position));
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 2002);
                }
                hideDeleteOverlays();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Closes any open overlay first, so only one row shows its overlay, then labels the toggle
        // for moving to private and shows it.
        @Override
        public void onItemLongClick(View view) {
            hideDeleteOverlays();
            ((TextView)view.findViewById(R.id.toggle)).setText(R.string.my_share_move_private);
            view.findViewById(R.id.overlay_container).setVisibility(View.VISIBLE);
        }

    };

    /**
     * On result, the item is added to the joined list and removed from this list at the stored
     * position. The host activity then refreshes, and the loading overlay is closed.
     */
    private BaseManager.BaseOperationCallback moveResultListener = new BaseManager.BaseOperationCallback() {
        @Override
        public void onResult(boolean success) {
            AppLog.verbose(TAG, "move success");
            BaseManager.getInstance().addJoinedBase(currentBean);
            BaseManager.getInstance().removeMyBase(currentPosition);
            ((HomeActivity) getActivity()).refreshMyBase();
            if (progressDialog != null) {
                progressDialog.hide();
                progressDialog = null;
            }
            SdkWrapper.onEvent("mybase_moveto_pri_suc");
        }

        // On error, the loading overlay is closed and a network-error toast is shown, leaving the
        // list untouched.
        @Override
        public void onError4(int error) {
            AppLog.verbose(TAG, "move fail");
            if (progressDialog != null) {
                progressDialog.hide();
                progressDialog = null;
            }
            Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_SHORT).show();
            SdkWrapper.onEvent("mybase_moveto_pri_fail");
        }
    };

    /**
     * Only request 2002 is handled. A delete result rebinds everything, and a returned "pos" other
     * than -1 rebinds that one row after passing the adapter both lists. Every result is logged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 2002:
                if(resultCode == RESULT_BASEITEM_DELETE){
                    adapter.notifyDataSetChanged();
                }
                if (data != null) {
                    int pos = data.getIntExtra("pos", -1);
                    if (pos != -1) {
                        adapter.setPreviousItems(cachedList);
                        adapter.setItems(beanList);
                        adapter.notifyItemChanged(pos);
                    }
                }
                break;
        }
        AppLog.verbose(TAG, "requestCode ==" + requestCode + ";resultCode == " + resultCode + ";data == " + data);
    }

    /**
     * Scans the attached rows; the first one with a visible overlay has it hidden, and the method
     * returns true at once. Otherwise it rebinds the items before the first visible row and after
     * the last, whose detached views may still show an overlay, and returns false. For example,
     * with 20 items and rows 5 to 9 visible, it rebinds 0 to 4 (count 5) and 10 to 19 (start 10,
     * count 20 - 1 - 9 = 10).
     */
    private boolean hideDeleteOverlays() {
        boolean hasOverlay = false;
        int count = recyclerView.getChildCount();
        for (int i = 0; i < count; ++i) {
            if (recyclerView.getChildAt(i).findViewById(R.id.overlay_container).getVisibility() == View.VISIBLE) {
                recyclerView.getChildAt(i).findViewById(R.id.overlay_container).setVisibility(View.GONE);
                hasOverlay = true;
                return hasOverlay;
            }
        }
        int firstVisible = layoutManager.findFirstVisibleItemPosition();
        if (firstVisible > 0) {
            adapter.notifyItemRangeChanged(0, firstVisible);
        }
        int lastVisible = layoutManager.findLastVisibleItemPosition();
        if (lastVisible < adapter.getItemCount()) {
            adapter.notifyItemRangeChanged(lastVisible + 1, adapter.getItemCount() - 1 - lastVisible);
        }

        return hasOverlay;

    }

    /**
     * Returns true only when an overlay was closed, so the back press can be treated as used up.
     */
    public boolean onBackPressed() {
        return hideDeleteOverlays();
    }

    /**
     * The my_base_fragment_button branch does nothing. The status layout reloads when logged in
     * and opens the login guide otherwise. The upload layout reports an event and opens
     * UploadActivity.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.my_base_fragment_button) {

        } else if (view.getId() == R.id.my_base_empty_view_status) {
            if (AccountClient.getInstance().isLoggedIn()) {
                initData();
            } else {
                startActivity(new Intent(getActivity(), LoginSignupGuidActivity.class));
            }
        } else if (view.getId() == R.id.my_base_uploading_layout) {
            SdkWrapper.onEvent("upl_toast_cli");
            startActivity(new Intent(getActivity(), UploadActivity.class));
        }
    }

    @Override
    public void firstItemAction() {
    }

    @Override
    public void secondItemAction() {
        // Opens InputBaseCodeActivity with a scale transition; the first and third popup items do
        // nothing.
        Intent intent = new Intent(getActivity(), InputBaseCodeActivity.class);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.activity_enter_scale, R.anim.activity_exit_scale);
    }

    @Override
    public void thirdItemAction() {

    }

    /**
     * Rebinds from the current beanList without reloading. Unlike loadListener, an empty list
     * always shows the no-share tip regardless of login, and a non-empty list clears firstLoad.
     */
    public void update() {
        adapter.setItems(beanList);
        if (statusView != null) {
            statusView.setVisibility(View.GONE);
        }
        if (beanList == null || beanList.size() == 0) {
            showStatusView();
            statusView.setIcon(R.drawable.share_empty);
            statusView.setDescription(R.string.tip_no_share);
        } else {
            firstLoad = false;
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDisplay() {
        // Stops any fling before the mask is shown, so the list does not keep moving under the
        // popup.
        recyclerView.stopScroll();
        homeActivity.setMaskVisible(true);
    }

    @Override
    public void onDismiss() {
        homeActivity.setMaskVisible(false);
    }

    /**
     * Inflates the stub only once, then looks up the status views from refreshLayout's parent. The
     * status layout is wired to onClick for its retry or sign-up tap.
     */
    private void showStatusView() {
        if (statusView == null) {
            emptyViewStub.inflate();
            View layout = (View) refreshLayout.getParent();
            statusView = (StatusView) layout.findViewById(R.id.my_base_emptyview_statusview);
            statusLayout = (RelativeLayout) layout.findViewById(R.id.my_base_empty_view_status);
            statusLayout.setOnClickListener(this);
        }
        statusView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onChange() {
        // The callback is posted to the UI thread because it changes views.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Built once and reused: it scales the button from 0 to 1 over 500 ms, and reverse
                // scales it back to 0.
                if (buttonAnimator == null) {
                    buttonAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
                    buttonAnimator.setDuration(500);
                    buttonAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                    buttonAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            float value = (float) animation.getAnimatedValue();
                            uploadButton.setScaleX(value);
                            uploadButton.setScaleY(value);
                        }
                    });
                }
                int size = ConfigSyncer.Instance.getPendingUploads().size();
                if (size > 0) {
                    uploadButton.setVisibility(View.VISIBLE);
                    countView.setText(String.format("%d", (int)size));
                    updateUploadButton(ConfigSyncer.Instance.isUploadFailed());
                    buttonAnimator.start();
                    // Drops any hide-on-end listener added by an earlier reverse, so a button
                    // shown again is not set to GONE when an animation ends.
                    buttonAnimator.removeAllListeners();
                } else if (uploadButton.getVisibility() == View.VISIBLE) {
                    buttonAnimator.reverse();
                    buttonAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            uploadButton.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Paired with addChangeListener in onViewCreated.
        ConfigSyncer.Instance.removeChangeListener(this);
    }

    /**
     * True gives the warning icon, a red background and red text, and reports an event; false
     * gives the transfer icon and blue. Bounds are set by hand because setCompoundDrawables draws
     * with the drawable's own bounds; the icon sits below the count.
     */
    private void updateUploadButton(boolean isUploading) {
        if (isUploading) {
            SdkWrapper.onEvent("upl_toast_fail");
            Drawable drawable = getResources().getDrawable(R.drawable.warning_icon);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            countView.setCompoundDrawables(null, null, null, drawable);
            uploadButton.setBackgroundResource(R.drawable.btn_red0);
            countView.setTextColor(getResources().getColor(R.color.common_text_red));
        } else {
            Drawable drawable = getResources().getDrawable(R.drawable.transfer_icon);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            countView.setCompoundDrawables(null, null, null, drawable);
            uploadButton.setBackgroundResource(R.drawable.btn_blue0);
            countView.setTextColor(getResources().getColor(R.color.common_text_blue));
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Ends all five RxBus subscriptions made in onCreate, so no bus event reaches this
        // fragment after it leaves its activity.
        unsubscribe(reloadSubscription);
        unsubscribe(listenerSubscription);
        unsubscribe(dataSubscription);
        unsubscribe(deleteSubscription);
        unsubscribe(changeSubscription);
    }

    /**
     * Skips a null subscription or one already ended, so it is harmless if onDetach runs without
     * onCreate's subscriptions in place.
     */
    private static void unsubscribe(Subscription subscription) {
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
    }

}
