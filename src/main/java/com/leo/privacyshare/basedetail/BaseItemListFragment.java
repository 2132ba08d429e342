/*
 * Shows the items of one base in a vertical list and handles the actions on them: paging, joining,
 * uploading, liking, sharing, deleting, reporting, editing descriptions and saving an item into a
 * local category. `loadData` asks `BaseManager` for the first page, and `loadCallback` rebuilds
 * `items`, the adapter, the empty view and the join/upload buttons from the returned role flags.
 * The scroll listener then follows `nextUrl` page by page into `loadMoreCallback`. Child screens
 * report back through `onActivityResult`, where the result can reload the list, start a download
 * watched by `DownloadCallback`, or schedule the ad popup. `items` must stay in step with the
 * adapter rows because several callbacks and subscribers address rows by index.
 */
package com.leo.privacyshare.basedetail;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookCallback;
import com.facebook.share.model.ShareLinkContent;
import com.leo.imageloader.ImageLoader;
import com.leo.ad.model.Ad2;
import com.leo.ad.model.AdError2;
import com.leo.ad.nativead.NativeAdFactory;
import com.leo.ad.nativead.BaseNativeAd2;
import com.leo.ad.nativead.impl.EmptyAdListener;
import com.leo.network.OkJson;
import com.leo.network.XbaseSubscriber;
import com.leo.network.model.BaseMemberBean;
import com.leo.network.model.MessageContent;
import com.leo.network.param.SendMessageParam;
import com.leo.privacyshare.App;
import com.leo.privacyshare.ChangeListener;
import com.leo.privacyshare.ConfigSyncer;
import com.leo.privacyshare.R;
import com.leo.privacyshare.SettingsStore;
import com.leo.privacyshare.TaskExecutor;
import com.leo.privacyshare.account.LoginSignupGuidActivity;
import com.leo.privacyshare.account.protocol.AccountClient;
import com.leo.privacyshare.base.BaseManager;
import com.leo.privacyshare.base.ChooseClassifyActivity;
import com.leo.privacyshare.base.ContentsDetailViewPager;
import com.leo.privacyshare.base.GraphMovieDetailActivity;
import com.leo.privacyshare.base.MembersAccountActivity;
import com.leo.privacyshare.base.MyBaseBean;
import com.leo.privacyshare.base.SelectionLimiter;
import com.leo.privacyshare.chat.MessageActivity;
import com.leo.privacyshare.chat.message.MessageApi;
import com.leo.privacyshare.manager.HiddenAssetManager;
import com.leo.privacyshare.manager.LockManager;
import com.leo.privacyshare.manager.ManagerFactory;
import com.leo.privacyshare.database.ShareBaseDao;
import com.leo.privacyshare.sdk.SdkWrapper;
import com.leo.privacyshare.ui.activity.GalleryActivity;
import com.leo.privacyshare.ui.activity.SystemGalleryActivity;
import com.leo.privacyshare.ui.activity.UploadActivity;
import com.leo.privacyshare.utils.AppCommonUtils;
import com.leo.privacyshare.utils.AppLog;
import com.leo.privacyshare.utils.DensityUtils;
import com.leo.privacyshare.utils.DownloadTask;
import com.leo.privacyshare.utils.MediaFileUtils;
import com.leo.privacyshare.utils.NetworkUtil;
import com.leo.privacyshare.utils.NumberFormatUtils;
import com.leo.privacyshare.utils.PrefsUtils;
import com.leo.privacyshare.utils.ToastUtils;
import com.leo.privacyshare.videoplayer.VideoPlayer;
import com.leo.privacyshare.widget.ActionPopup;
import com.leo.privacyshare.widget.SharePopup2;
import com.leo.privacyshare.widget.TitledListPopup;
import com.leo.privacyshare.widget.dialog.CountdownDialog;
import com.leo.privacyshare.widget.dialog.InputDialog;
import com.leo.privacyshare.widget.dialog.LoadingDialog;
import com.leo.privacyshare.widget.dialog.MessageDialog;
import com.leo.privacyshare.widget.dialog.MessageDialog2;
import com.leo.privacyshare.widget.dialog.ProgressDialog;
import com.leo.privacyshare.widget.recycler.LoadMoreScrollListener;
import com.leo.privacyshare.widget.recycler.LoadMoreScrollListener.ScrollCallback;
import com.leo.rx.RxBus;
import com.leo.rx.model.AdConfig;
import com.leo.rx.model.Listener;
import com.leo.rx.model.TextHolder;
import com.leo.rx.model.ThreeFieldBean;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The fragment is its own listener for view clicks, adapter row actions, upload-queue changes, the
 * upload action popup and scroll callbacks, so all of those events arrive at the methods below.
 */
public class BaseItemListFragment extends Fragment implements View.OnClickListener,
        BaseItemAdapter.OnItemActionListener, ChangeListener, ActionPopup.Listener,
        ScrollCallback {

    final String logTag = BaseItemListFragment.class.getSimpleName();
    /**
     * Set in `onCreateView` from `getActivity()`. Several paths cast it to `BaseDetailActivity`,
     * so the fragment only works inside that activity.
     */
    Activity activity;
    /**
     * Supplied by the host through `setSwipeRefreshLayout` and never created here. Both load
     * callbacks stop its spinner, and the share, option and report popups use its parent as their
     * anchor view, so it must be set before the first load returns.
     */
    SwipeRefreshLayout swipeRefreshLayout;
    protected RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    BaseItemAdapter adapter;
    private View uploadButton;
    private View joinButton;
    /**
     * Shared with `DeleteFileSubscriber`, which makes it visible again when the last row is
     * deleted.
     */
    View emptyView;
    /**
     * Kept in step with the host's overlay by `onDisplay` and `onDismiss` while the upload action
     * popup is open.
     */
    private View overlayView;

    private View uploadFab;
    private TextView uploadCountText;

    /**
     * Built lazily in `onChange`. It scales the upload badge from 0 to 1 when pending uploads
     * appear, and runs in reverse when the queue empties.
     */
    private ValueAnimator fadeAnimator;
    /**
     * Built the first time `onScrolling` sees the upload FAB visible. It moves the FAB down and
     * out of view, and `reverse()` brings it back.
     */
    private ObjectAnimator slideAnimator;
    private boolean animationLocked = false;
    /**
     * Slide state for the FAB. It starts at 0, becomes 4099 once the FAB has slid out and 4100
     * once it has come back, so repeated scroll events in the same direction do not restart the
     * animation.
     */
    private int scrollState = 0;

    private InputDialog descriptionDialog;
    /**
     * Created lazily and shared by the per-item share path and the share-guide invite path. Each
     * path installs its own listener before showing it.
     */
    SharePopup2 shareMenu;
    /**
     * Countdown dialog created in `onActivityCreated`. The loaded native ad is attached to its
     * root, and dismissing it releases every ad held by `adManager`.
     */
    private CountdownDialog adPopup;
    /**
     * While this dialog is showing, neither `onActivityResult` nor `DownloadCallback.onProgress`
     * shows the download progress dialog.
     */
    private MessageDialog inviteDialog;
    private LoadingDialog feedbackDialog;
    /**
     * Created by whichever comes first: `onActivityResult` when a download starts, or the first
     * progress callback. Both versions set a cancel choice that stops the download.
     */
    private ProgressDialog downloadProgressDialog;
    /**
     * Each popup is built once, on first use. Its click listener reads `optionPosition` at click
     * time, so one popup serves every row.
     */
    TitledListPopup reportMenu, optionMenu;


    /**
     * Mirrors the adapter's rows. `DeleteFileSubscriber`, the like reply handler and the share
     * listeners all index into it, so removals must also reach the adapter.
     */
    List<BaseItem> items = new ArrayList<BaseItem>();
    /**
     * First-visible positions already counted for `base_content_show`, so each position is logged
     * at most once per fragment instance.
     */
    private Set<Integer> seenPositions = new HashSet<Integer>();

    /**
     * Set when the first-page load fails and cleared on success. A tap on the empty view then
     * reloads with `force` set to true.
     */
    private boolean loadFailed = false;
    private boolean isCreate = false;
    private boolean isPrivate = false;
    /**
     * Recomputed from `SelectionLimiter.checkAccess` when a base is set and after each successful
     * load, and set to true by a successful Facebook share. While false, `onContentClick` can gate
     * opening items behind the share dialog.
     */
    private boolean hasShared = false;
    /**
     * A single Toast reused for the offline message, also by the retry path of `DownloadCallback`.
     */
    private Toast toast;
    /**
     * 显示第几页
     */
    protected int position;
    /**
     * Static, so each `newInstance` call overwrites it for every instance of this fragment. It
     * decides whether load results update the locally stored base file count.
     */
    private static boolean showShareCount = false;
    MyBaseBean baseBean;

    /**
     * Request code for the item detail screens. Result 3002 reloads the list, 3003 reuses the
     * cached detail data, and 769 closes the host with the same result.
     */
    public static final int VIEWPAGER_RESULT = 3001;


    private ActionPopup actionPopup;

    /**
     * Creates the native ad loader of kind 4. Its listener attaches a freshly loaded ad to the
     * countdown popup only when it is the ad returned by the latest `loadAd` call.
     */
    public BaseItemListFragment() {
        adManager = NativeAdFactory.create(4);
        adManager.setListener(new EmptyAdListener() {
            @Override
            public void onAdLoaded(Ad2 ad, AdError2 error) {
                super.onAdLoaded(ad, error);
                // This is an identity check against `loadedAd`, so a callback for an older request
                // does not replace the popup's content.
                if (loadedAd == ad) {
                    adManager.attachContainer(loadedAd, adPopup.getRoot());
                }
            }
        });
    }

    /**
     * Only `position` goes into the arguments bundle; the base and the flags are plain fields.
     * `onCreateView` finishes the activity when `baseBean` is null, so this factory is the way to
     * build a usable instance.
     */
    public static BaseItemListFragment newInstance(int position, MyBaseBean shareBaseBean,
            boolean showShareCount,boolean iscreate,boolean isprivate) {
        BaseItemListFragment f = new BaseItemListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        f.setArguments(bundle);
        f.setShareBaseBean(shareBaseBean);
        BaseItemListFragment.showShareCount = showShareCount;
        f.setCreate(iscreate);
        f.isPrivate = isprivate;
        return f;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Built here rather than in the constructor because the dialog needs the activity as its
        // context.
        adPopup = new CountdownDialog(getActivity());
        adPopup.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Any ad shown or loaded for the popup is released once it closes, so the next
                // save loads a new one through `loadAd`.
                adManager.releaseAll();
            }
        });
    }

    public void setHasShare(boolean hasShared) {
        this.hasShared = hasShared;
    }

    public void setCreate(boolean iscreate) {
        isCreate = iscreate;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        activity = getActivity();
        // Arguments are always set by `newInstance`. `position` is kept for callers only and is
        // not used by the list logic.
        position = getArguments().getInt("position");
        View view = inflater.inflate(R.layout.fragment_base_detail, container, false);
        // Without a base the activity is finished, but the inflated view is still returned. None
        // of the list fields are set up in that case.
        if (baseBean == null) {
            activity.finish();
        } else {

            recyclerView = (RecyclerView) view.findViewById(R.id.recycler_list);
            layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL,
                    false);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());

            adapter = new BaseItemAdapter();
            recyclerView.setAdapter(adapter);
            adapter.setOnItemActionListener(this);

            // 3 dp of spacing between rows, converted to pixels with the application context.
            recyclerView.addItemDecoration(new ItemSpacingDecoration(DensityUtils.dpToPx(
                    App.getInstance().getApplicationContext(), 3)));
            // Keeps up to 16 off-screen rows bound, so scrolling back does not rebind them.
            recyclerView.setItemViewCacheSize(16);
            recyclerView.addOnScrollListener(scrollListener);
            // The same listener both watches for the end of the list and reports scroll direction
            // back to `onScrolling`.
            scrollListener.setScrollCallback(this);

            emptyView = view.findViewById(R.id.empty_hint);
            overlayView = view.findViewById(R.id.control_overlay);

            uploadFab = view.findViewById(R.id.upload_fab);
            uploadFab.setOnClickListener(this);
            joinButton = view.findViewById(R.id.join_button);
            joinButton.setOnClickListener(this);

            uploadCountText = (TextView) view.findViewById(R.id.upload_count);
            uploadButton = view.findViewById(R.id.upload_button);
            uploadButton.setOnClickListener(this);
            // The first load is forced, so `BaseManager` fetches fresh data rather than reusing
            // what it holds.
            loadData(true);

            // Shows the pending-upload badge with its count on entry. `onChange` repeats this
            // logic later with an animation; here it is shown immediately, without animation.
            int curUploads = ConfigSyncer.Instance.getPendingUploads().size();
            if (curUploads > 0) {
                uploadButton.setVisibility(View.VISIBLE);
                SdkWrapper.onEvent("upl_toast_shw");
                uploadCountText.setText(String.format("%d", curUploads));
                updateUploadBadge(ConfigSyncer.Instance.isUploadFailed());
            } else {
                uploadButton.setVisibility(View.GONE);
            }

            // Registered here and removed in `onDestroy`, so upload-queue changes only reach a
            // fragment whose views exist.
            ConfigSyncer.Instance.addChangeListener(this);
            // `isCreate` shows the upload FAB straight away, before the load result arrives to
            // decide it.
            if (isCreate) {
                adjustUploadButton();
            }
        }
        return view;
    }


    /**
     * Must run before `onCreateView`. It also recomputes `hasShared` for the current user, so the
     * share gate reflects earlier shares of this base.
     */
    public void setShareBaseBean(MyBaseBean shareBaseBean) {
        baseBean = shareBaseBean;
        hasShared = SelectionLimiter.checkAccess(baseBean.getId(),
                AccountClient.getInstance().getUserId());
    }

    public void setSwipeRefreshLayout(SwipeRefreshLayout layout) {
        swipeRefreshLayout = layout;
    }

    /**
     * Posting to the RecyclerView's queue delays the load until the current event or result
     * handling has finished. `recyclerView` must already exist.
     */
    private void reloadDelayed(final boolean force) {
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                loadData(force);
            }
        });
    }

    /**
     * `force` is passed to `BaseManager` unchanged, and the empty fourth argument is passed as is.
     * The result always arrives in `loadCallback`.
     */
    public void loadData(boolean force) {
        if (baseBean == null) {
            activity.finish();
        } else {
            BaseManager.getInstance().loadBaseDetailPage(baseBean.getId(),
                    AccountClient.getInstance().getAccount().getUserId(), force, "",
                    loadCallback);
        }
    }

    /**
     * Handles a first-page load: it replaces `items` and the adapter content, then updates the
     * base info, the empty view, the join/upload buttons and the host header. It may also
     * auto-join the base.
     */
    private BaseManager.BaseDetailCallback loadCallback = new BaseManager.BaseDetailCallback() {
        @Override
        public void onSuccess(MyBaseBean result, List<BaseItem> beans) {
            hasShared = SelectionLimiter.checkAccess(result.getId(), AccountClient.getInstance()
                    .getUserId());
            // The list is replaced, not appended, so a refresh drops rows loaded by earlier pages.
            items.clear();
            items.addAll(beans);

            loadFailed = false;
            baseBean.setBaseInfo(result);

            if (beans.size() > 0) {
                emptyView.setVisibility(View.GONE);
                adapter.setItems(beans); // clear old items
                // A next-page URL that is empty or the literal text "null" means there are no more
                // pages. The footer spinner is added only when another page exists;
                // `loadMoreCallback` and `onLoadMore` use the same test.
                if (!TextUtils.isEmpty(baseBean.getNextUrl()) && !baseBean.getNextUrl().equals(
                        "null")) {
                    View mProgressBar = View.inflate(App.getInstance(),
                            R.layout.progress_horizontal, null);
                    adapter.addFooter(mProgressBar);
                }
            } else { // empty base
                emptyView.setVisibility(View.VISIBLE);
                ((ImageView) emptyView.findViewById(R.id.empty_icon)).setImageResource(R.drawable
                        .empty_hint_drawable);
                ((TextView) emptyView.findViewById(R.id.empty_caption)).setText(R.string
                        .empty_no_file_in_base);
                // The button is hidden, but its listener and the empty area's listener are set, so
                // a tap on the empty area reloads without force because `loadFailed` was just
                // cleared.
                emptyView.findViewById(R.id.empty_button).setVisibility(View.GONE);
                emptyView.findViewById(R.id.empty_button).setOnClickListener
                        (BaseItemListFragment.this);
                emptyView.setOnClickListener(BaseItemListFragment.this);
            }
            swipeRefreshLayout.setRefreshing(false);

            // Role 1 or 2 hides the join button and anchors the FAB to the bottom. Role 2 is what
            // other paths pass on as the admin or owner flag, and every other role sees the join
            // button.
            if (baseBean.getAuthRole() == 1 || baseBean.getAuthRole() == 2) {
                joinButton.setVisibility(View.GONE);
                uploadFab.setVisibility(View.VISIBLE);
                ((RelativeLayout.LayoutParams) uploadFab.getLayoutParams()).addRule(
                        RelativeLayout.ALIGN_PARENT_BOTTOM);
            } else {
                SdkWrapper.onEvent("base_joinshw");
                joinButton.setVisibility(View.VISIBLE);
            }

            // Decides the FAB's visibility after the role check above and can override it. For a
            // graph-movie base with role 1 and upload allowed, it is hidden. For a normal base
            // with upload allowed, a logged-in user with role 1 sees it, and role 0 hides it. With
            // upload not allowed and a role other than 2, it is hidden.
            if (baseBean.isGraphMovie() && baseBean.getAuthRole() != 2 && baseBean.isAuthUpload()) {
                uploadFab.setVisibility(View.GONE);
                AppLog.verbose(logTag,
                        String.format("isAuthUpload = error, base id=%s", baseBean.getId()));
            } else if (baseBean.isAuthUpload() || baseBean.getAuthRole() == 2) {
                if (AccountClient.getInstance().isLoggedIn() && baseBean.getAuthRole() != 0) {
                    uploadFab.setVisibility(View.VISIBLE);
                } else {
                    uploadFab.setVisibility(View.GONE);
                }
            } else {
                uploadFab.setVisibility(View.GONE);
            }

            ((BaseDetailActivity) activity).updateBase(baseBean);

            // Stores the file count and role for this base through `BaseManager` only when the
            // static `showShareCount` flag is on.
            if (showShareCount) {
                BaseManager.getInstance().insertLocalBase(result.getShareBaseFileCount(),
                        baseBean.getId(), result.getAuthRole());
            }
            // A base in mode 1 is joined automatically for a role-0 user, with the non-back
            // analytics event names.
            if (baseBean.getMode() == 1 && baseBean.getAuthRole() == 0) {
                joinBase(baseBean.getId(), false);
            }

        }

        // Error 2 shows the session toast and posts an `AdConfig` event. Error 410 posts the base
        // id in a `TextHolder`. Any other error keeps the rows already shown, shows the error
        // empty view only when the list is empty, sets `loadFailed` so a tap retries with force,
        // and stops the spinner.
        @Override
        public void onError2(int error) {
            SdkWrapper.onEvent("base_fail");
            if (error == 2) {
                Toast.makeText(getActivity(), R.string.session_invalid, Toast.LENGTH_SHORT).show();
                RxBus.getInstance().post(new AdConfig());
            } else if (error == 410) {
                ToastUtils.showToast(R.string.member_base_delete);
                RxBus.getInstance().post(new TextHolder(baseBean.getId()));
            } else {
                if (items.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    ((ImageView) emptyView.findViewById(R.id.empty_icon)).setImageResource(R
                            .drawable.img_empty_error);
                    ((TextView) emptyView.findViewById(R.id.empty_caption)).setText(R.string
                            .network_not_available);
                }
                emptyView.setOnClickListener(BaseItemListFragment.this);
                emptyView.findViewById(R.id.empty_button).setOnClickListener(BaseItemListFragment
                        .this);
                loadFailed = true;
                swipeRefreshLayout.setRefreshing(false);
                Toast.makeText(activity, R.string.network_not_available, Toast.LENGTH_SHORT)
                        .show();
            }
        }
    };

    /**
     * Joins the base through `BaseManager`. `isBack` only chooses the failure event name. On
     * success it posts a `Listener` event and may post the owner's id, nickname and avatar in a
     * `ThreeFieldBean`, then updates the local role, member count and buttons, unless the activity
     * is finishing. Refusal, error and an invalid session each show a toast and log the failure
     * event.
     */
    public void joinBase(String BaseId, final boolean isBack) {
        BaseManager.getInstance().joinBase(BaseId, new XbaseSubscriber() {
            @Override
            public void onNext(Object o) {
                OkJson json = (OkJson) o;
                super.onNext(json);
                if (json.ok) {
                    Listener listener = new Listener();
                    RxBus.getInstance().post(listener);
                    // The preference key includes the user id, so this check is per account. Both
                    // branches post the same owner bean; the second one covers star bases that are
                    // not public once the preference is non-zero.
                    if (baseBean.isStar() && PrefsUtils.getInt("recommend.message.init"
                            + AccountClient.getInstance().getUserId()) == 0) {
                        ThreeFieldBean bean = new ThreeFieldBean();
                        bean.setLabel(baseBean.getOwnerId());
                        bean.setPath(baseBean.getNickName());
                        bean.setContent(baseBean.getAvatar());
                        RxBus.getInstance().post(bean);
                    } else if (baseBean.isStar() && !baseBean.isAuthPublic()) {
                        ThreeFieldBean bean = new ThreeFieldBean();
                        bean.setLabel(baseBean.getOwnerId());
                        bean.setPath(baseBean.getNickName());
                        bean.setContent(baseBean.getAvatar());
                        RxBus.getInstance().post(bean);
                    }

                    // View and activity calls are skipped while the activity is finishing, so a
                    // late reply does not update screens that are going away.
                    if (!activity.isFinishing()) {
                        joinButton.setVisibility(View.GONE);
                        // The role is updated locally to 1 and the member count raised by one
                        // without a reload, and the host is asked to reload its member list.
                        baseBean.setAuthRole(1);
                        baseBean.setShareBaseUserCount(baseBean.getShareBaseUserCount() + 1);
                        ((RelativeLayout.LayoutParams) uploadFab.getLayoutParams()).addRule
                                (RelativeLayout.ALIGN_PARENT_BOTTOM);
                        ((BaseDetailActivity) getActivity()).reloadMembers();
                        if (baseBean.isAuthUpload() || baseBean.getAuthRole() == 2) {
                            if (baseBean.getAuthRole() != 0) {
                                uploadFab.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } else {
                    ToastUtils.showToast(R.string.join_base_fail);
                    if (isBack) {
                        SdkWrapper.onEvent("base_back_join_fail");
                    } else {
                        SdkWrapper.onEvent("base_join_fail");
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                ToastUtils.showToast(R.string.join_base_fail);
                if (isBack) {
                    SdkWrapper.onEvent("base_back_join_fail");
                } else {
                    SdkWrapper.onEvent("base_join_fail");
                }
            }

            @Override
            public void onAccountSessionInvalid() {
                super.onAccountSessionInvalid();
                ToastUtils.showToast(R.string.session_invalid);
                if (isBack) {
                    SdkWrapper.onEvent("base_back_join_fail");
                } else {
                    SdkWrapper.onEvent("base_join_fail");
                }
            }
        });
    }

    /**
     * Handles each further page. It appends to `items` and the adapter, copies the description,
     * visitors, counts and the new `nextUrl` into `baseBean` so the next `onLoadMore` follows it,
     * and releases the `loadingMore` flag.
     */
    private BaseManager.BaseDetailCallback loadMoreCallback = new BaseManager.BaseDetailCallback() {
        @Override
        public void onSuccess(MyBaseBean result, List<BaseItem> beans) {
            items.addAll(beans);
            baseBean.setDescription(result.getDescription());
            baseBean.setVisitors(result.getVisitors());
            baseBean.setShareBaseFileCount(result.getShareBaseFileCount());
            baseBean.setShareBaseUserCount(result.getShareBaseUserCount());
            baseBean.setNextUrl(result.getNextUrl());

            if (showShareCount) {
                BaseManager.getInstance().insertLocalBase(result.getShareBaseFileCount(),
                        baseBean.getId(), baseBean.getAuthRole());
            }
            // Stops any fling before the footer and rows change, so the adapter update does not
            // happen mid-scroll.
            recyclerView.stopScroll();

            // On the last page the footer spinner is removed. Otherwise only its animation stops,
            // so the footer stays in place for the next page.
            if (TextUtils.isEmpty(baseBean.getNextUrl()) || baseBean.getNextUrl().equals(
                    "null")) {
                adapter.removeFooter();
            } else {
                adapter.stopAnimation();
            }

            if (beans.size() > 0) {
                emptyView.setVisibility(View.GONE);
                adapter.appendItems(beans);
            }

            // Both callbacks clear the listener's loading state and `loadingMore` at the end; if
            // either stayed set, no further page would ever be requested.
            scrollListener.onLoadComplete();
            loadingMore = false;

        }

        // Code 4 shows the deleted-base toast and posts the base id in a `TextHolder`. If the
        // footer is still animating, the list scrolls back 50 dp so the spinner moves up from the
        // bottom edge.
        @Override
        public void onError2(int error) {
            switch (error) {
                case 4:
                    ToastUtils.showToast(R.string.member_base_delete);
                    RxBus.getInstance().post(new TextHolder(baseBean.getId()));
                    break;
            }
            if (adapter.isAnimating()) {
                recyclerView.smoothScrollBy(0, -DensityUtils.dpToPx(App.getInstance(), 50));
            }
            scrollListener.onLoadComplete();
            loadingMore = false;
        }
    };

    /**
     * Lets the share-guide dialog's dismiss listener tell a share button press from a plain close;
     * it is reset after every dismiss.
     */
    boolean shareClicked = false;
    /**
     * Row index recorded by `onDownloadClick` and refreshed in the adapter when the category
     * chooser returns.
     */
    private int downloadPosition = 0;

    /**
     * The Facebook callback manager sees every result first, so share dialog results reach
     * `fbShareCallback` no matter which branch below runs.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (fbCallbackManager != null) {
            fbCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
        // After the login screen started with request code 10001, the list reloads without force
        // only if the user is now logged in; a join is not retried.
        if (requestCode == 10001) {
            if (AccountClient.getInstance().isLoggedIn()) {
                reloadDelayed(false);
            }
        } else if (requestCode == VIEWPAGER_RESULT) {
            // Result 3003 reuses the base and item list cached by `BaseManager` and runs them
            // through `loadCallback.onSuccess` without a network call. If the base is not cached,
            // nothing changes.
            if (resultCode == 3002) {
                reloadDelayed(false);
            } else if (resultCode == 3003) {
                MyBaseBean shareBaseBean = BaseManager.getInstance().findDetailBase(baseBean
                        .getId());
                if (shareBaseBean != null) {
                    baseBean = shareBaseBean;
                    loadCallback.onSuccess(baseBean, BaseManager.getInstance().getDetailItems());
                }
            }
        }
        // Request 18 is the upload screen, and a `toFresh` extra asks for a reload without force.
        if (resultCode == Activity.RESULT_OK && requestCode == 18) {
            if (data.getBooleanExtra("toFresh", false)) {
                loadData(false);
                SdkWrapper.onEvent("base_refresh");
            }
        }

        // Result code 2003 comes from the category chooser. Without `have_hide`, the row's save
        // count is raised, the invite counter may show its dialog, and then either a download
        // starts or the ad is scheduled. With `have_hide`, only the ad is loaded and scheduled.
        // With no data, the cancel event is logged.
        if (resultCode == 2003) {
            if ((data != null) && !data.getBooleanExtra("have_hide", false)) {
                loadAd();
                // A missing `position` extra gives -1, which skips the save count update and the
                // invite dialog.
                int position = data.getIntExtra("position", -1);
                if (position >= 0) {
                    items.get(position).saveCount += 1;
                    adapter.notifyItemChanged(downloadPosition);
                    recordVersionCode();
                    maybeShowInviteDialog();
                }
                if (data.getBooleanExtra("need_download", false)) {
                    String classifyName = data.getStringExtra("classify_name");
                    BaseItem beans = (BaseItem) data.getSerializableExtra("base_resource");
                    BaseManager.getInstance().downloadItem(getActivity(), beans,
                            new DownloadCallback(this, classifyName, beans), true, 0);
                    // The progress dialog is not shown while the invite dialog is up, so the two
                    // never stack.
                    if (inviteDialog == null || !inviteDialog.isShowing()) {
                        if (downloadProgressDialog == null) {
                            downloadProgressDialog = new ProgressDialog(getActivity());
                            downloadProgressDialog.setMessageText(getString(R.string.downloading));
                            downloadProgressDialog.setCanceledOnTouchOutside(false);
                            downloadProgressDialog.blockBackKey(true);
                            downloadProgressDialog.setListener(new ProgressDialog.ProgressListener() {
                                @Override
                                public void onChoice(int which) {
                                    // Choice 1 is the cancel choice. The flag stops `onProgress`
                                    // from showing the dialog again, and the cancel runs through
                                    // `TaskExecutor.execute` rather than inline.
                                    if (which == 1) {
                                        downloadCancelled = true;
                                        TaskExecutor.execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                BaseManager.getInstance().cancelDownload();
                                            }
                                        });
                                    }
                                }
                            });
                        }
                        // A newly shown dialog always starts at 0 and clears any earlier cancel,
                        // so an old cancel does not silence the new download.
                        if (!downloadProgressDialog.isShowing()) {
                            downloadProgressDialog.show();
                            downloadProgressDialog.setProgress(0);
                            downloadCancelled = false;
                        }
                    }
                } else {
                    showAdDelayed();
                }
            } else if ((data != null) && data.getBooleanExtra("have_hide", false)) {
                loadAd();
                showAdDelayed();
            } else {
                SdkWrapper.onEvent("base_content_save_cancel");
            }
        }


        super.onActivityResult(requestCode, resultCode, data);
        // Request 3001 is `VIEWPAGER_RESULT`. When the detail screen returns 769, the host
        // activity passes the same result on and closes.
        if (requestCode == 3001 && resultCode == 769) {
            getActivity().setResult(769);
            getActivity().finish();
        }
    }

    /**
     * Loads only when the preference `ad.download.result` is 1. The returned ad is kept so the
     * loader's listener can match it in the constructor.
     */
    private void loadAd() {
        if (PrefsUtils.getInt("ad.download.result") == 1) {
            loadedAd = adManager.load();
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            // A logged-out user is sent to login with request code 10001. The return only reloads
            // the list, so a second tap is needed to join. The click is logged only for bases that
            // are not graph movies.
            case R.id.join_button:
                if (AccountClient.getInstance().isLoggedIn()) {
                    joinBase(baseBean.getId(), false);
                } else {
                    startActivityForResult(new Intent(activity, LoginSignupGuidActivity.class),
                            10001);
                    getActivity().overridePendingTransition(R.anim.enter_from_right, R.anim
                            .exit_to_left);
                }
                if (!baseBean.isGraphMovie()){
                    SdkWrapper.onEvent("base_joincli");
                }

                break;
            // A tap after a failed load retries with force; otherwise it reloads normally.
            case R.id.empty_hint:
            case R.id.empty_button:
                if (loadFailed) {
                    reloadDelayed(true);
                } else {
                    reloadDelayed(false);
                }
                break;
            // Opens the upload queue screen with request code 18, whose `toFresh` result reloads
            // the list.
            case R.id.upload_button: {
                Intent intent = new Intent(activity, UploadActivity.class);
                intent.putExtra("base_id", baseBean.getId());
                startActivityForResult(intent, 18);
                break;
            }
            // Logged-in users get the action popup, built once with this fragment as its listener.
            // Its items arrive in `firstItemAction` and `secondItemAction`.
            case R.id.upload_fab:
                SdkWrapper.onEvent("base_upload");
                if (AccountClient.getInstance().isLoggedIn()) {
                    if (actionPopup == null) {
                        actionPopup = new ActionPopup();
                        actionPopup.setListener(this);
                    }
                    actionPopup.show(getActivity(), getView(), uploadFab, R.layout
                            .popup_menu_base_detail, 88);
                } else {
                    startActivityForResult(new Intent(activity, LoginSignupGuidActivity.class),
                            10001);
                    getActivity().overridePendingTransition(R.anim.enter_from_right, R.anim
                            .exit_to_left);
                }
                break;
        }
    }

    /**
     * Requests the next page when the list nears its end. `loadingMore` guards against overlapping
     * requests, and it is cleared immediately when there is no next URL and otherwise by the page
     * callbacks.
     */
    LoadMoreScrollListener scrollListener = new LoadMoreScrollListener<BaseItem>() {

        @Override
        public void onLoadMore() {
            if (!loadingMore) {
                loadingMore = true;
                SdkWrapper.onEvent("base_content_loadmore");
                if (TextUtils.isEmpty(baseBean.getNextUrl()) || baseBean.getNextUrl()
                        .equals("null")) {
                    setLoading(false);
                    loadingMore = false;
                } else {
                    adapter.startAnimation();
                    BaseManager.getInstance().loadBaseDetail(baseBean.getNextUrl(),
                            loadMoreCallback);
                }
            }
        }

        @Override
        public void onLoadComplete() {
            setLoading(false);
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Image loading is paused while the list moves and resumed once it is idle. The idle
            // position is then logged once through `seenPositions`.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                ImageLoader.getInstance().resume();
                int position = layoutManager.findFirstVisibleItemPosition();
                if (!seenPositions.contains(position)) {
                    seenPositions.add(position);
                    SdkWrapper.onEvent("base_content_show");
                }
            } else {
                ImageLoader.getInstance().pause();
            }
        }
    };

    private static final String EXTRA_IS_REPORT = "extra_is_report";

    /**
     * Set while a page request is in flight; cleared in both `loadMoreCallback` outcomes.
     */
    private boolean loadingMore = false;
    /**
     * The row index the option or report popup was last opened for; the popup listeners read it at
     * click time.
     */
    int optionPosition = 0;

    /**
     * Unregistering stops `onChange` from touching views of a destroyed fragment. An open
     * description dialog is dismissed and dropped, so the next edit builds a new one.
     */
    public void onDestroy() {
        super.onDestroy();
        ConfigSyncer.Instance.removeChangeListener(this);
        if (null != descriptionDialog && descriptionDialog.isShowing()) {
            descriptionDialog.dismiss();
            descriptionDialog = null;
        }
    }

    /**
     * Called when the upload queue changes. The work runs through `runOnUiThread`, so views are
     * updated on the main thread whichever thread calls. The badge scales in when uploads appear,
     * and when the queue empties it scales out, hides and reloads the list so new items show.
     */
    @Override
    public void onChange() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (fadeAnimator == null) {
                    fadeAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
                    fadeAnimator.setDuration(500);
                    fadeAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                    fadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            float scale = (float) valueAnimator.getAnimatedValue();
                            uploadButton.setScaleX(scale);
                            uploadButton.setScaleY(scale);
                        }
                    });
                }

                int curUploads = ConfigSyncer.Instance.getPendingUploads().size();
                if (curUploads > 0) {
                    uploadCountText.setText(String.format("%d", curUploads));
                    updateUploadBadge(ConfigSyncer.Instance.isUploadFailed());
                    if (uploadButton.getVisibility() != View.VISIBLE) {
                        uploadButton.setVisibility(View.VISIBLE);
                        SdkWrapper.onEvent("upl_toast_shw");
                        fadeAnimator.start();
                        // Removing the listeners right after `start()` drops the end listener
                        // added by an earlier reverse. Without this, a later scale-in would end by
                        // hiding the badge and reloading.
                        fadeAnimator.removeAllListeners();
                    }
                } else if (uploadButton.getVisibility() == View.VISIBLE) {
                    // Reverse scales from 1 back to 0; the end listener hides the badge and
                    // reloads without force.
                    fadeAnimator.reverse();
                    fadeAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            uploadButton.setVisibility(View.GONE);
                            loadData(false);
                        }
                    });
                }
            }
        });
    }

    /**
     * The error state shows the attention icon, a red background and the primary text color;
     * otherwise the upload icon, green and the secondary color are used. `setBounds` is needed
     * because `setCompoundDrawables` draws with the bounds as given.
     */
    private void updateUploadBadge(boolean hasError) {
        if (hasError) {
            Drawable drawable = getResources().getDrawable(R.drawable.ic_attention);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable
                    .getIntrinsicHeight());
            uploadCountText.setCompoundDrawables(null, null, null, drawable);
            uploadButton.setBackgroundResource(R.drawable.upload_badge_red);
            uploadCountText.setTextColor(getResources().getColor(R.color.text_enabled_primary));
        } else {
            Drawable drawable = getResources().getDrawable(R.drawable.ic_upload_badge);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable
                    .getIntrinsicHeight());
            uploadCountText.setCompoundDrawables(null, null, null, drawable);
            uploadButton.setBackgroundResource(R.drawable.upload_badge_green);
            uploadCountText.setTextColor(getResources().getColor(R.color.text_enabled_secondary));
        }
    }

    /**
     * Used for a base just created by this user. It shows the FAB anchored to the bottom without
     * waiting for the role from the server.
     */
    public void adjustUploadButton() {
        joinButton.setVisibility(View.GONE);
        uploadFab.setVisibility(View.VISIBLE);
        ((RelativeLayout.LayoutParams) uploadFab.getLayoutParams()).addRule(RelativeLayout
                .ALIGN_PARENT_BOTTOM);
    }

    /**
     * Opens the system gallery picker for this base. Role 2 adds the admin extra.
     */
    @Override
    public void firstItemAction() {
        Intent intent = new Intent(activity, SystemGalleryActivity.class);
        intent.putExtra("base_id", baseBean.getId());
        if (baseBean.getAuthRole() == 2) {
            intent.putExtra("extra_admin", true);
        }
        startActivity(intent);
        SdkWrapper.onEvent("base_upload_sys");
    }

    /**
     * Opens the in-app gallery picker with the private flag. Role 2 adds the admin extra.
     */
    @Override
    public void secondItemAction() {
        Intent intent = new Intent(activity, GalleryActivity.class);
        intent.putExtra("base_id", baseBean.getId());
        intent.putExtra("isPrivate",isPrivate);

        if (baseBean.getAuthRole() == 2) {
            intent.putExtra("extra_admin", true);
        }
        startActivity(intent);
        SdkWrapper.onEvent("base_upload_glry");
    }

    @Override
    public void thirdItemAction() {
    }

    /**
     * Keeps the host's overlay and this fragment's overlay visible together while the action popup
     * is open.
     */
    @Override
    public void onDisplay() {
        ((BaseDetailActivity) getActivity()).showOverlay();
        overlayView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDismiss() {
        ((BaseDetailActivity) getActivity()).hideOverlay();
        overlayView.setVisibility(View.GONE);
    }

    /**
     * Scrolling down (4098) slides the visible FAB out and scrolling up (4097) brings it back. The
     * distance is measured once, from parent height minus the FAB's y. For example, 1920 - 1700
     * gives 220 px, which moves it just past the bottom edge; later layout changes do not update
     * it.
     */
    @Override
    public void onScrolling(int direction) {
        if (uploadFab.getVisibility() == View.VISIBLE && !animationLocked) {
            if (slideAnimator == null) {
                RelativeLayout rootView = (RelativeLayout) uploadFab.getParent();
                int delta = rootView.getHeight() - (int) uploadFab.getY();
                slideAnimator = ObjectAnimator.ofFloat(uploadFab, "translationY", 0, delta);
                slideAnimator.setInterpolator(new AccelerateInterpolator());
                slideAnimator.setDuration(300);
            }

            // 4097: scrolling up, 4098: scrolling down
            if (direction == 4097) {
                if (scrollState == 4099) {
                    slideAnimator.reverse();
                    scrollState = 4100;
                }
            } else if (direction == 4098) {
                if (scrollState != 4099) {
                    scrollState = 4099;
                    slideAnimator.start();
                }
            }
        }

        // Each downward scroll asks the adapter for an ad at position 3. When the last visible
        // position is a multiple of 10, another is requested three rows later; for example, 20
        // gives 23.
        if (direction == 4098) {
            adapter.showAdAt(3);
            if (layoutManager.findLastVisibleItemPosition() % 10 == 0) {
                adapter.showAdAt(layoutManager.findLastVisibleItemPosition() + 3);
            }
        }

    }

    /**
     * Opens the profile screen of the row's owner, built from the row's uid, name and avatar. The
     * base id, name and role-2 admin flag are passed with it.
     */
    @Override
    public void onAccountClick(View view, BaseItem bean) {
        BaseMemberBean memberBean = new BaseMemberBean();
        memberBean.uid = bean.ownerId;
        memberBean.name = bean.name;
        memberBean.avatar = bean.avatar;

        Intent intent = new Intent(getActivity(), MembersAccountActivity.class);
        intent.putExtra("bean", memberBean);
        intent.putExtra("base_id", baseBean.getId());
        intent.putExtra("basename", baseBean.getShareBaseName());
        intent.putExtra("isadmin", baseBean.getAuthRole() == 2);
        startActivity(intent);
        SdkWrapper.onEvent("base_autor_cli");
    }

    /**
     * Chooses a menu by relationship to the item. The owner gets a delete confirmation, a role-2
     * user the admin options menu, and anyone else the report menu. A logged-out user is sent to
     * login.
     */
    @Override
    public void onOptionClick(View view, final BaseItem bean) {
        if (AccountClient.getInstance().isLoggedIn()) {
            final int position = items.indexOf(bean);
            if (bean.ownerId.equals(AccountClient.getInstance().getAccount().getUserId())) {
                final MessageDialog2 mMessageAlertDialog = new MessageDialog2(getActivity());
                mMessageAlertDialog.setOnButtonListener(new MessageDialog2.OnButtonListener() {
                    @Override
                    public void onButtonClick(int type) {
                        // Button type 0 deletes the file with -1 as the second argument. Any
                        // button press dismisses the dialog.
                        if (type == 0) {
                            BaseManager.getInstance().deleteFileResource(bean.id, -1, baseBean
                                    .getId(), bean.ownerId, new DeleteFileSubscriber(
                                    BaseItemListFragment.this, position));
                            SdkWrapper.onEvent("base_content_dele");
                        }
                        mMessageAlertDialog.dismiss();
                    }
                });
                mMessageAlertDialog.setCanceledOnTouchOutside(true);
                mMessageAlertDialog.setBackPressEnabled(false);
                mMessageAlertDialog.setTitleText(getString(R.string.delete_base_file_title));
                mMessageAlertDialog.setSecondaryText(getString(R.string.btn_cancel));
                mMessageAlertDialog.setPrimaryText(getString(R.string.btn_delete));
                mMessageAlertDialog.show();
            } else if (baseBean.getAuthRole() == 2) {
                SdkWrapper.onEvent("base_content_frib");
                // Built once. Entry 0 deletes with -1, entry 1 opens a chat with the owner, and
                // entries 2 to 4 delete with 7, 30 and 0 for the entries labelled 7 days, 30 days
                // and never.
                if (optionMenu == null) {
                    List<String> options = new ArrayList<>();
                    options.add(getString(R.string.option_delete));
                    options.add(getString(R.string.private_message_title));
                    options.add(getString(R.string.btn_auto_delete_7_days));
                    options.add(getString(R.string.btn_auto_delete_30_days));
                    options.add(getString(R.string.btn_auto_delete_never));
                    View mainView = (View) swipeRefreshLayout.getParent();
                    optionMenu = new TitledListPopup(mainView, options);
                    optionMenu.setTitle(getString(R.string.btn_message_options));
                    optionMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int
                                position_in, long id) {
                            int index = optionPosition;
                            BaseItem bean = items.get(index);
                            switch (position_in) {
                                case 0: {
                                    BaseManager.getInstance().deleteFileResource(bean.id, -1,
                                            baseBean.getId(), bean.ownerId, new
                                                    DeleteFileSubscriber(BaseItemListFragment.this, index));
                                    break;
                                }
                                case 1: {
                                    Object object = items.get(index);
                                    if (object instanceof BaseItem) {
                                        BaseItem chatItem = (BaseItem) object;
                                        // The chat's base id and name come from the first base
                                        // cached by `BaseManager`, not from `baseBean`.
                                        MyBaseBean base_bean = (MyBaseBean) BaseManager.getInstance()
                                                .getDetailBases().get(0);
                                        Intent intent = new Intent(getActivity(),
                                                MessageActivity.class);
                                        intent.putExtra("extra_uid", chatItem.ownerId);
                                        intent.putExtra("extra_nickname", chatItem.name);
                                        intent.putExtra("extra_avatar", chatItem.avatar);
                                        intent.putExtra("extra_base_id", base_bean.getId());
                                        intent.putExtra("extra_base_name", base_bean
                                                .getShareBaseName());
                                        intent.putExtra("extra_from", 3);
                                        intent.putExtra(EXTRA_IS_REPORT, false);
                                        intent.putExtra("extra_is_file_id", chatItem.id);
                                        startActivity(intent);
                                    }
                                    SdkWrapper.onEvent("content_message");
                                    break;
                                }
                                case 2:
                                    BaseManager.getInstance().deleteFileResource(bean.id, 7,
                                            baseBean
                                            .getId(), bean.ownerId, new DeleteFileSubscriber(
                                            BaseItemListFragment.this, index));
                                    SdkWrapper.onEventWithLabel("content_fribi", "7");
                                    break;
                                case 3:
                                    BaseManager.getInstance().deleteFileResource(bean.id,
                                            30, baseBean
                                            .getId(), bean.ownerId, new DeleteFileSubscriber(
                                            BaseItemListFragment.this, index));
                                    SdkWrapper.onEventWithLabel("content_fribi", "30");
                                    break;
                                case 4:
                                    BaseManager.getInstance().deleteFileResource(bean.id, 0, baseBean
                                            .getId(), bean.ownerId, new DeleteFileSubscriber(
                                            BaseItemListFragment.this, index));
                                    SdkWrapper.onEventWithLabel("content_fribi", "forever");
                                    break;
                            }
                            optionMenu.hide();
                        }
                    });
                }
                // Set before showing, because the shared listener reads it when an entry is
                // tapped.
                optionPosition = position;
                optionMenu.show();
            } else {
                // Built once with four reasons. A tap maps its position to the reason code A to D,
                // stores the label in `reportReason` for the follow-up message, and sends the
                // report for the row at `optionPosition`.
                if (reportMenu == null) {
                    final List<String> list = new ArrayList<>();
                    list.add(getString(R.string.base_internet_pornography_report_title));
                    list.add(getString(R.string.base_internet_has_commercial_advertisements_title));
                    list.add(getString(R.string.base_internet_copy_someone_else_stuff_title));
                    list.add(getString(R.string.base_internet_use_illegal_persecute_title));
                    View mainView = (View) swipeRefreshLayout.getParent();
                    reportMenu = new TitledListPopup(mainView, list);
                    reportMenu.setTitle(getString(R.string.button_report));
                    reportMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int
                                position_in, long id) {
                            AppLog.verbose(logTag, "report " + list.get(position_in));
                            String reasonCode = "";
                            switch (position_in) {
                                case 0:
                                    reasonCode = "A";
                                    reportReason = list.get(0);
                                    break;
                                case 1:
                                    reasonCode = "B";
                                    reportReason = list.get(1);
                                    break;
                                case 2:
                                    reasonCode = "C";
                                    reportReason = list.get(2);
                                    break;
                                case 3:
                                    reasonCode = "D";
                                    reportReason = list.get(3);
                                    break;
                                default:
                                    break;
                            }
                            SdkWrapper.onEventWithLabel("base_content_report", reasonCode);

                            Object object = items.get(optionPosition);
                            if (object instanceof BaseItem) {
                                final BaseItem bean = (BaseItem) object;
                                BaseManager.getInstance().uploadReport2(bean.id, baseBean.getId(),
                                        reasonCode, bean.ownerId, new XbaseSubscriber() {
                                            @Override
                                            public void onNext(Object o) {
                                                OkJson json = (OkJson) o;
                                                super.onNext(json);
                                                // When the server accepts the report, a type-3
                                                // message is sent to the base owner. It carries the
                                                // reporter's identity, the item, the reason label
                                                // and an asset type of 0 for video, 1 for photo and
                                                // 3 otherwise; its reply is not checked.
                                                if (json.ok) {
                                                    SendMessageParam param = new SendMessageParam();
                                                    param.mUid = baseBean.getOwnerId();
                                                    param.mTs = new Date().getTime();
                                                    param.mMessageType = 3;
                                                    MessageContent content = new MessageContent();
                                                    content.mUid = AccountClient.getInstance()
                                                            .getUserId();
                                                    content.mName = AccountClient.getInstance()
                                                            .getNickName2();
                                                    content.mAvatar = AccountClient.getInstance()
                                                            .getAvatar2();
                                                    content.mThumb = bean.thumb;
                                                    content.mBaseName = baseBean
                                                            .getShareBaseName();
                                                    content.mBaseId = baseBean.getId();
                                                    content.mReportReason = reportReason;
                                                    int assetType = 3;
                                                    if (bean.type == BaseItem.ItemType.VIDEO){
                                                        assetType = 0;
                                                    }else if (bean.type == BaseItem.ItemType.PHOTO){
                                                        assetType = 1;
                                                    }
                                                    content.mAssetType = assetType;
                                                    content.mFileId = bean.id;
                                                    param.mContent = content;
                                                    MessageApi.sendMessage2(param,new
                                                            XbaseSubscriber<OkJson<String>>());
                                                }
                                            }
                                        });
                                // The menu hides inside the `instanceof` check, right after the
                                // request is sent and before any reply.
                                reportMenu.hide();
                            }
                        }
                    });
                }
                optionPosition = position;
                reportMenu.show();
            }
        } else {
            gotoLogin();
        }
    }

    /**
     * Records the item ids opened while the share gate applies. Once `isLimitReached` is true,
     * opening another item shows the share dialog instead.
     */
    private SelectionLimiter shareGuide = new SelectionLimiter();

    /**
     * The gate applies only when the base needs a share, the role is not 2 and no share is
     * recorded. Under the limit, each opened item is recorded; at the limit, a dialog offers the
     * invite share popup.
     */
    @Override
    public void onContentClick(View view, BaseItem bean) {
        SdkWrapper.onEvent("base_content_cli");
        if (baseBean.isNeedShare() && baseBean.getAuthRole() != 2 &&
                !hasShared) {
            if (shareGuide.isLimitReached()) {
                // need popup guide dialog for share
                SdkWrapper.onEvent("base_share_dialog_show");
                MessageDialog2 dialog = new MessageDialog2(getActivity());
                dialog.setTitleRes(R.string.dlg_share_title);
                dialog.setMessageRes(R.string.dlg_share_message);
                dialog.setSecondaryRes(R.string.dlg_share_secondary);
                dialog.setOnButtonListener(new MessageDialog2.OnButtonListener() {
                    @Override
                    public void onButtonClick(int buttonType) {
                        // Button 1 opens the shared popup with the invite listener, and marks the
                        // press so the dismiss listener skips the close event.
                        if (buttonType == 1) {
                            if (shareMenu == null) {
                                View mainView = (View) swipeRefreshLayout.getParent();
                                shareMenu = new SharePopup2(mainView);
                            }
                            shareMenu.setListener(new BaseInviteShareListener(
                                    BaseItemListFragment.this));
                            shareMenu.show();
                            shareClicked = true;
                            SdkWrapper.onEvent("base_share_dialog_share");
                        }
                    }
                });
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (!shareClicked) {
                            SdkWrapper.onEvent("base_share_dialog_close");
                        }
                        shareClicked = false;
                    }
                });
                dialog.show();
            } else {
                openContentDetail(bean, items.indexOf(bean));
                shareGuide.add(bean.id);
            }
        } else {
            openContentDetail(bean, items.indexOf(bean));
        }
    }

    /**
     * Written when a report reason is tapped and read when the server reply arrives, so it holds
     * the latest choice at reply time.
     */
    String reportReason;
    /**
     * Set by `DownloadCallback` to the target file name of the item being downloaded.
     */
    private String downloadFileName;

    /**
     * Opens the right detail screen, always with request code 3001 so results reach
     * `onActivityResult`. Outside graph-movie bases, `PHOTO` items open the player and other types
     * open the pager at the row's position with `nextUrl` so it can page further. Graph-movie
     * bases open their own detail screen with the file count.
     */
    private void openContentDetail(BaseItem resource, int position) {
        Intent intent;
        if (!baseBean.isGraphMovie()) {
            if (resource.type == BaseItem.ItemType.PHOTO) {
                intent = new Intent(activity, VideoPlayer.class);
                intent.putExtra("extra_base_resource", resource);
                intent.putExtra("extra_from", 1);
                startActivityForResult(intent, VIEWPAGER_RESULT);
                getActivity().overridePendingTransition(R.anim.enter_from_right, R.anim
                        .exit_to_left);
            } else {
                intent = new Intent(activity, ContentsDetailViewPager.class);
                intent.putExtra("pos", position);
                intent.putExtra("base_name", baseBean.getShareBaseName());
                intent.putExtra("base_id", baseBean.getId());
                intent.putExtra("base_next_url", baseBean.getNextUrl());
                intent.putExtra("isOwner", baseBean.getAuthRole() == 2);
                intent.putExtra("isPrivate", isPrivate);
                startActivityForResult(intent, VIEWPAGER_RESULT);
                getActivity().overridePendingTransition(R.anim.enter_from_right, R.anim
                        .exit_to_left);
            }
        } else {
            intent = new Intent(activity, GraphMovieDetailActivity.class);
            intent.putExtra("pos", position);
            intent.putExtra("base_name", baseBean.getShareBaseName());
            intent.putExtra("base_id", baseBean.getId());
            intent.putExtra("base_file_count", baseBean.getShareBaseFileCount());
            intent.putExtra("isPrivate",isPrivate);
            startActivityForResult(intent, VIEWPAGER_RESULT);
        }

    }

    /**
     * Reuses one input dialog but resets its height, hint, 140-character limit and text on each
     * call. Button 1 saves the trimmed, non-empty text; offline it returns and leaves the dialog
     * open. Button 0 just closes, and any other type returns without closing.
     */
    @Override
    public void onAddDescriptionClick(View view, final BaseItem bean) {
        final int position = items.indexOf(bean);
        if (descriptionDialog == null) {
            descriptionDialog = new InputDialog(activity);
            descriptionDialog.setTitleText(getString(R.string.description_dialog_hint));
        }

        descriptionDialog.setInputHeight(DensityUtils.dpToPx(activity, 97));
        descriptionDialog.setHintText(R.string.description_edit_view_hint);
        final EditText input = descriptionDialog.getInput();
        input.setSingleLine(false);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(140)});
        input.setText("");

        descriptionDialog.setCanceledOnTouchOutside(false);
        descriptionDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The keyboard is requested in the show listener, once the dialog window exists.
                InputMethodManager imm = (InputMethodManager) input.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(input, 0);
            }
        });

        descriptionDialog.setOnInputListener(new InputDialog.OnInputListener() {
            @Override
            public void onButtonClick(int type) {
                switch (type) {
                    case 1: {
                        final String newDes = descriptionDialog.getInput().getText().toString()
                                .trim();
                        // Empty text after trimming sends nothing and falls through to dismiss.
                        if (!TextUtils.isEmpty(newDes)) {
                            if (!NetworkUtil.isNetworkConnected()) {
                                ToastUtils.showToast(R.string.network_not_available);
                                return;
                            }
                            BaseManager.getInstance().updateBaseFile(bean.id, bean.name, newDes,
                                    new XbaseSubscriber() {
                                        @Override
                                        public void onNext(Object o) {
                                            OkJson json = (OkJson) o;
                                            super.onNext(json);
                                            if (json.ok) {
                                                // On success the row index captured when the dialog
                                                // opened is refreshed. A refusal parses the reason
                                                // as an int, where 2 shows the session toast and
                                                // anything else the network toast.
                                                bean.description = newDes;
                                                adapter.notifyItemChanged(position);
                                            } else if (Integer.parseInt(json.reason) == 2) {
                                                ToastUtils.showToast(R.string.session_invalid);
                                            } else {
                                                ToastUtils.showToast(R.string
                                                        .network_not_available);

                                            }
                                        }
                                    });
                        }
                        break;
                    }

                    case 0:
                        break;

                    default:
                        return;
                }
                descriptionDialog.dismiss();
            }
        });
        descriptionDialog.show();
        SdkWrapper.onEvent("base_adddes_cli");
    }

    /**
     * Uses the same preference gate as `loadAd` and starts the popup's countdown with 5000.
     */
    private void showAdDelayed() {
        if (PrefsUtils.getInt("ad.download.result") == 1) {
            adPopup.startCountdown(5000);
        }
    }

    /**
     * Records the row index first, then checks the network and login. A row with `downloadable`
     * set only shows a prompt toast. Otherwise the category chooser opens with request code 2003,
     * handled by the 2003 branch of `onActivityResult`.
     */
    @Override
    public void onDownloadClick(View view, BaseItem bean, int listIndex) {
        downloadPosition = listIndex;
        if (NetworkUtil.isNetworkConnected()) {
            SdkWrapper.onEvent("base_content_save");
            if (AccountClient.getInstance().isLoggedIn()) {
                if (bean.downloadable) {
                    ToastUtils.showToast(R.string.downloadable_file_prompt);
                } else {
                    Intent intent = new Intent(getActivity(), ChooseClassifyActivity.class);
                    AppLog.verbose(logTag, "isPrivate == " + isPrivate);
                    intent.putExtra("base_name", baseBean.getShareBaseName());
                    intent.putExtra("pos", items.indexOf(bean));
                    intent.putExtra("base_id", baseBean.getId());
                    intent.putExtra("isPrivate", isPrivate);
                    intent.putExtra("resource", bean);
                    startActivityForResult(intent, 2003);
                }
            } else {
                gotoLogin();
            }
        } else {
            if (toast == null)
                toast = Toast.makeText(getActivity(), R.string.network_not_available,
                    Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    private boolean downloadCancelled;
    private com.facebook.share.widget.ShareDialog fbShareDialog;
    /**
     * Created with the share dialog, and fed every result from `onActivityResult`.
     */
    private com.facebook.CallbackManager fbCallbackManager;

    /**
     * The Facebook dialog and its callback manager are created once. The popup is reused with a
     * new `ShareOptionsListener` per tap, holding this item's share URL and row index. The tap
     * toggles the popup, and rows with `downloadable` set show a "File is Deleted" toast instead.
     */
    @Override
    public void onShareClick(View view, final BaseItem bean) {
        SdkWrapper.onEvent("base_share_cli");
        if (fbShareDialog == null) {
            fbShareDialog = new com.facebook.share.widget.ShareDialog(this);
            fbCallbackManager = new com.facebook.internal.CallbackManagerImpl();
            fbShareDialog.registerCallback(fbCallbackManager, fbShareCallback);
        }
        if (shareMenu == null) {
            View mainView = (View) swipeRefreshLayout.getParent();
            shareMenu = new SharePopup2(mainView);
        }
        String fileName = bean.id;
        String share_url = "http://api.share.example/files/web?bid=" + baseBean.getId() + "&fid=" + fileName;
        shareMenu.setListener(new ShareOptionsListener(bean, share_url, items.indexOf(bean)));
        if (!bean.downloadable) {
            if (shareMenu.isShowing()) {
                shareMenu.hide();
            } else {
                shareMenu.show();
            }
        } else {
            Toast.makeText(getActivity(), "File is Deleted", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles the per-item share popup. Facebook and WhatsApp shares raise the row's local
     * `shareCount` by one and report the share to the server without checking the reply. The
     * generic share uses request code 10002 and changes no count.
     */
    private final class ShareOptionsListener implements SharePopup2.ActionListener {
        BaseItem shareResource;
        String share_url;
        int position;

        public ShareOptionsListener(BaseItem bean, String url, int index) {
            shareResource = bean;
            share_url = url;
            position = index;
        }

        @Override
        public void onPrimaryAction() {
            SdkWrapper.onEvent("base_content_share_fb");
            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setContentTitle("Secret Base")
                    .setContentDescription("Hello friends, check this out! I have \"liked\" some excellent contents in this fantastic app called Secret Base! Want discover more? Check here:")
                    .setContentUrl(Uri.parse(share_url))
                    .build();
            // A successful dialog result reaches `fbShareCallback`, which records the share and
            // lifts the share gate.
            fbShareDialog.show(content);
            fbShareDialog.registerCallback(fbCallbackManager, fbShareCallback);
            shareMenu.hide();
            Object object = items.get(position);
            if (object instanceof BaseItem) {
                BaseItem item = (BaseItem) object;
                item.shareCount += 1;
            }
            BaseManager.getInstance().shareFile2(shareResource.id, baseBean.getId(),
                    shareResource.ownerId, new XbaseSubscriber<OkJson<String>>());
        }

        @Override
        public void onWhatsAppAction() {
            SdkWrapper.onEvent("base_content_share_wp");
            String shareContent = "Hello friends, check this out! I have \"liked\" some excellent contents in this fantastic app called Secret Base! Want discover more? Check here:\n"
                    + share_url;
            ((LockManager) ManagerFactory.get("mgr_lock")).skipNextLockScreen();
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            // The package restriction keeps the share intent to that single app, and the chooser
            // wraps it.
            sharingIntent.setPackage("com.whatsapp");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
            startActivity(Intent.createChooser(sharingIntent, "Share with"));
            shareMenu.hide();
            Object object = items.get(position);
            if (object instanceof BaseItem) {
                BaseItem item = (BaseItem) object;
                item.shareCount += 1;
            }
            BaseManager.getInstance().shareFile2(shareResource.id, baseBean.getId(),
                    shareResource.ownerId, new XbaseSubscriber<OkJson<String>>());
        }

        @Override
        public void onCancelAction() {
            String shareContent = "Hello friends, check this out! I have \"liked\" some excellent contents in this fantastic app called Secret Base! Want discover more? Check here:\n"
                    + share_url;
            AppCommonUtils.shareText(getActivity(), shareContent, 10002);
            SdkWrapper.onEvent("base_content_share_more");
        }
    }

    /**
     * A non-null success result records the share in `ShareBaseDao` and sets `hasShared`, which
     * ends the share gate in `onContentClick`. Cancel logs a failure event, and errors are
     * ignored.
     */
    private FacebookCallback<com.facebook.share.Sharer.Result> fbShareCallback = new FacebookCallback() {
        @Override
        public void onSuccess(Object o) {
            com.facebook.share.Sharer.Result bean = (com.facebook.share.Sharer.Result) o;
            SdkWrapper.onEvent("base_content_share_fb_suc");
            if (bean != null) {
                ShareBaseDao.Instance.insertShareBase(baseBean.getId(), AccountClient
                        .getInstance().getUserId());
                setHasShare(true);
            }
        }

        @Override
        public void onCancel() {
            SdkWrapper.onEvent("base_content_share_fb_fail");
        }

        @Override
        public void onError(com.facebook.FacebookException error) {
        }
    };

    /**
     * `shareable` serves as an in-flight flag: a tap sets it and the reply clears it, so taps
     * during a request are ignored. The count text and icon change at once, but `likeCount` only
     * changes when the server agrees. For example, 5 not liked shows 6 with the green icon, and
     * after success `likeCount` becomes 6.
     */
    @Override
    public void onLikeClick(View view, BaseItem bean) {
        SdkWrapper.onEvent("base_content_like");
        if (!bean.shareable) {
            // Only a new like counts toward the invite dialog; unlike taps do not.
            if (!bean.liked) {
                recordVersionCode();
                maybeShowInviteDialog();
            }
            if (bean.downloadable) {
                if (likeToast == null)
                    likeToast = Toast.makeText(getActivity(), R.string.downloadable_file_prompt,
                        Toast.LENGTH_SHORT);
                likeToast.show();
            } else {
                if (NetworkUtil.isNetworkConnected()) {
                    if ((AccountClient.getInstance().isLoggedIn())) {
                        if (bean.liked) {
                            long nowLikes = bean.likeCount - 1;
                            ((TextView) view).setText(String.valueOf(NumberFormatUtils.formatCount
                                    (nowLikes)));
                            BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(R
                                    .drawable.icon_favorite);
                            bd.setBounds(0, 0, bd.getBitmap().getWidth(), bd.getBitmap()
                                    .getHeight());
                            ((TextView) view).setCompoundDrawables(bd, null, null, null);
                            bean.shareable = true;
                            sendLikeRequest(bean.id, -1, baseBean.getId(), bean.ownerId, items
                                    .indexOf(bean));
                            bean.liked = false;
                        } else {
                            long nowLikes = bean.likeCount + 1;
                            ((TextView) view).setText(String.valueOf(NumberFormatUtils.formatCount
                                    (nowLikes)));
                            BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(R
                                    .drawable.ic_favorite_green);
                            bd.setBounds(0, 0, bd.getBitmap().getWidth(), bd.getBitmap()
                                    .getHeight());
                            ((TextView) view).setCompoundDrawables(bd, null, null, null);
                            bean.shareable = true;
                            sendLikeRequest(bean.id, +1, baseBean.getId(), bean.ownerId, items
                                    .indexOf(bean));
                            bean.liked = true;
                        }
                    } else {
                        gotoLogin();
                        view.setSelected(false);
                    }
                } else {
                    ToastUtils.showToast(R.string.network_not_available);
                    view.setSelected(false);
                }
            }
        }
    }

    Toast likeToast = null;

    /**
     * Applies the server's answer to the row at `position`. Success updates `likeCount`, `liked`
     * and the flags. A refusal or an error puts `liked` back to its value before the tap: true for
     * -1, false for +1. A first accepted like on someone else's item also sends a like message to
     * its owner.
     */
    private void sendLikeRequest(String fileID, final int delta, String baseID, String
            accountiId, final int position) {
        BaseManager.getInstance().likeFile2(fileID, delta, baseID, accountiId, new
                XbaseSubscriber() {
            @Override
            public void onNext(Object o) {
                OkJson json = (OkJson) o;
                super.onNext(json);
                if (json.ok) {
                    switch (delta) {
                        case -1:
                            Object object = items.get(position);
                            if (object instanceof BaseItem) {
                                BaseItem resource = (BaseItem) object;
                                resource.likeCount -= 1;
                                resource.liked = false;
                                resource.shareable = false;
                                resource.downloadable = false;
                            }
                            break;
                        case 1:
                            object = items.get(position);
                            if (object instanceof BaseItem) {
                                BaseItem resource = (BaseItem) object;
                                resource.likeCount += 1;
                                resource.liked = true;
                                resource.shareable = false;
                                resource.downloadable = false;
                                // `favorited` is set before sending, so each item triggers at most
                                // one like message. `LikeMessageSubscriber` clears it again if
                                // sending fails.
                                if (!resource.favorited && !resource.ownerId.equals
                                        (AccountClient.getInstance().getAccount().getUserId())) {
                                    resource.favorited = true;
                                    SendMessageParam param = new SendMessageParam();
                                    param.mUid = resource.ownerId;
                                    param.mTs = new Date().getTime();
                                    param.mMessageType = 1;
                                    MessageContent content = new MessageContent();
                                    content.mUid = AccountClient.getInstance().getUserId();
                                    content.mName = AccountClient.getInstance().getNickName2();
                                    content.mAvatar = AccountClient.getInstance().getAvatar2();
                                    content.mBaseId = baseBean.getId();
                                    content.mThumb = resource.thumb;
                                    content.mBaseName = baseBean.getShareBaseName();
                                    content.isOwner = baseBean.getAuthRole() == 2;
                                    // The asset type is 0 for video, 1 for photo and 3 for any
                                    // other type, as in the report message.
                                    int assetType = 0;
                                    if (resource.type == BaseItem.ItemType.VIDEO){
                                        assetType = 0;
                                    }else if (resource.type == BaseItem.ItemType.PHOTO){
                                        assetType = 1;
                                    }else {
                                        assetType = 3;
                                    }
                                    content.mAssetType = assetType;
                                    content.mFileId = resource.id;
                                    param.mContent = content;
                                    MessageApi.sendMessage2(param, new LikeMessageSubscriber(resource));
                                }
                            }
                            break;
                    }
                } else {
                    switch (delta) {
                        case -1:
                            Object object = items.get(position);
                            if (object instanceof BaseItem) {
                                BaseItem videoDetailBean = (BaseItem) object;
                                videoDetailBean.liked = true;
                                videoDetailBean.shareable = false;
                            }
                            break;
                        case 1:
                            SdkWrapper.onEvent("base_content_like_fail");
                            object = items.get(position);
                            if (object instanceof BaseItem) {
                                BaseItem resource = (BaseItem) object;
                                resource.liked = false;
                                resource.shareable = false;
                            }
                            break;
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                Object object = items.get(position);
                if (object instanceof BaseItem) {
                    BaseItem resource = (BaseItem) object;
                    resource.liked = delta < 0;
                    resource.shareable = false;
                }
            }
        });
    }


    /**
     * The first call stores the current version code. After a version change, the like and invite
     * counters reset to 0 and the new code is stored. For example, a change from 12 to 13 lets the
     * invite dialog appear up to three more times.
     */
    private void recordVersionCode() {
        int currentVersionCode = AppCommonUtils.getVersionCode(getActivity());
        if (SettingsStore.getInstance().getInviteVersionCode() == 0) {
            SettingsStore.getInstance().setInviteVersionCode(currentVersionCode);
        }
        if (currentVersionCode != SettingsStore.getInstance().getInviteVersionCode()) {
            SettingsStore.getInstance().setLikeCount(0);
            SettingsStore.getInstance().setInviteCount(0);
            SettingsStore.getInstance().setInviteVersionCode(currentVersionCode);
        }
    }

    /**
     * Skipped once the user has chosen rate or feedback. While fewer than 3 invites have been
     * shown, each call raises the like counter and shows the dialog when it reaches 1, 10 or 20.
     * For example, a counter of 9 becomes 10, the dialog shows, and the invite count goes from 1
     * to 2.
     */
    private void maybeShowInviteDialog() {
        if (SettingsStore.getInstance().getIgnoreInvite()) {
            return;
        }
        int inviteCount = SettingsStore.getInstance().getInviteCount();
        AppLog.verbose(logTag, "inviteCount == " + inviteCount);
        if (inviteCount < 3) {
            int likeCount = SettingsStore.getInstance().getLikeCount();
            likeCount += 1;
            AppLog.verbose(logTag, "likeCount == " + likeCount);
            SettingsStore.getInstance().setLikeCount(likeCount);
            if (likeCount == 1 || likeCount == 10 || likeCount == 20) {
                if (inviteDialog == null) {
                    inviteDialog = new MessageDialog(getActivity());
                }
                inviteDialog.setBody(getResources().getString(R.string.invite_body));
                inviteDialog.setHeading(getResources().getString(R.string.invite_heading));
                inviteDialog.setButtons(feedbackListener, rateListener);
                inviteDialog.show();
                SettingsStore.getInstance().setInviteCount(++inviteCount);
            }
        }
    }

    /**
     * Uses request code 10001, so a successful login reloads the list in `onActivityResult`.
     */
    private void gotoLogin() {
        startActivityForResult(new Intent(getActivity(), LoginSignupGuidActivity.class),
                10001);
        getActivity().overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
    }

    /**
     * Opens the app's store page through the market URI. It falls back to the web store page when
     * no app handles that scheme, and then sets the ignore flag so the invite dialog no longer
     * appears.
     */
    private View.OnClickListener rateListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (inviteDialog != null && inviteDialog.isShowing()) {
                inviteDialog.dismiss();
            }
            ((LockManager) ManagerFactory.get("mgr_lock")).skipNextLockScreen();
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                        + getActivity().getPackageName())));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                        "https://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
            }
            SettingsStore.getInstance().setIgnoreInvite(true);
        }
    };

    /**
     * Replaces the invite dialog with a feedback dialog whose icon opens the Facebook page, and
     * sets the ignore flag so the invite dialog no longer appears.
     */
    private View.OnClickListener feedbackListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (inviteDialog != null && inviteDialog.isShowing()) {
                inviteDialog.dismiss();
            }
            if (feedbackDialog == null) {
                feedbackDialog = new LoadingDialog(getActivity());
            }
            feedbackDialog.showIcon();
            feedbackDialog.setMessageText(getString(R.string.feedback_dialog_title));
            feedbackDialog.setExtraText(getString(R.string.feedback_dialog_hint));
            feedbackDialog.setOnIconClickListener(facebookListener);
            feedbackDialog.show();
            SettingsStore.getInstance().setIgnoreInvite(true);
        }
    };

    private View.OnClickListener facebookListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((LockManager) ManagerFactory.get("mgr_lock")).skipNextLockScreen();
            final String FB_PAGE_URL = "https://fanpage.example/?fref=ts";
            final String FB_PAGE_ID = "YOUR_PAGE_ID";
            Intent intent;
            // With the Facebook app installed, the page opens through that app's URI handler
            // component; otherwise the page URL opens in a browser. A failure to start either one
            // is swallowed, and the feedback dialog is then dismissed.
            if (AppCommonUtils.isPackageInstalled(getActivity(), "com.facebook.katana")) {
                // open the Facebook app using page Id
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("fb://page/" + FB_PAGE_ID + "/?fref=ts"));
                intent.setComponent(new ComponentName("com.facebook.katana",
                        "com.facebook.katana.IntentUriHandler"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(intent);
                } catch (Exception e) {

                }
            } else {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(FB_PAGE_URL));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(intent);
                } catch (Exception e) {

                }
            }
            AppLog.verbose(logTag, "facebook, url: " + intent.toURI());
            if (null != feedbackDialog && feedbackDialog.isShowing()) {
                feedbackDialog.dismiss();
            }
        }
    };

    private BaseNativeAd2 adManager;
    private Ad2 loadedAd;

    /**
     * Destroys the ads the adapter placed in the list when the fragment detaches.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (null != adapter) {
            adapter.destroyAds();
        }
    }

    /**
     * Watches one download and updates the fragment through a weak reference, so a running
     * download does not keep a closed fragment alive. On completion it registers the file under
     * the chosen category. On error it offers a retry with the same item and category, and
     * progress drives the progress dialog.
     */
    private static final class DownloadCallback implements DownloadTask.DownloadListener {
        private WeakReference<BaseItemListFragment> fragmentRef;
        private String classifyName;
        private BaseItem item;

        public DownloadCallback(BaseItemListFragment fragment, String classifyName, BaseItem item) {
            fragmentRef = new WeakReference<BaseItemListFragment>(fragment);
            this.classifyName = classifyName;
            this.item = item;
        }

        @Override
        public void onStateChanged(DownloadTask task) {
            final BaseItemListFragment baseItemListFragment = fragmentRef.get();
            if (task.getState() == DownloadTask.DownloadState.COMPLETED) {
                if (baseItemListFragment != null) {
                    // For `PHOTO` items the file is looked up in the cache folder by hash. If it
                    // is missing, the Download folder copy named hash plus suffix is used. A cache
                    // file is moved into the Download folder, creating the folder when needed.
                    if (item.type == BaseItem.ItemType.PHOTO) {
                        String tempPath = MediaFileUtils.getExternalStoragePath() +
                                "/.XBaseGallery/cache/";
                        baseItemListFragment.downloadFileName = item.hash + ".mp4.xtmv";
                        File file = new File(tempPath + item.hash);
                        if (!file.exists()) {
                            tempPath = MediaFileUtils.getExternalStoragePath() +
                                    "/.XBaseGallery/Download/";
                            file = new File(tempPath + baseItemListFragment.downloadFileName);
                        }
                        if (file.getAbsolutePath().indexOf("/.XBaseGallery/Download/") <= 0) {
                            String path = MediaFileUtils.getExternalStoragePath() +
                                    "/.XBaseGallery/Download/" + baseItemListFragment.downloadFileName;
                            String createPath = MediaFileUtils.getExternalStoragePath() +
                                    "/.XBaseGallery/Download/";
                            File createFile = new File(createPath);
                            if (!createFile.exists()) {
                                createFile.mkdirs();
                            }
                            File newFile = new File(path);
                            boolean success = file.renameTo(newFile);
                            AppLog.verbose(baseItemListFragment.logTag, "renameTo success :" +
                                    success);
                            // A failed rename leaves an empty path, and that empty path is what
                            // gets registered below.
                            path = success ? newFile.getAbsolutePath() : "";
                            file = new File(path);
                        }
                        AppLog.verbose(baseItemListFragment.logTag, "classifyName : " +
                                classifyName);
                        MediaFileUtils.insertMediaEntry(file.getPath(), classifyName,
                                baseItemListFragment.getActivity(), null);
                        ((HiddenAssetManager) ManagerFactory.get("mgr_local_privacy"))
                                .notifyHiddenAssetsChange();
                    } else {
                        File file = new File(task.getFilePath());
                        AppLog.verbose(baseItemListFragment.logTag, "classifyName : " +
                                classifyName);
                        MediaFileUtils.insertMediaEntry(file.getPath(), classifyName,
                                baseItemListFragment.getActivity(), null);
                        ((HiddenAssetManager) ManagerFactory.get("mgr_local_privacy"))
                                .notifyHiddenAssetsChange();
                    }
                    // The ad is scheduled only when the progress dialog was showing, so a download
                    // hidden behind the invite dialog ends without it.
                    if (baseItemListFragment.downloadProgressDialog != null && baseItemListFragment
                            .downloadProgressDialog.isShowing()) {
                        baseItemListFragment.downloadProgressDialog.dismiss();
                        baseItemListFragment.showAdDelayed();
                    }
                }
            } else if (task.getState() == DownloadTask.DownloadState.ERROR) {
                SdkWrapper.onEvent("base_content_save_fail");
                if (baseItemListFragment != null && baseItemListFragment.getActivity() != null) {
                    if (baseItemListFragment.downloadProgressDialog != null &&
                            baseItemListFragment.downloadProgressDialog.isShowing()) {
                        baseItemListFragment.downloadProgressDialog.dismiss();
                    }
                    MessageDialog2 messageDialog = new MessageDialog2(baseItemListFragment
                            .getActivity());
                    messageDialog.setTitleText(baseItemListFragment.getString(R.string
                            .download_error_dialog_title));
                    messageDialog.setSecondaryText(baseItemListFragment.getString(R.string
                            .btn_retry));
                    messageDialog.setPrimaryText(baseItemListFragment.getString(R.string
                            .download_error_dialog_later));
                    messageDialog.setCanceledOnTouchOutside(false);
                    messageDialog.setBackPressEnabled(true);
                    messageDialog.setOnButtonListener(new MessageDialog2.OnButtonListener() {
                        @Override
                        public void onButtonClick(int buttonType) {
                            if (buttonType == 1) {
                                if (NetworkUtil.isNetworkConnected()) {
                                    BaseManager.getInstance().downloadItem(baseItemListFragment
                                                    .getActivity(), item,
                                            new DownloadCallback(baseItemListFragment, classifyName,
                                                    item), true, 0);
                                    if (baseItemListFragment.downloadProgressDialog != null &&
                                            !baseItemListFragment.downloadProgressDialog
                                                    .isShowing()) {
                                        baseItemListFragment.downloadProgressDialog.show();
                                        baseItemListFragment.downloadProgressDialog.setProgress
                                                (0);
                                    }
                                } else {
                                    if (baseItemListFragment.toast == null) {
                                        baseItemListFragment.toast = Toast.makeText
                                                (baseItemListFragment.getActivity(), R.string
                                                        .network_not_available, Toast
                                                        .LENGTH_SHORT);
                                    }
                                    baseItemListFragment.toast.show();
                                }
                            }
                        }
                    });
                    messageDialog.show();
                }
            }
        }

        /**
         * Posts to the main thread and fetches the fragment again there, since it may be gone by
         * then. Updates are skipped after a cancel or while the invite dialog shows. The first
         * update only shows the dialog; later ones set `br * 100 / bt` (350 and 1400 give 25), and
         * a `bt` of 0 is skipped to avoid dividing by zero.
         */
        @Override
        public void onProgress(final long br, final long bt) {
            TaskExecutor.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    BaseItemListFragment baseItemListFragment = fragmentRef.get();
                    if (baseItemListFragment != null && baseItemListFragment.getActivity() != null
                            && !baseItemListFragment.downloadCancelled
                            && (baseItemListFragment.inviteDialog == null || !baseItemListFragment
                            .inviteDialog.isShowing())) {
                        if (baseItemListFragment.downloadProgressDialog == null) {
                            baseItemListFragment.downloadProgressDialog = new ProgressDialog
                                    (baseItemListFragment.getActivity());
                            baseItemListFragment.downloadProgressDialog.setMessageText
                                    (baseItemListFragment.getString(R.string.downloading));
                            baseItemListFragment.downloadProgressDialog
                                    .setCanceledOnTouchOutside(false);
                            baseItemListFragment.downloadProgressDialog.blockBackKey(true);
                            baseItemListFragment.downloadProgressDialog.setListener(new
                                    ProgressDialog.ProgressListener() {
                                @Override
                                public void onChoice(int which) {
                                    if (which == 1) {
                                        BaseItemListFragment baseItemListFragment1 = fragmentRef
                                                .get();
                                        if (baseItemListFragment1 != null) {
                                            baseItemListFragment1.downloadCancelled = true;
                                            TaskExecutor.execute(new Runnable() {
                                                @Override
                                                public void run() {
                                                    BaseManager.getInstance().cancelDownload();
                                                }
                                            });
                                        }
                                    }
                                }
                            });
                        }
                        if (!baseItemListFragment.downloadProgressDialog.isShowing()) {
                            baseItemListFragment.downloadProgressDialog.show();
                        } else if (bt > 0) {
                            int progress = (int) (br * 100 / bt);
                            baseItemListFragment.downloadProgressDialog.setProgress(progress);
                        }
                    }
                }
            });
        }
    }

}
