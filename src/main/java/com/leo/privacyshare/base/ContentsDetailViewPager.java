/*
 * Shows the items of one shared base in a swipeable pager, with bars for the author, time,
 * description and like, save and share counts, plus menus to report, message, remove and share. In
 * the default mode, onCreate copies BaseManager's detail items into contents and the index-aligned
 * imageUrls. bindViews and refreshItemInfo then build the UI, and reaching the last page pulls
 * more through loadMoreCallback. Other modes fetch one file with MessageApi.getFile2 and bind
 * views when it arrives. Every removal drops one index from contents, imageUrls and BaseManager
 * together, and PHOTO items download through BaseManager.downloadItem, with ItemDownloadListener
 * updating their page.
 */
package com.leo.privacyshare.base;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import rx.Subscription;

import com.facebook.share.model.ShareLinkContent;
import com.leo.privacyshare.R;
import com.leo.imageloader.ImageOptions;
import com.leo.imageloader.ImageLoader;
import com.leo.imageloader.listener.FadeInDisplayer;
import com.leo.imageloader.listener.FailReason;
import com.leo.imageloader.listener.ImageLoadingListener;
import com.leo.rx.RxBus;
import com.leo.rx.model.TextHolder;
import com.leo.network.OkJson;
import com.leo.network.XbaseSubscriber;
import com.leo.network.model.BaseMemberBean;
import com.leo.network.model.MessageContent;
import com.leo.network.param.SendMessageParam;
import com.leo.privacyshare.SettingsStore;
import com.leo.privacyshare.TaskExecutor;
import com.leo.privacyshare.account.LoginSignupGuidActivity;
import com.leo.privacyshare.account.protocol.AccountClient;
import com.leo.privacyshare.basedetail.BaseItem;
import com.leo.privacyshare.chat.MessageActivity;
import com.leo.privacyshare.chat.message.MessageApi;
import com.leo.privacyshare.manager.LockManager;
import com.leo.privacyshare.manager.ManagerFactory;
import com.leo.privacyshare.sdk.SdkWrapper;
import com.leo.privacyshare.ui.activity.BaseActivity;
import com.leo.privacyshare.utils.AppCommonUtils;
import com.leo.privacyshare.utils.AppLog;
import com.leo.privacyshare.utils.DownloadTask;
import com.leo.privacyshare.utils.GifUtils;
import com.leo.privacyshare.utils.MediaFileUtils;
import com.leo.privacyshare.utils.NetworkUtil;
import com.leo.privacyshare.utils.NumberFormatUtils;
import com.leo.privacyshare.utils.TimeUtils;
import com.leo.privacyshare.utils.ToastUtils;
import com.leo.privacyshare.utils.FileSizeFormatter;
import com.leo.privacyshare.videoplayer.VideoPlayer;
import com.leo.privacyshare.widget.LeoViewPager;
import com.leo.privacyshare.widget.RoundProgressBar;
import com.leo.privacyshare.widget.SharePopup;
import com.leo.privacyshare.widget.SharePopup2;
import com.leo.privacyshare.widget.dialog.ListDialog;
import com.leo.privacyshare.widget.dialog.LoadingDialog;
import com.leo.privacyshare.widget.dialog.MessageDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import pl.droidsonroids.gif.GifImageView;

import uk.co.senab.photoview.PhotoView;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * The activity is its own click listener: bindViews registers it for the back button, more button,
 * share layout, like layout, save layout, avatar and author name, and onClick dispatches on the
 * view id.
 */
public class ContentsDetailViewPager extends BaseActivity implements View.OnClickListener{
    final String TAG = ContentsDetailViewPager.class.getSimpleName();
    RelativeLayout bottomBar;
    TextView moreButton, backButton;
    ImageView likeIcon, likeAnimIcon;
    private RelativeLayout titleBar, descriptionLayout, addToClassLayout, shareLayout, likeLayout;
    private TextView timeText, authorNameText, addCountText, shareCountText;
    TextView likeCountText, descriptionShort, descriptionFull;
    private ImageView authorAvatar;
    LeoViewPager viewPager;
    ImagePagerAdapter pagerAdapter;
    /**
     * Holds one display URL per entry of contents at the same index: the thumb for PHOTO items,
     * the file URL otherwise. Its size is the pager's page count, so it must always change
     * together with contents.
     */
    ArrayList<String> imageUrls = new ArrayList<>();
    /**
     * Items shown in the pager, where index i is page i. setContents rebuilds it, and the removal
     * blocks in the menu listeners shrink it.
     */
    List<BaseItem> contents = new ArrayList<>();
    Animation translateAnim, fadeAnim;
    AnimationSet likeAnimSet;
    /**
     * Each getCachedFile call overwrites this with the Download-folder file name of the item
     * passed.
     */
    private String videoFileName = "";
    /**
     * Last result of BaseManager.downloadItem as called from downloadCurrentItem.
     */
    private boolean isDownloading = false;
    /**
     * Decoded GIF drawables for DOCUMENT pages, keyed by image URI. Soft references let the
     * garbage collector drop them under memory pressure, and onDestroy recycles whichever are
     * still reachable.
     */
    private HashMap<String, SoftReference<pl.droidsonroids.gif.GifDrawable>> gifCache = new HashMap<>();
    private View currentView;
    private pl.droidsonroids.gif.GifDrawable currentGif;
    private boolean isPrivate = false;
    private Subscription eventSubscription;
    private String baseName = "";
    String baseId = "";
    /**
     * URL of the next batch of items; an empty value stops loadMoreIfNeeded from requesting more.
     */
    private String nextUrl = "";
    /**
     * isLoadingMore blocks a second load while one is pending. onCreate sets it when BaseManager
     * is already loading, and loadMoreCallback clears it except after an HTTP 410.
     */
    private boolean isOwner = false, isLoadingMore = false;
    private View anchorView;
    private SharePopup optionsMenu;
    private SharePopup2 shareMenu;
    private List<String> menuItems = new ArrayList<>();
    private ListDialog reportDialog, moreReportDialog;
    private LoadingDialog confirmDialog;
    /**
     * File URLs of PHOTO items whose download is in progress. The save click refuses an item
     * listed here. Entries leave when a task completes or fails, and the whole list is emptied
     * when cancelDownloads stops a task.
     */
    private List<String> downloadingIds = new ArrayList<>();
    private AnimationDrawable likeAnimDrawable;
    private ScaleAnimation scaleAnim;
    /**
     * Page holders by position, stored for PHOTO pages in instantiateItem so download listeners
     * can reach the page's progress ring and play button. An entry is replaced when its position
     * is instantiated again.
     */
    private HashMap<Integer, ViewHolder> viewHolders = new HashMap<>();
    private ViewHolder currentHolder;
    /**
     * Read from the "from" extra. fromDefault means the pager browses BaseManager's list. Any
     * other value shows one file fetched by id, and onClick treats the value 1 specially when
     * saving.
     */
    private int fromType = 0;

    private final int fromDefault = 0;
    /**
     * Set when an item is removed or its image turns out to be missing; setResultCode then answers
     * 3002.
     */
    boolean contentDeleted = false;
    /**
     * Set when more items are appended; setResultCode answers 3003 for it unless contentDeleted is
     * also set.
     */
    private boolean contentsChanged = false;
    private View.OnClickListener reportMenuListener, messageMenuListener, reportClickListener, moreMenuListener;
    private ViewPager.OnPageChangeListener pageChangeListener;
    BaseManager.BaseDetailCallback loadMoreCallback;
    private BaseManager.BaseOperationCallback dismissListener;
    private uk.co.senab.photoview.PhotoViewAttacher.OnPhotoTapListener photoTapListener;
    private View.OnClickListener headClickListener, toggleBarListener;
    private Intent launchIntent;
    private Animation enterAnim;

    private com.facebook.share.widget.ShareDialog shareDialog;
    private com.facebook.CallbackManager facebookCallbackManager;
    /**
     * Read by the page-change listener so that a swipe brings hidden bars back.
     */
    private boolean barsHidden = false;
    private Handler uiHandler = new Handler();
    Runnable hideBarsRunnable;
    private MessageDialog rateDialog;
    private View.OnClickListener rateListener, feedbackListener, followFacebookListener;
    /**
     * Index of the shown item in contents, imageUrls and the pager. onPageSelected updates it, and
     * removals adjust it so it stays in range while the list is non-empty.
     */
    int currentPosition = 0;
    /**
     * Used only in single-file mode: set once getFile2 has answered and the views are bound, so
     * onResume does not read an empty contents list.
     */
    boolean initialLoadDone = false;

    /**
     * Every listener is built here, before onCreate runs. None of them touches a view while being
     * constructed; each reads views only when invoked, which happens after bindViews has found
     * them.
     */
    public ContentsDetailViewPager() {
        // Opens a chat with the owner of the current item. The base id and share name come from
        // the first entry of BaseManager's detail bases, so that list must be non-empty. The
        // current item's id goes along as the file id, with the report flag off.
        messageMenuListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyBaseBean bean = (MyBaseBean) BaseManager.getInstance().getDetailBases().get(0);
                Intent intent = new Intent(ContentsDetailViewPager.this, MessageActivity.class);
                intent.putExtra("extra_uid", contents.get(currentPosition).ownerId);
                intent.putExtra("extra_nickname", contents.get(currentPosition).name);
                intent.putExtra("extra_avatar", contents.get(currentPosition).avatar);
                intent.putExtra("extra_base_id", bean.getId());
                intent.putExtra("extra_base_name", bean.getShareBaseName());
                intent.putExtra("extra_from", 3);
                intent.putExtra("extra_is_report", false);
                intent.putExtra("extra_is_file_id", contents.get(currentPosition).id);
                startActivity(intent);
                com.leo.privacyshare.sdk.SdkWrapper.onEvent("content_message");
            }
        };

        // Asks the server to remove the current item, passing -1 as the second argument. A success
        // or a "404" reason both drop the item locally, because either way the server no longer
        // serves it. A "401" or any other failure only shows a toast.
        reportClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != contents && contents.size() >= currentPosition) {
                    BaseManager.getInstance().deleteFileResource(contents.get(currentPosition).id, -1, baseId, contents.get(currentPosition).ownerId, new XbaseSubscriber<OkJson<String>>() {
                        @Override
                        public void onNext(OkJson response) {
                            super.onNext(response);
                            if (response.ok) {
                                // The list and view changes are posted through
                                // TaskExecutor.runOnMainThread rather than made inside the
                                // subscriber callback, because they touch the adapter and the
                                // views.
                                TaskExecutor.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Removal keeps three lists in step: contents, imageUrls
                                        // and BaseManager's detail items all lose the same index.
                                        // Example: with three items and currentPosition 2, two
                                        // remain; currentPosition equals the new size, so it drops
                                        // to 1 and the pager shows the new last page. With
                                        // currentPosition 0, the next item slides into index 0. An
                                        // empty list ends the activity, and contentDeleted makes
                                        // the result 3002.
                                        contents.remove(currentPosition);
                                        imageUrls.remove(currentPosition);
                                        BaseManager.getInstance().removeDetailItem(currentPosition);
                                        contentDeleted = true;
                                        if (contents.size() == 0) {
                                            finishAndReturn();
                                        } else {
                                            if (currentPosition == imageUrls.size()) {
                                                currentPosition = currentPosition - 1;
                                            }
                                            // notifyDataSetChanged recreates every page because
                                            // getItemPosition answers POSITION_NONE. This matters
                                            // because the remaining pages have shifted index.
                                            pagerAdapter.notifyDataSetChanged();
                                            viewPager.setCurrentItem(currentPosition);
                                            // Refreshes the bars and menu for whichever item now
                                            // sits at currentPosition.
                                            refreshItemInfo();
                                        }
                                    }
                                });
                            } else {
                                // The reason is compared as a string. "404" means the server no
                                // longer has the item, so it is removed locally just as on
                                // success.
                                if ("401".equals(response.reason)) {
                                    ToastUtils.showToast(2131099734);
                                } else if ("404".equals(response.reason)) {
                                    TaskExecutor.runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Same three-list removal and index adjustment as on
                                            // success.
                                            contents.remove(currentPosition);
                                            imageUrls.remove(currentPosition);
                                            BaseManager.getInstance().removeDetailItem(currentPosition);
                                            contentDeleted = true;
                                            if (contents.size() == 0) {
                                                finishAndReturn();
                                            } else {
                                                if (currentPosition == imageUrls.size()) {
                                                    currentPosition = currentPosition - 1;
                                                }
                                                pagerAdapter.notifyDataSetChanged();
                                                viewPager.setCurrentItem(currentPosition);
                                                refreshItemInfo();
                                            }
                                        }
                                    });
                                } else {
                                    // Any other failure leaves the item in place and only shows a
                                    // toast.
                                    ToastUtils.showToast(2131099822);
                                }
                            }
                        }
                    });
                }
            }
        };
        // Offers three choices in a dialog built on first use and reused afterwards. Each choice
        // calls deleteFileResource for the current item and differs only in the second argument:
        // 7, 30 or 0. The answer is handled like in reportClickListener.
        moreMenuListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (moreReportDialog == null) {
                    final List<String> list = new ArrayList<>();
                    list.add(getString(2131100023));
                    list.add(getString(2131100044));
                    list.add(getString(2131099770));
                    moreReportDialog = new ListDialog(ContentsDetailViewPager.this, list);
                    moreReportDialog.setTitleText(getString(2131099769));
                    moreReportDialog.setOnItemListener(new ListDialog.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(int pos) {
                            AppLog.verbose(TAG, "report " + list.get(pos));
                            switch (pos) {
                                case 0:
                                    if (null != contents && contents.size() >= currentPosition) {
                                        // The first choice passes 7 as the second argument;
                                        // success and "404" remove the item, and "401" or other
                                        // reasons show a toast.
                                        BaseManager.getInstance().deleteFileResource(contents.get(currentPosition).id, 7, baseId, contents.get(currentPosition).ownerId, new XbaseSubscriber<OkJson<String>>() {
                                            @Override
                                            public void onNext(OkJson response) {
                                                super.onNext(response);
                                                if (response.ok) {
                                                    TaskExecutor.runOnMainThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // Same three-list removal and index adjustment as in
                                                            // reportClickListener.
                                                            contents.remove(currentPosition);
                                                            imageUrls.remove(currentPosition);
                                                            BaseManager.getInstance().removeDetailItem(currentPosition);
                                                            contentDeleted = true;
                                                            if (contents.size() == 0) {
                                                                finishAndReturn();
                                                            } else {
                                                                if (currentPosition == imageUrls.size()) {
                                                                    currentPosition = currentPosition - 1;
                                                                }
                                                                pagerAdapter.notifyDataSetChanged();
                                                                viewPager.setCurrentItem(currentPosition);
                                                                refreshItemInfo();
                                                            }
                                                        }
                                                    });
                                                } else {
                                                    if ("401".equals(response.reason)) {
                                                        ToastUtils.showToast(2131099734);
                                                    } else if ("404".equals(response.reason)) {
                                                        TaskExecutor.runOnMainThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                contents.remove(currentPosition);
                                                                imageUrls.remove(currentPosition);
                                                                BaseManager.getInstance().removeDetailItem(currentPosition);
                                                                contentDeleted = true;
                                                                if (contents.size() == 0) {
                                                                    finishAndReturn();
                                                                } else {
                                                                    if (currentPosition == imageUrls.size()) {
                                                                        currentPosition = currentPosition - 1;
                                                                    }
                                                                    pagerAdapter.notifyDataSetChanged();
                                                                    viewPager.setCurrentItem(currentPosition);
                                                                    refreshItemInfo();
                                                                }
                                                            }
                                                        });

                                                    } else {
                                                        ToastUtils.showToast(2131099822);
                                                    }
                                                }
                                            }
                                        });
                                    }
                                    break;
                                case 1:
                                    if (null != contents && contents.size() >= currentPosition) {
                                        // The second choice passes 30 and handles the answer the
                                        // same way.
                                        BaseManager.getInstance().deleteFileResource(contents.get(currentPosition).id, 30, baseId, contents.get(currentPosition).ownerId, new XbaseSubscriber<OkJson<String>>() {
                                            @Override
                                            public void onNext(OkJson response) {
                                                super.onNext(response);
                                                if (response.ok) {
                                                    TaskExecutor.runOnMainThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // Same removal; the "404" branch below repeats it
                                                            // for items the server no longer has.
                                                            contents.remove(currentPosition);
                                                            imageUrls.remove(currentPosition);
                                                            BaseManager.getInstance().removeDetailItem(currentPosition);
                                                            contentDeleted = true;
                                                            if (contents.size() == 0) {
                                                                finishAndReturn();
                                                            } else {
                                                                if (currentPosition == imageUrls.size()) {
                                                                    currentPosition = currentPosition - 1;
                                                                }
                                                                pagerAdapter.notifyDataSetChanged();
                                                                viewPager.setCurrentItem(currentPosition);
                                                                refreshItemInfo();
                                                            }
                                                        }
                                                    });
                                                } else {
                                                    if ("401".equals(response.reason)) {
                                                        ToastUtils.showToast(2131099734);
                                                    } else if ("404".equals(response.reason)) {
                                                        TaskExecutor.runOnMainThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                contents.remove(currentPosition);
                                                                imageUrls.remove(currentPosition);
                                                                BaseManager.getInstance().removeDetailItem(currentPosition);
                                                                contentDeleted = true;
                                                                if (contents.size() == 0) {
                                                                    finishAndReturn();
                                                                } else {
                                                                    if (currentPosition == imageUrls.size()) {
                                                                        currentPosition = currentPosition - 1;
                                                                    }
                                                                    pagerAdapter.notifyDataSetChanged();
                                                                    viewPager.setCurrentItem(currentPosition);
                                                                    refreshItemInfo();
                                                                }
                                                            }
                                                        });

                                                    } else {
                                                        ToastUtils.showToast(2131099822);
                                                    }
                                                }
                                            }
                                        });
                                    }
                                    break;
                                case 2:
                                    if (null != contents && contents.size() >= currentPosition) {
                                        // The third choice passes 0 and handles the answer the
                                        // same way.
                                        BaseManager.getInstance().deleteFileResource(contents.get(currentPosition).id, 0, baseId, contents.get(currentPosition).ownerId, new XbaseSubscriber<OkJson<String>>() {
                                            @Override
                                            public void onNext(OkJson response) {
                                                super.onNext(response);
                                                if (response.ok) {
                                                    TaskExecutor.runOnMainThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            contents.remove(currentPosition);
                                                            imageUrls.remove(currentPosition);
                                                            BaseManager.getInstance().removeDetailItem(currentPosition);
                                                            contentDeleted = true;
                                                            if (contents.size() == 0) {
                                                                finishAndReturn();
                                                            } else {
                                                                if (currentPosition == imageUrls.size()) {
                                                                    currentPosition = currentPosition - 1;
                                                                }
                                                                pagerAdapter.notifyDataSetChanged();
                                                                viewPager.setCurrentItem(currentPosition);
                                                                refreshItemInfo();
                                                            }
                                                        }
                                                    });
                                                } else {
                                                    if ("401".equals(response.reason)) {
                                                        ToastUtils.showToast(2131099734);
                                                    } else if ("404".equals(response.reason)) {
                                                        TaskExecutor.runOnMainThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                contents.remove(currentPosition);
                                                                imageUrls.remove(currentPosition);
                                                                BaseManager.getInstance().removeDetailItem(currentPosition);
                                                                contentDeleted = true;
                                                                if (contents.size() == 0) {
                                                                    finishAndReturn();
                                                                } else {
                                                                    if (currentPosition == imageUrls.size()) {
                                                                        currentPosition = currentPosition - 1;
                                                                    }
                                                                    pagerAdapter.notifyDataSetChanged();
                                                                    viewPager.setCurrentItem(currentPosition);
                                                                    refreshItemInfo();
                                                                }
                                                            }
                                                        });

                                                    } else {
                                                        ToastUtils.showToast(2131099822);
                                                    }
                                                }
                                            }
                                        });
                                    }
                                    break;
                            }
                        }
                    });
                    moreReportDialog.show();
                }
                moreReportDialog.show();
                // The event is logged on every open, whether the dialog was just built or reused.
                SdkWrapper.onEvent("content_fribi");
            }
        };
        // Reporting needs a signed-in user; otherwise the login screen opens. The dialog with its
        // four reasons is built once and reused.
        reportMenuListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AccountClient.getInstance().isLoggedIn()) {
                    if (reportDialog == null) {
                        final List<String> list = new ArrayList<>();
                        list.add(getString(2131099989));
                        list.add(getString(2131099990));
                        list.add(getString(2131099991));
                        list.add(getString(2131099992));
                        reportDialog = new ListDialog(ContentsDetailViewPager.this, list);
                        reportDialog.setTitleText(getString(2131099988));
                        reportDialog.setOnItemListener(new ListDialog.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(int pos) {
                                AppLog.verbose(TAG, "report " + list.get(pos));
                                Toast.makeText(ContentsDetailViewPager.this, 2131099993, Toast.LENGTH_SHORT).show();
                                // Row index 0 to 3 maps to the letters A to D, which are sent as
                                // the report type; any other index would send an empty type.
                                String type = "";
                                switch (pos) {
                                    case 0:
                                        type = "A";
                                        break;
                                    case 1:
                                        type = "B";
                                        break;
                                    case 2:
                                        type = "C";
                                        break;
                                    case 3:
                                        type = "D";
                                        break;
                                    default:
                                        break;
                                }
                                // The report upload uses a bare subscriber, so the chat below
                                // opens without waiting for its result.
                                BaseManager.getInstance().uploadReport2(contents.get(currentPosition).id, baseId, type, contents.get(currentPosition).ownerId, new XbaseSubscriber<OkJson<String>>());
                                // Unlike messageMenuListener, the chat opened after a report is
                                // addressed to the base owner from the first detail base, not to
                                // the item owner, and carries the report flag set to true.
                                MyBaseBean bean = (MyBaseBean) BaseManager.getInstance().getDetailBases().get(0);
                                Intent intent = new Intent(ContentsDetailViewPager.this, MessageActivity.class);
                                intent.putExtra("extra_uid", bean.getOwnerId());
                                intent.putExtra("extra_nickname", contents.get(currentPosition).name);
                                intent.putExtra("extra_avatar", contents.get(currentPosition).avatar);
                                intent.putExtra("extra_base_id", bean.getId());
                                intent.putExtra("extra_base_name", bean.getShareBaseName());
                                intent.putExtra("extra_from", 3);
                                intent.putExtra("extra_is_report", true);
                                intent.putExtra("extra_is_file_id", contents.get(currentPosition).id);
                                startActivity(intent);
                            }
                        });
                    }
                    reportDialog.show();
                } else {
                    startLogin();
                }
            }

        };
        pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Called with the new position before currentPosition changes; loadMoreIfNeeded
                // reads only its argument and the adapter count.
                loadMoreIfNeeded(position);
                currentPosition = position;
                com.leo.privacyshare.sdk.SdkWrapper.onEvent("content_show");
                // A swipe while the bars are hidden clears barsHidden and brings the back button,
                // bottom bar and more button back with a 300 ms fade-in.
                if (barsHidden) {
                    barsHidden = false;
                    backButton.setVisibility(View.VISIBLE);
                    backButton.animate().alpha(1).setDuration(300).start();
                    if (barsHidden) {
                        bottomBar.setVisibility(View.GONE);
                        moreButton.setVisibility(View.GONE);
                    } else {
                        bottomBar.setVisibility(View.VISIBLE);
                        bottomBar.animate().alpha(1).setDuration(300).start();
                        moreButton.setVisibility(View.VISIBLE);
                        moreButton.animate().alpha(1).setDuration(300).start();
                    }
                }
                // cancelDownloads stops a pending download on the new page or either neighbour.
                // After a one-page swipe, that covers the page just left.
                cancelDownloads();
                refreshItemInfo();
                // For PHOTO items, the new page's download starts at once. When downloadItem
                // returns false, the play button is shown and the Wi-Fi prefetch of the first item
                // is tried. When it returns true, the file URL joins downloadingIds, so saving is
                // refused until the download ends.
                if (contents.get(currentPosition).type == BaseItem.ItemType.PHOTO) {
                    contents.get(currentPosition);
                    // viewHolders may have no entry for this position yet; ItemDownloadListener
                    // then looks it up again when an update arrives.
                    ViewHolder viewHolder = viewHolders.get(currentPosition);
                    boolean downloading = BaseManager.getInstance().downloadItem(ContentsDetailViewPager.this, contents.get(currentPosition), new ItemDownloadListener(viewHolder, currentPosition), false, currentPosition);
                    if (!downloading) {
                        if (null != viewHolder) {
                            viewHolder.playView.setVisibility(View.VISIBLE);
                            viewHolder.progressBar.setVisibility(View.INVISIBLE);
                            viewHolder.errorView.setVisibility(View.GONE);
                        }
                        downloadFirstIfWifi();
                    } else {
                        downloadingIds.add(contents.get(currentPosition).file);
                        if (null != viewHolder) {
                            viewHolder.progressBar.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    // Non-PHOTO items need no download of their own, but the first item may still
                    // be prefetched on Wi-Fi.
                    downloadFirstIfWifi();
                    contents.get(currentPosition);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
        loadMoreCallback = new BaseManager.BaseDetailCallback() {
            @Override
            public void onSuccess(MyBaseBean base, List<BaseItem> detailContents) {
                // Receives the next batch, either from the network or from items BaseManager
                // already held, which loadMoreIfNeeded passes in directly.
                AppLog.verbose(TAG, "load more loadSuccess");
                isLoadingMore = false;
                contentsChanged = true;
                // The next page URL comes from the batch's base; an empty value ends paging.
                nextUrl = base.getNextUrl();
                contents.addAll(detailContents);
                // setContents clears contents before copying its argument, so the merged list is
                // first copied into a fresh list. Passing contents itself would leave it empty.
                List<BaseItem> data = new ArrayList<>();
                data.addAll(contents);
                setContents(data);
                // All pages are rebuilt, and the shown index stays valid because items are only
                // appended.
                pagerAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError2(int httpCode) {
                // HTTP 410 shows a toast and posts the base id on RxBus; this activity's own
                // subscription from onCreate matches that id and finishes it. isLoadingMore stays
                // true in this case, so no further load is tried. Any other code clears the flag,
                // so reaching the last page again retries.
                if (httpCode == 410) {
                    ToastUtils.showToast(2131099778);
                    RxBus.getInstance().post(new TextHolder(baseId));
                } else {
                    isLoadingMore = false;
                }
            }
        };
        dismissListener = new BaseManager.BaseOperationCallback() {
            @Override
            public void onResult(boolean success) {
                // Removes the current item the same way the menu listeners do, whatever success
                // value arrives.
                TaskExecutor.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        contents.remove(currentPosition);
                        imageUrls.remove(currentPosition);
                        BaseManager.getInstance().removeDetailItem(currentPosition);
                        contentDeleted = true;
                        if (contents.size() == 0) {
                            finishAndReturn();
                        } else {
                            if (currentPosition == imageUrls.size()) {
                                currentPosition = currentPosition - 1;
                            }
                            pagerAdapter.notifyDataSetChanged();
                            viewPager.setCurrentItem(currentPosition);
                            refreshItemInfo();
                        }
                    }
                });
            }

            @Override
            public void onError4(int httpCode) {

            }
        };
        photoTapListener = new uk.co.senab.photoview.PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {
                // Taps on the photo and taps on the area around it both toggle the bars.
                toggleBars();
            }

            @Override
            public void onOutsidePhotoTap() {
                toggleBars();
            }
        };
        headClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLog.debug(TAG, "mOnADHeadViewClickListener");
                // Flips barsHidden. When the flag turns on, the back button is made visible while
                // the bottom bar and more button are hidden.
                if (barsHidden) {
                    backButton.setVisibility(View.GONE);
                    barsHidden = false;
                } else {
                    barsHidden = true;
                    backButton.setVisibility(View.VISIBLE);
                    backButton.animate().alpha(1).setDuration(300).start();
                    if (barsHidden) {
                        bottomBar.setVisibility(View.GONE);
                        moreButton.setVisibility(View.GONE);
                    } else {
                        bottomBar.setVisibility(View.VISIBLE);
                        bottomBar.animate().alpha(1).setDuration(300).start();
                        moreButton.setVisibility(View.VISIBLE);
                        moreButton.animate().alpha(1).setDuration(300).start();
                    }
                }
            }
        };
        toggleBarListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Attached to the photo, GIF and deleted-hint views in the adapter, so a tap
                // anywhere on a page toggles the bars.
                toggleBars();
            }
        };
        hideBarsRunnable = new Runnable() {
            @Override
            public void run() {
                // Fades the bottom bar, back button and more button out over 300 ms, then sets
                // them GONE after the same delay so the fade completes first. It does nothing if
                // the bottom bar is already hidden, and it drops any other pending copy of itself
                // from uiHandler.
                if (ContentsDetailViewPager.this.bottomBar.getVisibility() == View.VISIBLE) {
                    uiHandler.removeCallbacks(hideBarsRunnable);
                    bottomBar.animate().alpha(0).setDuration(300).start();
                    backButton.animate().alpha(0).setDuration(300).start();
                    moreButton.animate().alpha(0).setDuration(300).start();
                    bottomBar.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            bottomBar.setVisibility(View.GONE);
                            backButton.setVisibility(View.GONE);
                            moreButton.setVisibility(View.GONE);
                        }
                    }, 300);
                }
            }
        };
        rateListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the user to this package's store listing. The lock manager is asked to
                // skip its next lock screen before another app opens. The market: URI needs an app
                // that handles it; without one, ActivityNotFoundException falls back to the web
                // listing.
                if (rateDialog != null && rateDialog.isShowing()) {
                    rateDialog.dismiss();
                }
                LockManager lockManager = (LockManager) ManagerFactory.get("mgr_lock");
                lockManager.skipNextLockScreen();
                // Try Google play
                String packageName = getPackageName();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri
                            .parse("market://details?id=" + packageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri
                            .parse("https://play.google.com/store/apps/details?id="
                                    + packageName)));
                }
                // Sets the ignore-invite flag, which stops checkRateDialog from showing the prompt
                // again.
                SettingsStore.getInstance().setIgnoreInvite(true);
            }
        };
        feedbackListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The feedback choice swaps the rating dialog for confirmDialog, which is built
                // once and reused; its icon runs followFacebookListener. Setting the ignore-invite
                // flag here also ends further rate prompts.
                if (rateDialog != null && rateDialog.isShowing()) {
                    rateDialog.dismiss();
                }

                if (null == confirmDialog) {
                    confirmDialog = new LoadingDialog(ContentsDetailViewPager.this);
                }

                confirmDialog.showIcon();
                confirmDialog.setMessageText(getString(2131100042));
                confirmDialog.setExtraText(getString(2131100041));
                confirmDialog.setOnIconClickListener(followFacebookListener);
                confirmDialog.show();
                SettingsStore.getInstance().setIgnoreInvite(true);
            }
        };
        followFacebookListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a Facebook page: through the installed Facebook app's URI handler when
                // that package is present, otherwise in a browser. Failures to start either
                // activity are caught and ignored, and confirmDialog is dismissed in both cases.
                LockManager lockManager = (LockManager) ManagerFactory.get("mgr_lock");
                lockManager.skipNextLockScreen();
                Intent intent;
                if (AppCommonUtils.isPackageInstalled(ContentsDetailViewPager.this, "com.facebook.katana")) {
                    intent = new Intent(Intent.ACTION_VIEW);
                    String pageId = "1000000000000001";
                    String facebookUrl = "fb://page/" + pageId + "/?fref=ts";
                    intent.setData(Uri.parse(facebookUrl));
                    intent.setComponent(new ComponentName(
                            "com.facebook.katana",
                            "com.facebook.katana.IntentUriHandler"));
                    // FLAG_ACTIVITY_NEW_TASK starts the target activity in its own task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        startActivity(intent);
                    } catch (Exception e) {

                    }
                } else {
                    String facebookUrl = "https://www.facebook.com/Sample-Page-1000000000000001/?fref=ts";
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        startActivity(intent);
                    } catch (Exception e) {

                    }
                }
                AppLog.verbose(TAG, "facebook, url: " + intent.toURI());
                if (confirmDialog != null && confirmDialog.isShowing()) {
                    confirmDialog.dismiss();
                }
            }
        };
    }

    private void toggleBars() {
        // Shows or hides the back, more, title and bottom bars together, using the bottom bar's
        // visibility as the current state. Showing fades them in over 300 ms. Hiding starts a 300
        // ms fade-out but sets them GONE right away, so they vanish at once. Either way, a pending
        // hideBarsRunnable is cancelled so it cannot hide freshly shown bars.
        if (bottomBar.getVisibility() != View.VISIBLE) {
            bottomBar.setVisibility(View.VISIBLE);
            bottomBar.animate().alpha(1).setDuration(300).start();
            backButton.setVisibility(View.VISIBLE);
            backButton.animate().alpha(1).setDuration(300).start();
            moreButton.setVisibility(View.VISIBLE);
            moreButton.animate().alpha(1).setDuration(300).start();
            titleBar.setVisibility(View.VISIBLE);
            titleBar.animate().alpha(1).setDuration(300).start();
            uiHandler.removeCallbacks(hideBarsRunnable);
        } else if (bottomBar.getVisibility() == View.VISIBLE) {
            uiHandler.removeCallbacks(hideBarsRunnable);
            bottomBar.animate().alpha(0).setDuration(300).start();
            backButton.animate().alpha(0).setDuration(300).start();
            moreButton.animate().alpha(0).setDuration(300).start();
            backButton.setVisibility(View.GONE);
            titleBar.animate().alpha(0).setDuration(300).start();
            titleBar.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
            moreButton.setVisibility(View.GONE);
        }
    }

    private void setupMenu(View anchor) {
        // Rebuilds the options menu items for the current item. In the default mode, a base with
        // auth role 2 gets three entries when the item belongs to someone other than the base
        // owner, and one entry otherwise. Other roles get one entry that depends on whether the
        // signed-in user owns the item; signed-out users get the same entry as non-owners.
        // Single-file mode gets the same single entry as an owner.
        menuItems.clear();
        if (fromType == fromDefault) {
            MyBaseBean base = (MyBaseBean) BaseManager.getInstance().getDetailBases().get(0);
            if (base.getAuthRole() == 2) {
                if (!base.getOwnerId().equals(contents.get(currentPosition).ownerId)) {
                    menuItems.add(getString(2131100009));
                    menuItems.add(getString(2131099819));
                    menuItems.add(getString(2131099821));
                } else {
                    menuItems.add(getString(2131099819));
                }
            } else {
                if (AccountClient.getInstance().isLoggedIn()) {
                    if (!AccountClient.getInstance().getAccount().getUserId().equals(contents.get(currentPosition).ownerId)) {
                        menuItems.add(getString(2131099982));
                    } else {
                        menuItems.add(getString(2131099819));
                    }
                } else {
                    menuItems.add(getString(2131099982));
                }
            }
        } else {
            menuItems.add(getString(2131099819));
        }
        // The popup is created once with the four listeners; later calls only replace its items.
        if (optionsMenu != null) {
            optionsMenu.setItems(menuItems);
        } else {
            optionsMenu = new SharePopup(anchor, menuItems, reportMenuListener, messageMenuListener, reportClickListener, moreMenuListener);
        }
        // The share popup is recreated on every call, so its link, built from baseId and the
        // current item's id, follows the page shown; refreshItemInfo calls this on every page
        // change.
        shareMenu = new SharePopup2(anchor);
        String fileId = "";
        if (contents != null && contents.size() >= 0) {
            fileId = contents.get(currentPosition).id;
        }
        final String shareUrl = "http://api.sample.example/files/web?bid=" + baseId + "&fid=" + fileId;
        shareMenu.setListener(new SharePopup2.ActionListener() {
            @Override
            public void onPrimaryAction() {
                // Shares the link through the Facebook share dialog, then counts the share locally
                // and reports it with shareFile2 without waiting for the answer. The shown count
                // therefore rises even if the request later fails.
                ShareLinkContent content = new ShareLinkContent.Builder()
                        .setContentTitle("Secret Base")
                        .setContentDescription("Hello friends, check this out! I have \"liked\" some excellent contents in this fantastic app called Secret Base! Want discover more? Check here:")
                        .setContentUrl(Uri.parse(shareUrl))
                        .build();

                shareDialog.show(content);
                shareMenu.hide();
                contents.get(currentPosition).shareCount += 1;
                // This shows the raw count, while refreshItemInfo formats counts through
                // NumberFormatUtils.
                shareCountText.setText(String.valueOf(contents.get(currentPosition).shareCount));
                BaseManager.getInstance().shareFile2(contents.get(currentPosition).id, baseId, contents.get(currentPosition).ownerId, new XbaseSubscriber<OkJson<String>>());
            }

            @Override
            public void onWhatsAppAction() {
                // Sends the same text plus the link as plain text in a chooser, limited by
                // setPackage to one messaging app. The lock skip, count update and report match
                // the Facebook path.
                String receiveText = "Hello friends, check this out! I have \"liked\" some excellent contents in this fantastic app called Secret Base! Want discover more? Check here:\n" + shareUrl;
                LockManager lockManager = (LockManager) ManagerFactory.get("mgr_lock");
                lockManager.skipNextLockScreen();
                Intent whatsappIntent = new Intent(android.content.Intent.ACTION_SEND);
                whatsappIntent.setType("text/plain");
                whatsappIntent.setPackage("com.whatsapp");
                whatsappIntent.putExtra(android.content.Intent.EXTRA_TEXT, receiveText);
                startActivity(Intent.createChooser(whatsappIntent, "Share with"));
                shareMenu.hide();
                contents.get(currentPosition).shareCount += 1;
                shareCountText.setText(String.valueOf(contents.get(currentPosition).shareCount));
                BaseManager.getInstance().shareFile2(contents.get(currentPosition).id, baseId, contents.get(currentPosition).ownerId, new XbaseSubscriber<OkJson<String>>());
            }

            @Override
            public void onCancelAction() {

            }
        });
    }

    final void downloadCurrentItem() {
        // Starts the current PHOTO item's download like onPageSelected does, but without showing
        // the progress ring, and keeps the result in isDownloading. Non-PHOTO items only trigger
        // the Wi-Fi prefetch of the first item. It is called from onResume and after the single
        // file arrives, so it assumes contents is not empty.
        if (contents.get(currentPosition).type == BaseItem.ItemType.PHOTO) {
            ViewHolder viewHolder = viewHolders.get(currentPosition);
            isDownloading = BaseManager.getInstance().downloadItem(ContentsDetailViewPager.this, contents.get(currentPosition), new ItemDownloadListener(viewHolder, currentPosition), false, currentPosition);
            if (!isDownloading) {
                if (viewHolder != null) {
                    viewHolder.playView.setVisibility(View.VISIBLE);
                } else {
                    AppLog.verbose(TAG, "isDownloading = false  viewHolder == null");
                }
                downloadFirstIfWifi();
            } else {
                downloadingIds.add(contents.get(currentPosition).file);
            }
        } else {
            downloadFirstIfWifi();
        }
    }

    final void refreshItemInfo() {
        // Copies the current item's data into the bars and rebuilds the menu. bindViews must have
        // run and currentPosition must be a valid index.
        BaseItem item = contents.get(currentPosition);
        this.authorNameText.setText(item.name);
        // The avatar is reloaded only when its URL differs from the one shown last, so swiping
        // between items by the same author skips the image request.
        if (!currentThumbUrl.equals(item.avatar)) {
            currentThumbUrl = item.avatar;
            ImageLoader.getSecondInstance().displayImage(item.avatar, authorAvatar);
        }
        // Items flagged downloadable that have no upload time hide the time text.
        if (item.downloadable && item.uploadTime == 0) {
            timeText.setVisibility(View.GONE);
        }
        timeText.setText(TimeUtils.formatTime(item.uploadTime));
        // The short description shows only when there is text. Both views get the same text, and
        // tapping the description layout switches between them.
        if (TextUtils.isEmpty(item.description)) {
            descriptionShort.setVisibility(View.GONE);
        } else {
            descriptionShort.setVisibility(View.VISIBLE);
        }
        descriptionShort.setText(item.description);
        descriptionFull.setText(item.description);
        // Counts pass through NumberFormatUtils.formatCount before display.
        likeCountText.setText(String.valueOf(NumberFormatUtils.formatCount(item.likeCount)));
        addCountText.setText(String.valueOf(NumberFormatUtils.formatCount(item.saveCount)));
        shareCountText.setText(String.valueOf(NumberFormatUtils.formatCount(item.shareCount)));
        if (contents.get(currentPosition).liked) {
            likeIcon.setImageResource(2130837827);
        } else {
            likeIcon.setImageResource(2130837826);
        }
        // Rebuilding the menu here keeps its entries and share link in step with the item now
        // shown.
        setupMenu(anchorView);
    }

    private void downloadFirstIfWifi() {
        // Prefetches the first item, index 0, not the current one, and only when the active
        // network is Wi-Fi and that item is a PHOTO. A missing active network counts as not Wi-Fi.
        // The outcome is handled like in onPageSelected: the play button when nothing started, or
        // downloadingIds and the progress ring when a download began.
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        boolean isWifi = info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
        if (isWifi && contents.size() > 0 && contents.get(0).type == BaseItem.ItemType.PHOTO) {
            // Page 0 may have no holder yet; ItemDownloadListener looks it up again when an update
            // arrives.
            ViewHolder viewHolder = viewHolders.get(0);
            boolean downloading = BaseManager.getInstance().downloadItem(ContentsDetailViewPager.this, contents.get(0), new ItemDownloadListener(viewHolder, 0), false, 0);
            if (!downloading) {
                if (null != viewHolder) {
                    viewHolder.playView.setVisibility(View.VISIBLE);
                } else {
                    AppLog.verbose(TAG, "isDownloading = false  viewHolder == null");
                }
            } else {
                downloadingIds.add(contents.get(0).file);
                if (null != viewHolder) {
                    viewHolder.progressBar.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void cancelDownloads() {
        // Stops one pending download around the current page, then drops every task. It checks
        // currentPosition - 1, currentPosition and currentPosition + 1 in that order and stops
        // only the first task found. clearDownloadTasks then drops all tasks and downloadingIds is
        // emptied. Example: with currentPosition 4 it looks at 3, then 4, then 5. When none of the
        // three has a task, nothing is cleared.
        int pos = currentPosition;
        pos -= 1;
        AppLog.verbose(TAG, "cancelDownload  pos == " + pos);
        if (BaseManager.getInstance().getDownloadTask(pos) != null) {
            BaseManager.getInstance().getDownloadTask(pos).stopRequest();
            BaseManager.getInstance().clearDownloadTasks();
            downloadingIds.clear();
        } else if (BaseManager.getInstance().getDownloadTask((pos + 1)) != null) {
            BaseManager.getInstance().getDownloadTask((pos + 1)).stopRequest();
            BaseManager.getInstance().clearDownloadTasks();
            downloadingIds.clear();
        } else if (BaseManager.getInstance().getDownloadTask((pos + 2)) != null) {
            BaseManager.getInstance().getDownloadTask((pos + 2)).stopRequest();
            BaseManager.getInstance().clearDownloadTasks();
            downloadingIds.clear();
        }
    }

    @Override
    public void onBackPressed() {
        // The result must be set before super.onBackPressed finishes the activity.
        setResultCode();
        super.onBackPressed();
    }

    private void setResultCode() {
        // A removal outranks an append, so 3002 wins over 3003. With neither flag set, setResult
        // is not called here.
        if (contentDeleted) {
            setResult(3002);
        } else if (contentsChanged) {
            setResult(3003);
        }
    }

    final void finishAndReturn() {
        // Used by the back button and when the list becomes empty, so the caller receives the
        // result either way.
        setResultCode();
        finish();
    }

    private void loadMoreIfNeeded(int position) {
        // Loads the next batch only when position is the last page, nothing is loading and nextUrl
        // is set. If BaseManager already holds more items than are shown, for example 30 against
        // 20, items 20 to 29 go straight to loadMoreCallback.onSuccess without a request, provided
        // the base is found. Otherwise isLoadingMore is set and nextUrl is requested.
        if (!isLoadingMore && !TextUtils.isEmpty(nextUrl) && position + 1 == pagerAdapter.getCount() + 0) {
            if (contents.size() < BaseManager.getInstance().getDetailItems().size()) {
                MyBaseBean base = BaseManager.getInstance().findDetailBase(baseId);
                if (base != null) {
                    // subList is a view of the manager's list; onSuccess copies it into contents
                    // with addAll before setContents runs.
                    loadMoreCallback.onSuccess(base, BaseManager.getInstance().getDetailItems().subList(contents.size(), BaseManager.getInstance().getDetailItems().size()));
                    return;
                }

            }
            AppLog.verbose(TAG, "loadMore");
            isLoadingMore = true;
            BaseManager.getInstance().loadBaseDetail(nextUrl, loadMoreCallback);
        }
    }

    private void setContents(List<BaseItem> data) {
        // Replaces contents with data and rebuilds imageUrls to match it index for index: the
        // thumb for PHOTO items and the file URL for the rest. data must not be contents itself,
        // since contents is cleared before the copy. The adapter is not notified here.
        contents.clear();
        imageUrls.clear();
        contents.addAll(data);
        for (int i = 0; i < contents.size(); i++) {
            if (contents.get(i).type == BaseItem.ItemType.PHOTO) {
                imageUrls.add(contents.get(i).thumb);
            } else {
                imageUrls.add(contents.get(i).file);
            }
        }
    }

    final void bindViews() {
        // Finds and wires the views, attaches the adapter, and sets up the first menu and the
        // Facebook share dialog. setupMenu reads contents at currentPosition, so contents must be
        // filled and currentPosition valid before this runs; onCreate and the single-file callback
        // both load data first.
        anchorView = findViewById(2131493083);
        backButton = (TextView) findViewById(2131493026);
        titleBar = (RelativeLayout) findViewById(R.id.title);
        backButton.setOnClickListener(this);
        moreButton = (TextView) findViewById(2131493029);
        moreButton.setOnClickListener(this);
        shareLayout = (RelativeLayout) findViewById(2131493091);
        likeIcon = (ImageView) findViewById(2131493087);
        likeAnimIcon = (ImageView) findViewById(2131493088);
        shareLayout.setOnClickListener(this);
        likeLayout = (RelativeLayout) findViewById(2131493086);
        addCountText = (TextView) findViewById(2131493090);
        shareCountText = (TextView) findViewById(2131493209);
        likeLayout.setOnClickListener(this);
        likeCountText = (TextView) findViewById(2131493089);
        bottomBar = (RelativeLayout) findViewById(2131493092);
        descriptionLayout = (RelativeLayout) findViewById(2131493201);
        addToClassLayout = (RelativeLayout) findViewById(2131493058);
        addToClassLayout.setOnClickListener(this);
        authorNameText = (TextView) findViewById(2131493204);
        authorAvatar = (ImageView) findViewById(2131493203);
        authorNameText.setOnClickListener(this);
        authorAvatar.setOnClickListener(this);
        timeText = (TextView) findViewById(R.id.time);
        descriptionShort = (TextView) findViewById(2131493207);
        descriptionFull = (TextView) findViewById(2131493206);
        viewPager = (LeoViewPager) findViewById(2131493084);
        pagerAdapter = new ImagePagerAdapter();

        Intent intent = getIntent();
        if (intent != null) {
            intent.getBooleanExtra("need_ad", true);
        }

        // The adapter is attached before setCurrentItem so the pager has pages to move to.
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(currentPosition);
        viewPager.setOnClickListener(this);
        viewPager.setOnPageChangeListener(pageChangeListener);
        // Tapping the description area switches between the short and full text views, but only
        // when there is a description.
        descriptionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(descriptionShort.getText())) {
                    if (descriptionShort.getVisibility() == View.VISIBLE) {
                        descriptionShort.setVisibility(View.GONE);
                        descriptionFull.setVisibility(View.VISIBLE);
                    } else {
                        descriptionShort.setVisibility(View.VISIBLE);
                        descriptionFull.setVisibility(View.GONE);
                    }
                }
            }
        });

        // In the default mode the opening page may already be the last one, so paging is checked
        // once here, before any swipe.
        if (fromType == fromDefault) {
            loadMoreIfNeeded(currentPosition);
        }

        setupMenu(anchorView);

        // These are created after setupMenu. The share popup's listener reads shareDialog only
        // when tapped, and by then the dialog exists.
        facebookCallbackManager = new com.facebook.internal.CallbackManagerImpl();
        shareDialog = new com.facebook.share.widget.ShareDialog(this);
        shareDialog.registerCallback(facebookCallbackManager, mFacebookShareCallback);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(2130903095);
        enterAnim = AnimationUtils.loadAnimation(this, 2130968588);
        LinearInterpolator lin = new LinearInterpolator();
        enterAnim.setInterpolator(lin);
        launchIntent = getIntent();
        // fromType selects the mode: the default mode reads the list BaseManager holds, and the
        // other fetches one file by id.
        fromType = launchIntent.getIntExtra("from", fromDefault);
        if (fromType == fromDefault) {
            synchronized (this) {
                // If BaseManager is still loading, isLoadingMore is set so loadMoreIfNeeded does
                // not start a second request.
                if (BaseManager.getInstance().isLoading()) {
                    isLoadingMore = true;
                }
            }
            if (launchIntent != null) {
                setContents(BaseManager.getInstance().getDetailItems());
                // An empty list finishes the activity immediately.
                if (contents.size() == 0) {
                    finishAndReturn();
                } else {
                    // The "pos" extra is clamped to the last index: with five items, pos 7 becomes
                    // 4.
                    final int maxIndex = imageUrls.size() - 1;
                    currentPosition = launchIntent.getIntExtra("pos", 0);
                    // Extras are read before bindViews because bindViews calls loadMoreIfNeeded,
                    // which needs nextUrl and baseId.
                    baseName = launchIntent.getStringExtra("base_name");
                    baseId = launchIntent.getStringExtra("base_id");
                    nextUrl = launchIntent.getStringExtra("base_next_url");
                    isOwner = launchIntent.getBooleanExtra("isOwner", false);
                    isPrivate = launchIntent.getBooleanExtra("isPrivate", false);
                    if (currentPosition >= maxIndex) {
                        currentPosition = maxIndex;
                    }
                    bindViews();
                    refreshItemInfo();
                    if (contents.get(currentPosition).type == BaseItem.ItemType.PHOTO) {
                        AppLog.verbose(TAG, "this is vid");
                    } else if (contents.get(currentPosition).type == BaseItem.ItemType.VIDEO) {
                        AppLog.verbose(TAG, "this is pic");
                    }
                }
            }
        } else {
            // Single-file mode reads its own extra keys, "fileid", "basename" and "baseid", not
            // the ones the default mode uses. No views are bound until getFile2 answers.
            String fileId = launchIntent.getStringExtra("fileid");
            AppLog.verbose(TAG, "fileid = " + fileId);
            baseName = launchIntent.getStringExtra("basename");
            baseId = launchIntent.getStringExtra("baseid");
            MessageApi.getFile2(fileId, new XbaseSubscriber<OkJson<BaseResourceModel>>() {
                @Override
                public void onNext(OkJson<BaseResourceModel> response) {
                    super.onNext(response);
                    if (response.ok) {
                        BaseItem item = new BaseItem(response.data);
                        // The fetched item gets the signed-in account's avatar in place of any
                        // avatar from the response.
                        item.avatar = AccountClient.getInstance().getAvatar2();
                        contents.clear();
                        contents.add(item);
                        if (item.type == BaseItem.ItemType.PHOTO) {
                            AppLog.verbose(TAG, "this is vid");
                        } else if (item.type == BaseItem.ItemType.VIDEO) {
                            AppLog.verbose(TAG, "this is pic");
                        }
                        // imageUrls gets one entry to match the single item.
                        if (contents.get(0).type == BaseItem.ItemType.PHOTO) {
                            imageUrls.add(contents.get(0).thumb);
                        } else {
                            imageUrls.add(contents.get(0).file);
                        }
                        bindViews();
                        refreshItemInfo();
                    } else {
                        // On failure, a placeholder item flagged downloadable is shown. The
                        // adapter then shows the deleted hint, and save, like and share refuse the
                        // item.
                        BaseItem item = new BaseItem();
                        item.downloadable = true;
                        item.file = "";
                        imageUrls.add("");
                        contents.add(item);
                        bindViews();
                        refreshItemInfo();
                    }
                    // Marks the single-file load as finished so onResume may start downloads, then
                    // starts the download for this item.
                    initialLoadDone = true;
                    downloadCurrentItem();
                }
            });
        }
        com.leo.privacyshare.sdk.SdkWrapper.onEvent("content_show");

        // Finishes this activity when a TextHolder carrying this base's id arrives on RxBus, as
        // loadMoreCallback posts after HTTP 410. Delivery is moved to the main thread, and
        // onDestroy releases the subscription.
        eventSubscription = RxBus.getInstance().observe(TextHolder.class).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1() {
            @Override
            public void call(Object event) {
                if (((TextHolder) event).getText().equals(baseId)) {
                    finish();
                }
            }
        });
    }

    private void startLogin() {
        // Opens the login guide with request code 10001 and a custom transition.
        startActivityForResult(new Intent(this, LoginSignupGuidActivity.class), 10001);
        overridePendingTransition(2130968606, 2130968607);
    }

    final void likeContent(String fileId, final int op, String baseId, String ownerId) {
        // Sends a like (op 1) or unlike (op -1) for fileId and applies the server's answer to the
        // matching item. The item is looked up by id, falling back to the current item, and is
        // captured before the request, so a swipe during the request still updates the right item.
        // For op 1 or -1, every outcome clears likeLayout's selected state, which onClick uses to
        // ignore taps while a request is pending.
        BaseItem found = contents.get(currentPosition);
        for (BaseItem c : contents) {
            if (TextUtils.equals(c.id, fileId)) {
                found = c;
                break;
            }
        }
        final BaseItem target = found;
        BaseManager.getInstance().likeFile2(fileId, op, baseId, ownerId, new XbaseSubscriber<OkJson<String>>() {
            @Override
            public void onNext(OkJson response) {
                super.onNext(response);
                if (response.ok) {
                    // The stored count changes only after the server agrees; onClick has already
                    // shown the new count in the text and flipped liked.
                    switch (op) {
                        case -1:
                            target.likeCount -= 1;
                            target.liked = false;
                            likeLayout.setSelected(false);
                            break;
                        case 1:
                            target.likeCount += 1;
                            target.liked = true;
                            likeLayout.setSelected(false);
                            BaseItem item = target;
                            // assetType sent with the like message: 0 for VIDEO, 1 for PHOTO, 3
                            // for any other type.
                            int assetType = 1;
                            if (item.type == BaseItem.ItemType.VIDEO) {
                                assetType = 0;
                            } else if (item.type != BaseItem.ItemType.PHOTO) {
                                assetType = 3;
                            }
                            // A like on someone else's item sends them a message of type 1
                            // carrying the liker's id, name and avatar, the item thumb and the
                            // base details. Liking one's own item sends nothing.
                            if (!item.ownerId.equals(AccountClient.getInstance().getAccount().getUserId())) {
                                SendMessageParam param = new SendMessageParam();
                                param.mUid = item.ownerId;
                                // Timestamp in milliseconds since the epoch.
                                param.mTs = new Date().getTime();
                                param.mMessageType = 1;
                                MessageContent content = new MessageContent();
                                content.mUid = AccountClient.getInstance().getAccount().getUserId();
                                content.mName = AccountClient.getInstance().getAccount().getNickName();
                                content.mAvatar = AccountClient.getInstance().getAccount().getAvatar();
                                content.mThumb = item.thumb;
                                content.mBaseId = ContentsDetailViewPager.this.baseId;
                                content.mBaseName = ContentsDetailViewPager.this.baseName;
                                content.isOwner = ContentsDetailViewPager.this.isOwner;
                                content.mAssetType = assetType;
                                content.mFileId = item.id;
                                param.mContent = content;
                                MessageApi.Instance.sendMessage2(param, new XbaseSubscriber<OkJson<String>>());
                            }
                            break;
                    }
                } else {
                    // When the server refuses, liked returns to its value before the tap: true
                    // after a failed unlike, false after a failed like.
                    switch (op) {
                        case -1:
                            target.liked = true;
                            likeLayout.setSelected(false);
                            break;
                        case 1:
                            target.liked = false;
                            likeLayout.setSelected(false);
                            break;
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                // Same restore on a transport error: op -1 means the item was liked before the
                // tap, so liked becomes true.
                target.liked = op == -1;
                likeLayout.setSelected(false);
            }
        });
    }

    private void checkRateDialog() {
        // Counts likes toward a rating prompt shown at most three times. Unless invites are
        // ignored, and while fewer than three prompts have been shown, each call adds one to the
        // stored like count and shows the dialog when the count reaches 1, 10 or 20. Example: the
        // first like shows it and raises the invite count to 1, the tenth raises it to 2, and the
        // twentieth to 3. After that inviteCount < 3 fails, and counting stops.
        if (!SettingsStore.getInstance().getIgnoreInvite()) {
            int inviteCount = SettingsStore.getInstance().getInviteCount();
            AppLog.verbose(TAG, "inviteCount == " + inviteCount);
            if (inviteCount < 3) {
                int likeCount = SettingsStore.getInstance().getLikeCount() + 1;
                AppLog.verbose(TAG, "likeCount == " + likeCount);
                SettingsStore.getInstance().setLikeCount(likeCount);
                if (likeCount == 1 || likeCount == 10 || likeCount == 20) {
                    if (rateDialog == null) {
                        rateDialog = new MessageDialog(this);
                    }
                    rateDialog.setBody(getResources().getString(2131099893));
                    rateDialog.setHeading(getResources().getString(2131099894));
                    getResources().getString(2131099883);
                    // The first button runs feedbackListener and the second rateListener; both set
                    // the ignore-invite flag.
                    rateDialog.setButtons(feedbackListener, rateListener);
                    rateDialog.show();
                    SettingsStore.getInstance().setInviteCount(++inviteCount);
                }
            }
        }
    }

    private void checkVersionChange() {
        // Restarts the rating schedule for a new app version. A stored version code of 0 is
        // treated as unset and takes the current code; after that, any different code resets the
        // like and invite counts. Both callers run this before checkRateDialog, so a reset takes
        // effect before the next count.
        int versionCode = AppCommonUtils.getVersionCode(ContentsDetailViewPager.this);
        if (SettingsStore.getInstance().getInviteVersionCode() == 0) {
            SettingsStore.getInstance().setInviteVersionCode(versionCode);
        }
        if (versionCode != SettingsStore.getInstance().getInviteVersionCode()) {
            SettingsStore.getInstance().setLikeCount(0);
            SettingsStore.getInstance().setInviteCount(0);
            SettingsStore.getInstance().setInviteVersionCode(versionCode);
        }
    }

    private File getCachedFile(BaseItem item) {
        // Finds the local file for an item: cache/<hash> if it exists, otherwise <hash>.mp4.xtmv
        // in the Download folder, both under .XBaseGallery on external storage. The fallback is
        // returned whether or not it exists, so callers check exists() themselves. The adapter
        // does this to choose between the play button and the progress ring.
        String dstDir = MediaFileUtils.getExternalStoragePath() + "/.XBaseGallery/cache/";
        videoFileName = item.hash + ".mp4.xtmv";
        File dstFile = new File(dstDir + item.hash);
        if (!dstFile.exists()) {
            String downloadFolder = MediaFileUtils.getExternalStoragePath() + "/.XBaseGallery/Download/";
            dstFile = new File(downloadFolder + videoFileName);
        }
        return dstFile;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen stops the pending download near the current page; onResume starts it
        // again through downloadCurrentItem.
        cancelDownloads();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases image memory. The loader's memory cache is cleared, and each cached GIF still
        // reachable through its soft reference is recycled, skipping ones already recycled. The
        // RxBus subscription from onCreate is released last.
        ImageLoader.getSecondInstance().clearMemoryCache();
        for (String key : gifCache.keySet()) {
            // get() returns null once the garbage collector has dropped the drawable.
            pl.droidsonroids.gif.GifDrawable gif = gifCache.get(key).get();
            if (gif != null && !gif.isRecycled()) {
                gif.recycle();
            }
        }
        RxBus.getInstance().unsubscribeAll(eventSubscription);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // In single-file mode, downloads wait until the fetch has bound the views; the default
        // mode always has its data by this point.
        if (fromType == fromDefault || (fromType != fromDefault && initialLoadDone)) {
            downloadCurrentItem();
        }
        // Private bases ask the lock manager to lock, passing 514, the request code
        // onActivityResult checks. That lock answering anything but RESULT_OK ends the activity.
        if (isPrivate) {
            LockManager lockManager = (LockManager) ManagerFactory.get("mgr_lock");
            lockManager.showLockIfNeeded(this, 514);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This branch switches on resultCode. 2003 counts one more save for the current item, then
        // applies the rate-prompt schedule. The chooser closed without a choice answers 2003
        // with no data, which is no save.
        switch (resultCode) {
            case 2003:
                if (data == null) {
                    break;
                }
                // Saves add to the same stored count that checkRateDialog uses for likes, and
                // checkVersionChange runs first so a version reset applies before this save is
                // counted.
                contents.get(currentPosition).saveCount += 1;
                addCountText.setText(String.valueOf(NumberFormatUtils.formatCount(contents.get(currentPosition).saveCount)));
                checkVersionChange();
                checkRateDialog();
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
        // Handles the lock started in onResume: any answer but RESULT_OK ends the activity with
        // result 769, replacing any result set earlier.
        if (requestCode == 514) {
            if (resultCode != RESULT_OK) {
                setResult(769);
                finish();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the ids that bindViews gave the back button, save layout, like layout,
        // more button, share layout, avatar and author name.
        switch (v.getId()) {
            case 2131493026:
                finishAndReturn();
                break;
            // Save layout: it needs sign-in and refuses while the item's file is downloading or
            // when the item is flagged downloadable. Otherwise it opens ChooseClassifyActivity for
            // a result with request code 2003.
            case 2131493058:
                if (AccountClient.getInstance().isLoggedIn()) {
                    if (downloadingIds.contains(contents.get(currentPosition).file)) {
                        Toast.makeText(this, getString(2131099842), Toast.LENGTH_SHORT).show();
                    } else if (contents.get(currentPosition).downloadable) {
                        Toast.makeText(this, 2131099852, Toast.LENGTH_SHORT).show();
                    } else {
                        // fromType 1 shows a single fetched item that is not in the manager's
                        // list. It is appended there once, and the chooser opens with its index as "pos".
                        int pos = currentPosition;
                        if (fromType == 1) {
                            pos = BaseManager.getInstance().getDetailItemsDirect().indexOf(contents.get(0));
                            if (pos < 0) {
                                BaseManager.getInstance().getDetailItemsDirect().add(contents.get(0));
                                pos = BaseManager.getInstance().getDetailItemsDirect().size() - 1;
                            }
                        }
                        Intent i = new Intent(this, ChooseClassifyActivity.class);
                        AppLog.verbose(TAG, "isPrivate == " + isPrivate);
                        i.putExtra("base_name", baseName);
                        i.putExtra("pos", pos);
                        i.putExtra("base_id", baseId);
                        i.putExtra("isPrivate", isPrivate);
                        startActivityForResult(i, 2003);
                    }
                } else {
                    startLogin();
                }
                contents.get(currentPosition);
                break;
            // Like layout. Its selected state doubles as a busy flag: it is set here and cleared
            // by likeContent's callback or by the sign-in and network refusals, and taps while it
            // is set are ignored.
            case 2131493086:
                if (!likeLayout.isSelected()) {
                    likeLayout.setSelected(true);
                    // Only a tap on an unliked item counts toward the rating prompt, and it counts
                    // before the network and sign-in checks.
                    if (!contents.get(currentPosition).liked)

                    {
                        checkVersionChange();
                        checkRateDialog();
                    }

                    if (contents.get(currentPosition).downloadable) {
                        Toast.makeText(this, 2131099852, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    if (NetworkUtil.isNetworkConnected()) {
                        if (AccountClient.getInstance().isLoggedIn()) {
                            likeAnimIcon.setVisibility(View.VISIBLE);
                            // Unlike path: the icon and the liked flag flip at once and a frame
                            // animation plays. 100 ms later, a falling fade plays, the count text
                            // shows one less and the request is sent.
                            if (contents.get(currentPosition).liked) {
                                likeIcon.setImageResource(2130837826);
                                likeAnimIcon.setImageResource(2130837779);
                                likeAnimDrawable = (AnimationDrawable) likeAnimIcon.getDrawable();
                                likeAnimDrawable.start();
                                contents.get(currentPosition).liked = false;
                                // The position is captured so the delayed work uses the page that
                                // was tapped, even if the user swipes within 100 ms.
                                final int position = currentPosition;
                                uiHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        likeAnimIcon.setImageResource(2130837778);
                                        // The animations are built on first use and reused for
                                        // later unlikes; the set ends by hiding the animation
                                        // icon.
                                        if (translateAnim == null) {
                                            // Moves the icon 100 pixels down over 400 ms while it
                                            // fades out over 250 ms.
                                            translateAnim = new TranslateAnimation(0, 0, 0, 100);
                                            translateAnim.setDuration(400);
                                        }

                                        if (fadeAnim == null) {
                                            fadeAnim = new AlphaAnimation(1f, 0);
                                            fadeAnim.setDuration(250);
                                        }

                                        if (likeAnimSet == null) {
                                            likeAnimSet = new AnimationSet(true);
                                            likeAnimSet.addAnimation(translateAnim);
                                            likeAnimSet.addAnimation(fadeAnim);
                                            likeAnimSet.setAnimationListener(new Animation.AnimationListener() {
                                                @Override
                                                public void onAnimationStart(Animation animation) {

                                                }

                                                @Override
                                                public void onAnimationEnd(Animation animation) {
                                                    likeAnimIcon.setVisibility(View.GONE);
                                                }

                                                @Override
                                                public void onAnimationRepeat(Animation animation) {

                                                }
                                            });
                                        }

                                        likeAnimIcon.startAnimation(likeAnimSet);
                                        long likeCount = contents.get(position).likeCount - 1;
                                        likeCountText.setText(String.valueOf(NumberFormatUtils.formatCount(likeCount)));
                                        likeContent(contents.get(position).id, -1, baseId, contents.get(position).ownerId);
                                    }
                                }, 100);

                            } else {
                                contents.get(currentPosition);
                                // Like path: the animation icon grows from nothing to full size
                                // around its centre in 200 ms. Then the main icon shows the liked
                                // image and the animation icon hides.
                                if (scaleAnim == null) {
                                    scaleAnim = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                                    scaleAnim.setDuration(200);
                                    scaleAnim.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            likeIcon.setImageResource(2130837827);
                                            likeAnimIcon.setVisibility(View.GONE);
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {

                                        }
                                    });
                                }
                                ScaleAnimation anim = scaleAnim;
                                likeAnimIcon.setImageResource(2130837827);
                                likeAnimIcon.startAnimation(anim);
                                // The text shows likeCount + 1 before the server answers;
                                // likeContent raises the stored count only on success.
                                long likeCount = contents.get(currentPosition).likeCount + 1;
                                likeCountText.setText(String.valueOf(NumberFormatUtils.formatCount(likeCount)));
                                likeContent(contents.get(currentPosition).id, 1, baseId, contents.get(currentPosition).ownerId);
                                // liked is set after the request is sent. likeContent reads and
                                // sets it only inside its callback, so the order within this
                                // method does not matter.
                                contents.get(currentPosition).liked = true;
                            }
                        } else {
                            // Not signed in: the login screen opens and the busy flag is released,
                            // so the next tap works.
                            startLogin();
                            likeLayout.setSelected(false);
                        }
                    } else {
                        ToastUtils.showToast(2131099938);
                        likeLayout.setSelected(false);
                    }
                }
                break;
            // More button: toggles the options popup that setupMenu builds.
            case 2131493029:
                if (optionsMenu.isShowing()) {
                    optionsMenu.hide();
                } else {
                    optionsMenu.show();
                }
                break;
            // Share layout: toggles the share popup unless the item is flagged downloadable, which
            // the adapter sets when the item's image was not found.
            case 2131493091:
                if (!contents.get(currentPosition).downloadable) {
                    if (shareMenu.isShowing()) {
                        shareMenu.hide();
                    } else {
                        shareMenu.show();
                    }
                } else {
                    Toast.makeText(this, "File is Deleted", Toast.LENGTH_SHORT).show();
                }
                contents.get(currentPosition);
                break;
            // Avatar or author name: opens the member screen for the item's owner, passing the
            // base name, the base id and the isOwner flag as "isadmin".
            case 2131493203:
            case 2131493204:
                SdkWrapper.onEvent("content_autor_cli");
                Intent intent = new Intent(this, MembersAccountActivity.class);
                BaseMemberBean bean = new BaseMemberBean();
                BaseItem item = contents.get(currentPosition);
                bean.uid = item.ownerId;
                bean.name = item.name;
                bean.avatar = item.avatar;
                intent.putExtra("bean", bean);
                intent.putExtra("basename", baseName);
                intent.putExtra("base_id", baseId);
                intent.putExtra("isadmin", isOwner);
                startActivity(intent);
                SdkWrapper.onEvent("content_autor_cli");
                break;
        }
    }

    /**
     * Avatar URL that refreshItemInfo last passed to the image loader, used to skip reloading the
     * same avatar.
     */
    private String currentThumbUrl = "";

    /**
     * Views of one page that the download listener updates: the progress ring, play button, error
     * view, and the info row with its two texts.
     */
    final class ViewHolder {
        RoundProgressBar progressBar;
        View playView;
        View errorView;
        View infoLayout;
        TextView sizeText;
        TextView durationText;
    }

    /**
     * Builds one page per entry of imageUrls. Each page is keyed by its root view, and
     * getItemPosition always answers POSITION_NONE so notifyDataSetChanged rebuilds every page.
     * That matters because each page captures its position when created, and removals shift
     * indices.
     */
    final class ImagePagerAdapter extends PagerAdapter {
        private int positionNone = POSITION_NONE;

        @Override
        public int getCount() {
            return imageUrls.size();
        }

        @Override
        public Object instantiateItem(ViewGroup view, final int position) {
            // The layout is inflated without a parent and added to the container by hand; it is
            // also the key object returned to the pager.
            View imageLayout = getLayoutInflater().inflate(2130903192, null);
            // In single-file mode, a downloadable-flagged item shows only the deleted hint, whose
            // tap toggles the bars, and no image is loaded.
            if (fromType != fromDefault
                    && contents.get(0).downloadable
                    ) {
                final View deletedHint = imageLayout.findViewById(2131493076);
                deletedHint.setVisibility(View.VISIBLE);
                deletedHint.setOnClickListener(toggleBarListener);
                view.addView(imageLayout);
            } else if (position < contents.size() && position < imageUrls.size()) {
                currentHolder = new ViewHolder();
                currentHolder.progressBar = (RoundProgressBar) imageLayout.findViewById(2131493477);
                currentHolder.errorView = imageLayout.findViewById(2131493476);
                currentHolder.playView = imageLayout.findViewById(2131493074);
                currentHolder.infoLayout = imageLayout.findViewById(2131493478);
                currentHolder.sizeText = (TextView) imageLayout.findViewById(2131493479);
                currentHolder.durationText = (TextView) imageLayout.findViewById(2131493480);
                final GifImageView gifImageView = (GifImageView) imageLayout.findViewById(2131493073);
                final PhotoView photoView = (PhotoView) imageLayout.findViewById(2131493070);
                final ImageView arrowImage = (ImageView) imageLayout.findViewById(2131493075);
                // The play button opens VideoPlayer with the path that getCachedFile gives for
                // this page's item.
                currentHolder.playView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        File dstFile = getCachedFile(contents.get(position));
                        String filePath = dstFile.getAbsolutePath();
                        try {
                            Intent intent = new Intent(ContentsDetailViewPager.this, VideoPlayer.class);
                            intent.putExtra("filepath", filePath);
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                final String imageUrl = imageUrls.get(position);
                String remoteUri = "networkcrypto" + imageUrl.substring(imageUrl.indexOf(':'));
                // PHOTO pages are not zoomable and register their holder. The play button shows
                // when the cached file exists; otherwise the progress ring waits for the download.
                // Other types are zoomable and show neither.
                if (contents.get(position).type == BaseItem.ItemType.PHOTO) {
                    photoView.setZoomable(false);
                    viewHolders.put(position, currentHolder);
                    if (!getCachedFile(contents.get(position)).exists()) {
                        currentHolder.playView.setVisibility(View.GONE);
                        currentHolder.progressBar.setVisibility(View.VISIBLE);
                    } else {
                        currentHolder.playView.setVisibility(View.VISIBLE);
                        currentHolder.progressBar.setVisibility(View.GONE);
                    }
                } else {
                    currentHolder.playView.setVisibility(View.GONE);
                    currentHolder.
                            progressBar.setVisibility(View.GONE);
                    photoView.setZoomable(true);
                }
                // DOCUMENT pages hide the photo view; the loading listener shows the GIF view for
                // them instead.
                if (contents.get(position).type == BaseItem.ItemType.DOCUMENT) {
                    photoView.setVisibility(View.GONE);
                } else {
                    photoView.setVisibility(View.VISIBLE);
                }
                // Images decode as RGB_565, are cached in memory and on disk, honour EXIF
                // orientation and fade in over 500 ms; the showImageOnFail resource appears on
                // failure.
                ImageLoader.getSecondInstance().displayImage(remoteUri, photoView, new ImageOptions.Builder().showImageOnFail(2130837984).cacheInMemory(true).cacheOnDisk(true).displayer(new FadeInDisplayer(500)).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build(), new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        arrowImage.setVisibility(View.VISIBLE);
                        gifImageView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // The position check covers items removed while the image was still
                        // loading.
                        if (position < contents.size()) {
                            arrowImage.setVisibility(View.GONE);
                            if (contents.get(position).type == BaseItem.ItemType.DOCUMENT) {
                                // For DOCUMENT items, the disk-cached file is decoded as an
                                // animated GIF and kept in gifCache so onDestroy can recycle it.
                                // Without a disk file, the decoded bitmap is shown instead.
                                File gifFile = ImageLoader.getSecondInstance().getDiskCache().get(imageUri);
                                if (gifFile != null) {
                                    currentGif = GifUtils.loadGifDrawable(gifFile);
                                    if (currentGif != null) {
                                        gifImageView.setImageDrawable(currentGif);
                                        gifCache.put(imageUri, new SoftReference<>(currentGif));
                                    }
                                } else {
                                    gifImageView.setImageBitmap(loadedImage);
                                }
                                gifImageView.setVisibility(View.VISIBLE);
                                photoView.setVisibility(View.GONE);
                            } else {
                                gifImageView.setVisibility(View.GONE);
                                photoView.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        arrowImage.setVisibility(View.GONE);
                        photoView.setImageResource(2130837984);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        // A FileNotFoundException marks the item downloadable, so save, like and
                        // share refuse it. It also sets contentDeleted, so the caller gets 3002.
                        if (failReason.getCause() instanceof FileNotFoundException) {
                            if (position < contents.size()) {
                                AppLog.verbose(TAG, "FileNotFoundException; positionInBase =" + position);
                                contents.get(position).downloadable = true;
                                contentDeleted = true;
                            }
                        }
                        arrowImage.setVisibility(View.GONE);
                        photoView.setImageResource(2130837984);
                    }
                });
                BaseItem item = contents.get(position);
                // PHOTO items with a positive videoLength show the info row, where sizeText
                // receives the formatted duration and durationText the formatted file length.
                if (item.type == BaseItem.ItemType.PHOTO) {
                    if (item.videoLength > 0) {
                        currentHolder.infoLayout.setVisibility(View.VISIBLE);
                        currentHolder.sizeText.setText(TimeUtils.formatDuration(item.videoLength));
                        currentHolder.durationText.setText(FileSizeFormatter.format(item.length));
                    } else {
                        currentHolder.infoLayout.setVisibility(View.GONE);
                    }
                } else {
                    currentHolder.infoLayout.setVisibility(View.GONE);
                }
                // Taps on the photo, through PhotoView's tap listener or a plain click, and taps
                // on the GIF view all toggle the bars.
                photoView.setOnPhotoTapListener(photoTapListener);
                photoView.setOnClickListener(toggleBarListener);
                gifImageView.setOnClickListener(toggleBarListener);
                view.addView(imageLayout);
            }
            return imageLayout;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // The page the pager treats as primary is remembered in currentView.
            currentView = (View) object;
            super.setPrimaryItem(container, position, object);
        }


        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removing the view is all the cleanup done here; the page's viewHolders entry stays
            // until that position is instantiated again.
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            return positionNone;
        }
    }

    /**
     * Reacts to one download task for the PHOTO item at a fixed position. The holder may be null
     * when the page has not been built yet, so it is fetched from viewHolders when an update
     * arrives. Each branch checks the task URL against the item's file, because removals can move
     * another item into this position.
     */
    final class ItemDownloadListener implements DownloadTask.DownloadListener {
        private ViewHolder viewHolder;
        private int position;

        public ItemDownloadListener(ViewHolder viewHolder, int position) {
            this.viewHolder = viewHolder;
            this.position = position;
        }

        @Override
        public void onStateChanged(DownloadTask task) {
            // On completion, the ring is set to 100 and hidden, and the play button shows. All
            // tasks are then cleared, the file leaves downloadingIds, and the Wi-Fi prefetch of
            // the first item is tried.
            if (task.getState() == DownloadTask.DownloadState.COMPLETED) {
                if (contents.get(position).type == BaseItem.ItemType.PHOTO && contents.get(position).file.equals(task.getUrl())) {
                    if (viewHolder == null) {
                        viewHolder = viewHolders.get(position);
                    }
                    if (null != viewHolder) {
                        viewHolder.progressBar.setProgress(100);
                        viewHolder.progressBar.setVisibility(View.INVISIBLE);
                        viewHolder.playView.setVisibility(View.VISIBLE);
                    }
                    BaseManager.getInstance().clearDownloadTasks();
                    downloadingIds.remove(contents.get(position).file);
                    downloadFirstIfWifi();
                }
            } else if (task.getState() == DownloadTask.DownloadState.DOWNLOADING) {
                // A task still reporting progress after cancelDownloads has emptied the manager's
                // task list stops itself here.
                if (BaseManager.getInstance().getDownloadTaskCount() == 0) {
                    task.stopRequest();
                }
                if (task.getDownloaded() != 0 && task.getFileSize() != 0 && contents.get(position).file.equals(task.getUrl())) {
                    // Percent done, multiplied before dividing so integer division does not round
                    // it down to 0: 3,500,000 of 10,000,000 bytes gives 35. The zero checks above
                    // keep the divisor non-zero.
                    long pro = task.getDownloaded() * 100 / task.getFileSize();
                    AppLog.verbose(TAG, "progress == " + pro);
                    if (viewHolder == null) {
                        viewHolder = viewHolders.get(position);
                    }
                    if (null != viewHolder && viewHolder.progressBar != null) {
                        viewHolder.progressBar.setProgress((int) pro);
                        viewHolder.progressBar.setVisibility(View.VISIBLE);
                    }
                }
            } else if (task.getState() == DownloadTask.DownloadState.ERROR) {
                // On error, the matching page swaps the ring for the error view, and a
                // non-matching one is reset to show the ring. Either way, the URL leaves
                // downloadingIds and all tasks are cleared.
                if (contents.get(position).file.equals(task.getUrl())) {
                    if (null != viewHolder) {
                        viewHolder.progressBar.setVisibility(View.INVISIBLE);
                        viewHolder.errorView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != viewHolder) {
                        viewHolder.progressBar.setVisibility(View.VISIBLE);
                        viewHolder.errorView.setVisibility(View.GONE);
                    }
                }
                downloadingIds.remove(task.getUrl());
                BaseManager.getInstance().clearDownloadTasks();
            }
        }

        @Override
        public void onProgress(long progress, long total) {

        }
    }

    /**
     * Registered with the share dialog in bindViews through facebookCallbackManager.
     */
    private com.facebook.FacebookCallback<com.facebook.share.Sharer.Result> mFacebookShareCallback = new com.facebook.FacebookCallback<com.facebook.share.Sharer.Result>() {
        @Override
        public void onSuccess(com.facebook.share.Sharer.Result result) {
            if (result != null) {
                TextUtils.isEmpty(result.getPostId());
            }
        }

        @Override
        public void onCancel() {

        }

        @Override
        public void onError(com.facebook.FacebookException error) {
        }
    };

}
