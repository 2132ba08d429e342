/*
 * Shows the files of one album (a ClassifyItem) as a three-column grid inside HomeActivity, with
 * an edit mode for selecting items and then moving, unhiding or deleting them. fileList is the
 * list the FileSelectAdapter displays, and the worker paths post their changes to it onto the main
 * thread, followed by a notify or refreshList. Unhide and delete go through a confirm dialog, then
 * a message to operationHandler, then work on a computation thread, then onOperationDone on the
 * main thread; moves to the private album use MoveToPrivateTask and MoveResultHandler instead.
 * RxBus events hide the lock overlay or trigger a reload, and the "Private Album" album is covered
 * by a lock or lock-setup fragment until it is unlocked.
 */
package com.leo.privacyshare.fileclassify;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.GridLayoutManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

import com.leo.privacyshare.App;
import com.leo.privacyshare.PrivacyConstants;
import com.leo.privacyshare.R;
import com.leo.privacyshare.TaskExecutor;
import com.leo.privacyshare.addhide.ImageFolderActivity;
import com.leo.privacyshare.addhide.VideoFolderActivity;
import com.leo.privacyshare.asset.AssetBean;
import com.leo.privacyshare.base.ChooseClassifyActivity;
import com.leo.privacyshare.fragment.LockScreenFragment;
import com.leo.privacyshare.fragment.LockSettingFragment;
import com.leo.privacyshare.manager.HiddenAssetManager;
import com.leo.privacyshare.manager.LockManager;
import com.leo.privacyshare.manager.ManagerFactory;
import com.leo.privacyshare.sdk.SdkWrapper;
import com.leo.privacyshare.ui.activity.GridSpacingItemDecoration;
import com.leo.privacyshare.ui.activity.HomeActivity;
import com.leo.privacyshare.ui.activity.MediaViewHolder;
import com.leo.privacyshare.ui.activity.PictureViewPager;
import com.leo.privacyshare.ui.adapter.FileSelectAdapter;
import com.leo.privacyshare.utils.AppCommonUtils;
import com.leo.privacyshare.utils.AppLog;
import com.leo.privacyshare.utils.DensityUtils;
import com.leo.privacyshare.utils.DeviceProtectUtil;
import com.leo.privacyshare.utils.MediaFileUtils;
import com.leo.privacyshare.utils.PrefsUtils;
import com.leo.privacyshare.widget.ActionPopup;
import com.leo.privacyshare.widget.CommonTitleBar;
import com.leo.privacyshare.widget.CustomRecyclerView;
import com.leo.privacyshare.widget.MoveToPopup;
import com.leo.privacyshare.widget.dialog.ConfirmDialog;
import com.leo.privacyshare.widget.dialog.MessageDialog2;
import com.leo.privacyshare.widget.dialog.SimpleDialog;
import com.leo.rx.RxBus;
import com.leo.rx.model.Counter;
import com.leo.rx.model.Poller;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.functions.Action1;

/**
 * Acts as its own click, fetch, item-click, long-click and popup listener, so the adapter, the
 * title bar and the popups all call back into this class; HomeActivity hosts it and opens and
 * closes it through animateClassifyGid.
 */
public class ClassifyGidFragment extends Fragment
        implements View.OnClickListener, HiddenAssetManager.FetchCallback,
        MediaViewHolder.OnItemClickListener, MediaViewHolder.OnItemLongClickListener
        , ActionPopup.Listener {
    /**
     * Message codes for operationHandler: START_DELETE_PIC runs deleteAssets and
     * START_CANCEL_OR_HIDE_PIC runs processAssets, each off the main thread.
     */
    public static final int START_DELETE_PIC = 1;
    public static final int START_CANCEL_OR_HIDE_PIC = 0;
    public static final int HIDE_FINISH = 2;

    static final String TAG = ClassifyGidFragment.class.getSimpleName();
    /**
     * Actions passed to showConfirmDialog; they pick the dialog texts and which operationHandler
     * message the confirm button sends.
     */
    public static final int DELETE_ACTION = 1;
    public static final int UNHIDE_ACTION = 0;
    public static final int PHOTO_REQUEST_GALLERY = 2;
    public static final int PHOTO_REQUEST_VIDEO_GALLERY = 3;
    /**
     * Request code for PictureViewPager; onActivityResult also accepts it when it comes back as
     * the result code.
     */
    public static final int PHOTO_REQUEST_VIEWPAGER = 4;

    public static final int PHOTO_REQUEST_SHAREACTIVITY = 5;
    /**
     * Title theme: 17 for the private album (dark background, transparent icons) and 18 for every
     * other album; it also picks analytics events and is handed to MoveToPopup.setAttribute.
     */
    private int titleTheme = 18;

    CommonTitleBar titleBar;

    LockManager lockManager;
    CustomRecyclerView recyclerView;
    private MoveToPopup moveMenu;
    private LinearLayout editBottomBar;
    private RelativeLayout moveButton;
    private RelativeLayout hideButton;
    private RelativeLayout addFolderButton;
    private TextView moveLabel;
    private ConfirmDialog editDialog;
    private FileSelectAdapter classifyAdapter;

    private MoveResultHandler moveResultHandler;
    /**
     * Screen point the grid items fly out from when an album opens; set by
     * updateClassifyItemsData.
     */
    int centerX = 0, centerY = 0;
    /**
     * Gate for the unhide and delete loops: the confirm button sets it true, the loops stop as
     * soon as it is false, and cancelling the progress dialog sets it false, which halts a batch
     * before its next file.
     */
    boolean operationCancelled = false;
    /**
     * Backing list shared with classifyAdapter; each change to it needs a notify or refreshList
     * before the grid shows it.
     */
    private List<AssetBean> fileList = new ArrayList<AssetBean>();

    private boolean editMode = false;     //编辑模式设置
    /**
     * Set when the external app is launched from the bottom bar; onResume then reloads once and
     * leaves edit mode.
     */
    private boolean reloadOnResume = false;

    private SimpleDialog progressDialog;
    private View rootView;
    private View bottomDivider;

    /**
     * Holds the child lock fragment for the private album; hidden again when the Counter event
     * arrives.
     */
    FrameLayout lockContainer;
    private Subscription reloadEventSubscription;
    private Subscription lockEventSubscription;
    /**
     * Bound to the looper of the thread that constructs the fragment. Each message starts one Rx
     * job whose work runs on the computation scheduler and whose single emission returns to the
     * main thread to run onOperationDone.
     */
    private Handler operationHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case START_DELETE_PIC:
                    // The work emits one null item after it finishes, so onNext is the point where
                    // the batch is known to be done.
                    Observable.create(new Observable.OnSubscribe() {
                                public void call(Object obj) {
                                    Subscriber subscriber = (Subscriber) obj;
                                    deleteAssets();
                                    subscriber.onNext(null);
                                    subscriber.onCompleted();
                                }
                            })
                            .subscribeOn(Schedulers.computation())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Subscriber<Object>() {
                                public void onCompleted() {
                                    unsubscribe();
                                }

                                public void onError(Throwable throwable) {
                                }

                                public void onNext(Object obj) {
                                    onOperationDone();
                                }
                            });
                    break;
                case START_CANCEL_OR_HIDE_PIC:
                    Observable.create(new Observable.OnSubscribe() {
                                public void call(Object obj) {
                                    Subscriber subscriber = (Subscriber) obj;
                                    processAssets();
                                    subscriber.onNext(null);
                                    subscriber.onCompleted();
                                }
                            })
                            .subscribeOn(Schedulers.computation())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Subscriber<Object>() {
                                public void onCompleted() {
                                    unsubscribe();
                                }

                                public void onError(Throwable throwable) {
                                }

                                public void onNext(Object obj) {
                                    onOperationDone();
                                }
                            });
                    break;
            }
        }
    };
    private View grayLayer;
    private GridLayoutManager gridLayoutManager;
    private Context appContext;
    private ImageView addFolderIcon;
    private ActionPopup addFolderMenu;
    /**
     * The album being shown; null until updateClassifyItemsData runs. Its name selects the special
     * cases "All" and "Private Album".
     */
    ClassifyItem classifyItem;
    private RelativeLayout emptyView;
    private GridSpacingItemDecoration itemDecoration;
    private View fragmentView;
    HomeActivity homeActivity;

    /**
     * Reuses one SimpleDialog until dismissProgressDialog clears the field. Only msg and title
     * vary between calls; cancelability and the cancel control are set the same way each time.
     */
    private void showProgress(String msg, String title,
                              boolean cancelable, boolean canceledOnTouchOutside) {
        if (progressDialog == null) {
            progressDialog = new SimpleDialog(homeActivity);
            // Cancelling clears operationCancelled, which makes a running processAssets or
            // deleteAssets loop stop at its next file.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    operationCancelled = false;
                }
            });
        }
        progressDialog.setCancelable(true);
        progressDialog.setCancelVisible(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setBody(msg);
        progressDialog.setHeading(title);
        progressDialog.show();
    }


    /**
     * Runs on a computation thread. Walks a copy of the selection and, per file, restores it when
     * it has a hidden extension (.leotmv or .xtmv) or hides it otherwise, then updates the media
     * store to match. Files whose outcome counts as done are collected and removed from fileList
     * on the main thread.
     */
    private void processAssets() {
        String mediaPath;
        HiddenAssetManager hiddenAssetManager = (HiddenAssetManager) ManagerFactory.get("mgr_local_privacy");
        ArrayList<AssetBean> selectList = classifyAdapter.getSelectedItems();
        try {
            MediaFileUtils.setMode(-1);
            if (selectList != null && selectList.size() > 0) {
                // iterator through alist for elements
                ArrayList<AssetBean> list = (ArrayList<AssetBean>) selectList.clone();
                // Iterates a clone, so changes to the adapter's selection list during the batch do
                // not disturb the loop.
                Iterator<AssetBean> iterator = list.iterator();
                ArrayList<AssetBean> deleteList = new ArrayList<AssetBean>();
                // Paired with registerMediaObserver after the loop, so the observer is off only
                // while this batch moves files.
                hiddenAssetManager.unregisterMediaObserver();
                while (iterator.hasNext()) {
                    AssetBean path = iterator.next();
                    // Stops the batch once the progress dialog has been cancelled; files already
                    // handled stay handled.
                    if (!operationCancelled) {
                        break;
                    }
                    int flag = -1;
                    mediaPath = path.getPath();

                    // 隐藏单个图片或视频文件
                    AppLog.debug("testHidePic", "filepath : " + mediaPath);

                    // flag records the direction: 1 for restoring a hidden file, 0 for hiding a
                    // visible one.
                    if (mediaPath.endsWith(".leotmv") || mediaPath.endsWith(".xtmv")) {
                        mediaPath = HiddenAssetManager.restoreAsset(mediaPath);
                        flag = 1;
                    } else {
                        mediaPath = hiddenAssetManager.hideImage(mediaPath);
                        flag = 0;
                    }
                    AppLog.debug("testHidePic", "result : " + mediaPath);
                    AppLog.debug("testHidePic", "---------------------------------------");
                    // A null, "-1" or "2" result leaves the item in the list and moves on to the
                    // next file; every other result is treated below.
                    if ((mediaPath != null) && (!("-1".equals(mediaPath))) && !("2".equals(mediaPath))) {
                        // For a hide returning "0", the original path is stored in the
                        // hidden-image table and the item is removed; for a restore returning "0",
                        // the item is skipped and stays in the list.
                        if ("0".equals(mediaPath)) {
                            // 记录图片的原路径
                            if (flag == 0) {
                                ContentValues values = new ContentValues();
                                values.put("image_path", path.getPath());
                                App.getInstance().getContentResolver().insert(PrivacyConstants.HIDE_IMAGE_URI, values);
                                deleteList.add(path);
                            }
                            continue;
                        } else if ("4".equals(mediaPath)) {
                            // flag is 0 or 1 on every pass, so a "4" result always ends the whole
                            // batch and leaves the later files untouched.
                            if (flag == 0 || flag == 1) {
                                break;
                            }
                        } else if (flag == 0) {
                            // Any other result is taken as the file's new path: a hide registers
                            // it with insertVideoEntry and a restore with insertImageEntry, and
                            // both drop the old path's media entry.
                            MediaFileUtils.insertVideoEntry(mediaPath, appContext);
                            MediaFileUtils.removeMediaEntry(path.getPath(), appContext);
                        } else {
                            MediaFileUtils.insertImageEntry(mediaPath, appContext);
                            MediaFileUtils.removeMediaEntry(path.getPath(), appContext);
                        }
                        // Reached only for the new-path cases; "4" breaks before it and "0"
                        // continues past it.
                        deleteList.add(path);
                    }
                }
                // Only files that were actually processed leave fileList. The removal and an
                // adapter notify are posted to the main thread.
                if (deleteList.size() > 0) {
                    removeFromListOnMainThread(deleteList);
                }
                hiddenAssetManager.registerMediaObserver();
            }
        } catch (Exception e) {
            // Caught here so the surrounding Rx job still emits and onOperationDone still runs.
            e.printStackTrace();
        }
    }

    /** fileList is the adapter's list, so it changes only on the main thread. */
    private void removeFromListOnMainThread(final List<AssetBean> removed) {
        TaskExecutor.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // removeAll matches by equals, so each entry equal to one of the removed beans
                // leaves the list.
                fileList.removeAll(removed);
                classifyAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Delete counterpart of processAssets, also on a computation thread: until the dialog is
     * cancelled, each selected file is deleted through HiddenAssetManager.deleteHiddenFile, its
     * media entry is dropped, and it is added to deleteList without checking a result.
     */
    private void deleteAssets() {
        HiddenAssetManager hiddenAssetManager = (HiddenAssetManager) ManagerFactory.get("mgr_local_privacy");
        ArrayList<AssetBean> selectList = classifyAdapter.getSelectedItems();
        try {
            if (selectList != null && selectList.size() > 0) {
                // iterator through alist for elements
                ArrayList<AssetBean> list = (ArrayList<AssetBean>) selectList.clone();
                Iterator<AssetBean> iterator = list.iterator();
                ArrayList<AssetBean> deleteList = new ArrayList<AssetBean>();
                hiddenAssetManager.unregisterMediaObserver();
                while (iterator.hasNext()) {
                    AssetBean path = iterator.next();
                    if (!operationCancelled) {
                        break;
                    }
                    String mediaPath = path.getPath();

                    AppLog.debug("testHidePic", "filepath : " + mediaPath);

                    HiddenAssetManager.deleteHiddenFile(mediaPath);
                    MediaFileUtils.removeMediaEntry(path.getPath(), appContext);
                    deleteList.add(path);
                }
                if (deleteList.size() > 0) {
                    removeFromListOnMainThread(deleteList);
                }
                AppLog.verbose(TAG, "mAssetList size = " + fileList.size());
                hiddenAssetManager.registerMediaObserver();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Manager lookups and the activity cast happen once here; homeActivity is used later by
        // the dialogs and by isNavigating.
        lockManager = ((LockManager) ManagerFactory.get("mgr_lock"));
        appContext = App.getInstance();
        homeActivity = (HomeActivity) getActivity();
        moveResultHandler = new MoveResultHandler(this);
        // A Counter event closes the lock overlay: the edit icon is shown, lockContainer hidden
        // and the lock manager marked inactive. HomeActivity.settingLock decides whether the
        // set-lock or the unlock success event is sent, and is reset afterwards.
        lockEventSubscription = RxBus.getInstance().observe(Counter.class).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1() {
            @Override
            public void call(Object obj) {
                titleBar.setOptionImageVisibility(View.VISIBLE);
                lockContainer.setVisibility(View.GONE);
                lockManager.setActive(false);

                // showLock sets Counter.count to 1 when it shows a lock fragment, and the success
                // event is sent only when the count is 1.
                if (Counter.count == 1) {
                    if (((HomeActivity) getActivity()).settingLock) {
                        SdkWrapper.onEvent("glry_pri_setlock_suc");
                    } else {
                        SdkWrapper.onEvent("glry_pri_unlock_suc");
                    }
                }
                ((HomeActivity) getActivity()).settingLock = false;
            }
        });
        // A Poller event asks for a reload. The "All" album only redraws its current list on the
        // main thread; any other album refetches from HiddenAssetManager and is filtered in
        // onFetchDone.
        this.reloadEventSubscription = RxBus.getInstance().observe(Poller.class).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1()
            {
                @Override
                public void call(Object obj)
                {
                    AppLog.debug(TAG, "receive ReloadHideFileEvent, let's refresh");
                    if ((classifyItem != null) && (classifyItem.name.equals("All")))
                    {
                        asyncLoadShare();
                        return;
                    }
                    AppLog.verbose(TAG, "receive2 ReloadHideFileEvent, let's refresh");
                    asyncLoad();
                }
            });
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_classify_file_gallery, container, false);
        return view;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        fragmentView = view;
        // Views must exist before the title bar is wired, since toggleEditMode and onBackPressed
        // use the adapter and bottom bar built here.
        initViews();

        titleBar = (CommonTitleBar) view.findViewById(R.id.titleBar);
        if (titleTheme == 18) {
            titleBar.setOptionImage(R.drawable.title_edit_button_default);
        } else {
            titleBar.setOptionImage(R.drawable.title_edit_button_transparent);
        }
        titleBar.setOptionListener(new View.OnClickListener() {
            public void onClick(View v) {
                toggleEditMode();
            }
        });

        // The back arrow first leaves edit mode or closes the add-folder popup; only when
        // onBackPressed reports nothing handled does it close the album.
        titleBar.setBackViewListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!onBackPressed()) {
                    onBackClick();
                }
            }
        });
    }

    /**
     * Builds the grid: three columns, 3 dp spacing and a new FileSelectAdapter over fileList.
     * updateClassifyItemsData calls it again for an empty album, which replaces the layout manager
     * and adapter; the spacing decoration is added only once because itemDecoration stays set.
     */
    private void initViews() {
        gridLayoutManager = new GridLayoutManager(appContext, 3);
        emptyView = ((RelativeLayout) fragmentView.findViewById(R.id.empty_view));
        editBottomBar = ((LinearLayout) fragmentView.findViewById(R.id.layout_bottom_operation));
        // The bottom action bar starts hidden; setmEditmode shows it on entering edit mode.
        editBottomBar.setVisibility(View.GONE);
        moveButton = ((RelativeLayout) fragmentView.findViewById(R.id.move_btn));
        moveButton.setOnClickListener(this);
        hideButton = ((RelativeLayout) fragmentView.findViewById(R.id.layout_move_out));
        hideButton.setOnClickListener(this);
        grayLayer = fragmentView.findViewById(R.id.view_gray_layer);
        addFolderIcon = ((ImageView) fragmentView.findViewById(R.id.img_add_folder));
        addFolderButton = ((RelativeLayout) fragmentView.findViewById(R.id.add_folder_btn));
        addFolderButton.setOnClickListener(this);
        recyclerView = ((CustomRecyclerView) fragmentView.findViewById(R.id.recycler_view));
        moveLabel = ((TextView) fragmentView.findViewById(R.id.move_label));
        hideLabel = ((TextView) fragmentView.findViewById(R.id.hide_label));
        bottomDivider = fragmentView.findViewById(R.id.line);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(gridLayoutManager);
        // Keeps up to 30 off-screen item views cached before they go back to the recycled pool.
        recyclerView.setItemViewCacheSize(30);
        int spacing = DensityUtils.dpToPx(appContext, 3.0F);
        if (itemDecoration == null) {
            itemDecoration = new GridSpacingItemDecoration(3, spacing, true);
            recyclerView.addItemDecoration(itemDecoration);
        }
        // This fragment is both the item click and the long-click listener for every cell.
        classifyAdapter = new FileSelectAdapter(appContext, this.fileList, false, this, this);
        recyclerView.setAdapter(classifyAdapter);

        rootView = fragmentView.findViewById(R.id.fl_fragment_root);
        lockContainer = (FrameLayout) fragmentView.findViewById(R.id.fl_fragment_container);
    }

    /**
     * Label of the hide/delete button; setBottomButtonsEnabled enables it together with the
     * button.
     */
    private TextView hideLabel;

    /**
     * Closes the album through HomeActivity.animateClassifyGid(View.GONE). For a non-empty private
     * album, when device admin is not active and DeviceProtectUtil says the tip is due, a dialog
     * asking to enable device admin is shown instead and the album stays open until its cancel
     * button is pressed.
     */
    public void onBackClick() {
        if (isPrivateAlbum() && fileList.size() > 0
                && !DeviceProtectUtil.Instance.isAdminActive(getActivity())
                && DeviceProtectUtil.Instance.shouldShowProtectTip()) {
            SdkWrapper.onEvent("device_dialog_show");

            final MessageDialog2 messageDialog = new MessageDialog2(getActivity());
            messageDialog.setTitleRes(R.string.dialog_title_avoid_uninstall);
            messageDialog.setMessageRes(R.string.dialog_message_avoid_uninstall);
            messageDialog.setPrimaryRes(R.string.dialog_btn_cancel);
            messageDialog.setSecondaryRes(R.string.dialog_btn_enable);
            messageDialog.show();
            // Records when the tip was last shown and how many times, under the two preference
            // keys.
            PrefsUtils.put("last.show.protect.tip.time", new Date().getTime());
            PrefsUtils.put("show.protect.tip.count",
                    PrefsUtils.getInt("show.protect.tip.count") + 1);
            messageDialog.setOnButtonListener(new MessageDialog2.OnButtonListener() {
                @Override
                public void onButtonClick(int which) {
                    switch (which) {
                        // Enable requests device admin with request code 10003; the dialog and the
                        // album stay as they are.
                        case 1:
                            SdkWrapper.onEvent("device_dialog_enable");
                            DeviceProtectUtil.Instance.requestDeviceAdmin(getActivity(),
                                    10003);
                            break;
                        case 0:
                            SdkWrapper.onEvent("device_dialog_cancel");
                            messageDialog.dismiss();
                            homeActivity.animateClassifyGid(View.GONE);
                            break;
                    }
                }
            });
            // Returning here leaves closing the album to the dialog's cancel button.
            return;
        }
        homeActivity.animateClassifyGid(View.GONE);
    }

    /**
     * Flips edit mode and swaps the title button icon: a cancel icon on entering, the edit icon on
     * leaving. On leaving, the button is hidden if the album is empty, since there is nothing left
     * to select.
     */
    void toggleEditMode() {
        if (getmEditmode()) {
            if (fileList.size() > 0) {
                titleBar.setOptionImageVisibility(View.VISIBLE);
            } else {
                titleBar.setOptionImageVisibility(View.GONE);
            }
            if (titleTheme == 18) {
                titleBar.setOptionImage(R.drawable.title_edit_button_default);
            } else {
                titleBar.setOptionImage(R.drawable.title_edit_button_transparent);
            }
        } else {
            if (titleTheme == 18) {
                titleBar.setOptionImage(R.drawable.title_cancel_button_default);
            } else {
                titleBar.setOptionImage(R.drawable.title_cancel_button_transparent);
            }
        }
        // Same as passing !getmEditmode(); setmEditmode does the bar, checkbox and adapter work.
        setmEditmode(!getmEditmode() ? true : false);
    }


    /**
     * Loads an album into the view, with x and y as the start of the expand animation. The private
     * album gets theme 17 and a lock overlay through showLock; every other album gets theme 18
     * with the overlay hidden. The album's files are copied into fileList, the grid animates
     * outward when there are any, and the bottom buttons start disabled.
     */
    public void updateClassifyItemsData(ClassifyItem classifyItem, int x, int y) {
        this.classifyItem = classifyItem;
        centerX = x;
        centerY = y;
        // The "All" album has no add-folder button.
        if ((classifyItem != null) && (classifyItem.name.equals("All"))) {
            addFolderButton.setVisibility(View.GONE);
        } else {
            addFolderButton.setVisibility(View.VISIBLE);
        }

        if (classifyItem != null) {
            if (classifyItem.name.equals("Private Album")) {
                titleTheme = 17;
                rootView.setBackgroundResource(R.color.default_hl);
                titleBar.getDivider().setBackgroundResource(R.color.background_dark_gray_default);
                titleBar.setBackArrowImg(R.drawable.arrow_back_default);
                titleBar.setTitleColor(android.R.color.white);
                titleBar.setOptionImage(R.drawable.title_edit_button_transparent);
                SdkWrapper.onEvent("glry_pri_cli");
                showLock();
            } else {
                titleBar.setOptionImageVisibility(View.VISIBLE);
                titleTheme = 18;
                rootView.setBackgroundResource(android.R.color.white);
                titleBar.getDivider().setBackgroundResource(R.color.background_default);
                titleBar.setBackArrowImg(R.drawable.arrow_back_blue);
                titleBar.setTitleColor(R.color.default_hl);
                titleBar.setOptionImage(R.drawable.title_edit_button_default);
                lockContainer.setVisibility(View.GONE);
            }

            // fileList is refilled in place rather than replaced, so the adapter keeps working on
            // the same list object.
            fileList.clear();
            fileList.addAll(this.classifyItem.files);

            if (fileList.size() > 0) {
                // Animates a fraction from 0 to 1 over 300 ms; each frame places every visible
                // child on the line from (centerX, centerY) to its laid-out position.
                ValueAnimator animator = ValueAnimator.ofFloat(new float[]{0.0F, 1.0F});
                animator.setDuration(300L);
                animator.setInterpolator(new LinearInterpolator());
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int childCount = recyclerView.getChildCount();
                        if (childCount > 0) {
                            for (int i = 0; i < childCount; i++) {
                                View child = recyclerView.getChildAt(i);
                                float fraction = ((Float) animation.getAnimatedValue()).floatValue();
                                // j and k are the offsets from the start point to the child's
                                // laid-out center. Example: left 100, width 200, centerX 50 gives
                                // j = 100 + 100 - 50 = 150; x is then 50 - 100 = -50 at fraction
                                // 0, centering the child on centerX, and 50 + 150 - 100 = 100 at
                                // fraction 1, its own left.
                                int j = (child.getWidth() >> 1) + child.getLeft() - centerX;
                                int k = (child.getHeight() >> 1) + child.getTop() - centerY;
                                child.setX(centerX + j * fraction - (child.getWidth() >> 1));
                                child.setY(centerY + k * fraction - (child.getHeight() >> 1));
                            }
                        }
                    }
                });
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // Touches on the grid are swallowed while items are moving, so nothing can
                        // be tapped mid-flight; the end and cancel callbacks remove this blocker.
                        recyclerView.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                return true;
                            }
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
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                animator.start();
            } else {
                // An empty album rebuilds the grid views and adapter instead of animating.
                initViews();
            }
            if (this.fileList.size() > 0) {
                // A locked private album keeps its edit button hidden until the Counter event
                // shows it.
                if (isPrivateAlbum() && lockManager.isActive()) {
                    titleBar.setOptionImageVisibility(View.GONE);
                } else {
                    titleBar.setOptionImageVisibility(View.VISIBLE);
                }
                emptyView.setVisibility(RelativeLayout.GONE);
            } else {
                AppLog.verbose(TAG, "mAssetList.size() :" + this.fileList.size());
                titleBar.setOptionImageVisibility(View.GONE);
                emptyView.setVisibility(RelativeLayout.VISIBLE);
            }

            titleBar.setTitle(classifyItem.name);
            // A freshly loaded album has no selection, so both bottom actions, their labels and
            // the divider start disabled.
            moveButton.setEnabled(false);
            hideButton.setEnabled(false);
            moveLabel.setEnabled(false);
            hideLabel.setEnabled(false);
            bottomDivider.setEnabled(false);
        }
    }

    /**
     * Acts only for the private album while the lock manager is active. Lock type -1 shows
     * LockSettingFragment to create a lock, any other type shows LockScreenFragment to unlock;
     * either one goes into lockContainer through the child fragment manager, and
     * HomeActivity.settingLock tells the Counter handler which analytics event to send.
     */
    public void showLock() {
        boolean isPrivacy = isPrivateAlbum();
        if (isPrivacy && lockManager.isActive()) {
            titleBar.setOptionImageVisibility(View.GONE);
            Counter.count = 1;
            if (lockManager.getLockType() == -1) {
                SdkWrapper.onEvent("glry_pri_setlock_shw");
                ((HomeActivity) getActivity()).settingLock = true;
                LockSettingFragment lockSettingFragment = new LockSettingFragment();
                FragmentManager fragmentManager = getChildFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.fl_fragment_container, lockSettingFragment);
                transaction.commit();
                lockContainer.setVisibility(View.VISIBLE);
            } else {
                SdkWrapper.onEvent("glry_pri_unlock_shw");
                ((HomeActivity) getActivity()).settingLock = false;
                LockScreenFragment lockScreenFragment = new LockScreenFragment();
                FragmentManager fragmentManager = getChildFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.fl_fragment_container, lockScreenFragment);
                transaction.commit();
                lockContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Empties the grid and scrolls it to the top, and leaves edit mode if it was on, restoring the
     * edit icon for the current theme.
     */
    public void clearData() {
        recyclerView.scrollToPosition(0);
        fileList.clear();
        classifyAdapter.notifyDataSetChanged();

        if (getmEditmode()) {
            if (titleTheme == 18) {
                titleBar.setOptionImage(R.drawable.title_edit_button_default);
            } else {
                titleBar.setOptionImage(R.drawable.title_edit_button_transparent);
            }
            setmEditmode(false);
        }
    }

    /**
     * Returns true only when it left edit mode. Otherwise it dismisses the add-folder popup if one
     * was ever created and returns false, so the caller goes on to close the album.
     */
    public boolean onBackPressed() {
        boolean handled = false;
        if (editMode) {
            handled = true;
            // An empty album shows no edit button once edit mode ends.
            if (fileList.size() == 0) {
                titleBar.setOptionImageVisibility(View.GONE);
            }
            if (titleTheme == 18) {
                titleBar.setOptionImage(R.drawable.title_edit_button_default);
            } else {
                titleBar.setOptionImage(R.drawable.title_edit_button_transparent);
            }
            setmEditmode(!getmEditmode() ? true : false);
        } else if (addFolderMenu != null) {
            addFolderMenu.dismiss();
        }
        return handled;
    }

    /**
     * Runs the pending reload after coming back from the external app started by the bottom bar.
     * That button acts only with a selection, and selections exist only in edit mode, so the
     * toggle here leaves edit mode.
     */
    public void onResume() {
        super.onResume();
        if (reloadOnResume) {
            reloadOnResume = false;
            final HiddenAssetManager hiddenAssetManager =
                    (HiddenAssetManager) ManagerFactory.get("mgr_local_privacy");
            hiddenAssetManager.notifyHiddenAssetsChange();
            toggleEditMode();
        }
    }

    public void onDestroy() {
        super.onDestroy();

        if ((editDialog != null) && (editDialog.isShowing())) {
            editDialog.dismiss();
        }

        // Both RxBus subscriptions are released here; their handlers touch the title bar, the lock
        // container and the activity.
        RxBus.getInstance().unsubscribeAll(reloadEventSubscription, lockEventSubscription);
    }

    /**
     * Fetches on a TaskExecutor worker; the manager reports back through onFetchDone, since this
     * fragment is passed as the callback.
     */
    public void asyncLoad() {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final HiddenAssetManager hiddenAssetManager =
                        (HiddenAssetManager) ManagerFactory.get("mgr_local_privacy");
                hiddenAssetManager.fetchHiddenAssets(ClassifyGidFragment.this);
            }
        });
    }

    /**
     * Runs no fetch: it only redraws fileList on the main thread, and it is used for the "All"
     * album in place of a refetch.
     */
    public void asyncLoadShare() {
        TaskExecutor.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                refreshList();
            }
        });
    }

    /**
     * Notifies the adapter of a full change and swaps between the grid and the empty view. The
     * edit button is shown for a non-empty list but is not hidden here for an empty one.
     */
    private void refreshList() {
        classifyAdapter.notifyDataSetChanged();

        if (fileList.size() > 0) {
            titleBar.setOptionImageVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ignored while the album container is hidden or fading. In edit mode it toggles the item's
     * selection; otherwise it opens PictureViewPager on the whole album at this position.
     */
    public void onItemClick(int pos) {
        if (isNavigating()) {
            return;
        }
        if (editMode) {
            // Children are indexed from the first visible position, so pos minus that position
            // gives the child index; a negative offset skips the toggle. Example: first visible 9
            // and pos 11 give child 2.
            if ((pos - gridLayoutManager.findFirstVisibleItemPosition()) >= 0) {
                View view = recyclerView.getChildAt(pos -
                        gridLayoutManager.findFirstVisibleItemPosition());
                if (recyclerView.getChildViewHolder(view) != null) {
                    MediaViewHolder mHolder = (MediaViewHolder) recyclerView.getChildViewHolder(view);
                    // toggleSelection returns the new state, which picks the checkbox image drawn
                    // on the holder's playIcon.
                    if (classifyAdapter.toggleSelection(pos)) {
                        mHolder.playIcon.setImageResource(R.drawable.checkbox_seleted_blue);
                    } else {
                        mHolder.playIcon.setImageResource(R.drawable.checkbox_normal_transparent);
                    }
                }
            }
            // The move and hide/delete buttons are enabled only while something is selected.
            if (classifyAdapter.getSelectedItems().size() > 0) {
                setBottomButtonsEnabled(true);
            } else {
                setBottomButtonsEnabled(false);
            }

            View childView = recyclerView.getChildAt(pos - gridLayoutManager.findFirstVisibleItemPosition());
            ViewPropertyAnimator animator = childView.animate();
            animator.scaleX(1.0F).scaleY(1.0F)
                    .setDuration(150L)
                    .start();
        } else {
            // The viewer gets every path in album order plus the start position, and the tapped
            // item's thumb path under key_classify.
            Intent intent = new Intent(getActivity(), PictureViewPager.class);
            ArrayList<String> list = new ArrayList<String>();
            int count = fileList.size();
            for (int i = 0; i < count; i++) {
                list.add(fileList.get(i).getPath());
            }

            intent.putExtra("key_classify", fileList.get(pos).getThumbPath());
            intent.putStringArrayListExtra("list", list);
            intent.putExtra("pos", pos);

            // Center of the tapped cell for the viewer. Example: left 120, width 240, top 0,
            // height 240 gives posX 240 and posY 120 plus the title bar's height.
            int offsetPos = pos - gridLayoutManager.findFirstVisibleItemPosition();
            View view = recyclerView.getChildAt(offsetPos);

            if (view != null) {
                int itemWidth = view.getWidth();
                int itemHeight = view.getHeight();
                int posX = view.getLeft() + (itemWidth >> 1);
                int posY = view.getTop() + (itemHeight >> 1);

                intent.putExtra("posX", posX);
                intent.putExtra("posY", posY + titleBar.getHeight());
                intent.putExtra("itemW", itemWidth);
                intent.putExtra("itemH", itemHeight);
            }

            // Answered in onActivityResult with request code 4; the default activity transition is
            // turned off.
            startActivityForResult(intent, PHOTO_REQUEST_VIEWPAGER);
            getActivity().overridePendingTransition(0, 0);
            // Files with a hidden-video extension send the video analytics event; all others count
            // as pictures.
            if (fileList.get(pos).getPath().endsWith(".leotmv")
                    || fileList.get(pos).getPath().endsWith(".xtmv")) {
                SdkWrapper.onEvent("glry_viewvid_clk");
            } else {
                SdkWrapper.onEvent("glry_viewpic_clk");
            }
        }
    }

    /**
     * Enables or disables both bottom buttons, their labels and the divider as one group.
     */
    private void setBottomButtonsEnabled(boolean enable) {
        if (enable) {
            moveButton.setEnabled(true);
            hideButton.setEnabled(true);
            moveLabel.setEnabled(true);
            hideLabel.setEnabled(true);
            bottomDivider.setEnabled(true);
        } else {
            moveButton.setEnabled(false);
            hideButton.setEnabled(false);
            moveLabel.setEnabled(false);
            hideLabel.setEnabled(false);
            bottomDivider.setEnabled(false);
        }
    }


    /**
     * Does nothing when the mode is unchanged. Otherwise it sets the adapter's selection mode,
     * rebinds items outside the visible range and handles the visible cells directly with
     * displayCheckBok. Entering shows the bottom bar with its buttons disabled; leaving clears the
     * selection, hides the bar and brings back the add-folder button except in the "All" album.
     */
    public void setmEditmode(boolean editMode) {
        if (this.editMode != editMode) {
            this.editMode = editMode;
            classifyAdapter.setSelectionMode(editMode);
            // Example: first visible 6, last visible 14 and 30 items rebind items 0 to 5 and 15 to
            // 29. With nothing laid out both positions are RecyclerView.NO_POSITION (-1), so only
            // the second call runs, and it covers all items from 0.
            int range1 = gridLayoutManager.findFirstVisibleItemPosition();
            if (range1 > 0) {
                classifyAdapter.notifyItemRangeChanged(0, range1);
            }
            int range2Ind = gridLayoutManager.findLastVisibleItemPosition();
            if (range2Ind < classifyAdapter.getItemCount()) {
                classifyAdapter.notifyItemRangeChanged(range2Ind + 1,
                        classifyAdapter.getItemCount() - 1 - range2Ind);
            }
            if (editMode) {
                editBottomBar.setVisibility(View.VISIBLE);
                addFolderButton.setVisibility(View.GONE);
                displayCheckBok(true);
                moveButton.setEnabled(false);
                hideButton.setEnabled(false);
            } else {
                classifyAdapter.clearSelection();
                // Reads classifyItem.name, so leaving edit mode needs an album to be loaded.
                if (!classifyItem.name.equals("All")) {
                    addFolderButton.setVisibility(View.VISIBLE);
                }
                editBottomBar.setVisibility(View.GONE);
                displayCheckBok(false);
                setBottomButtonsEnabled(false);
            }
        }
    }

    /**
     * Shows the select icon on each visible cell, reset to the unchecked image, or hides it on
     * each visible cell.
     */
    public void displayCheckBok(boolean isSetVisi) {
        int childCount = recyclerView.getChildCount();
        if (isSetVisi) {
            for (int i = 0; i < childCount; i++) {
                recyclerView.getChildAt(i).findViewById(R.id.iv_select_icon).setVisibility(View.VISIBLE);
                ((ImageView) recyclerView.getChildAt(i).findViewById(R.id.iv_select_icon))
                        .setImageResource(R.drawable.checkbox_normal_transparent);
            }
        } else {
            for (int j = 0; j < childCount; j++) {
                recyclerView.getChildAt(j).findViewById(R.id.iv_select_icon).setVisibility(View.GONE);
            }
        }
    }

    public boolean getmEditmode() {
        return this.editMode;
    }

    /**
     * Ignored while the album container is hidden or fading. The add-folder button opens
     * ActionPopup, the move button opens MoveToPopup, and the hide/delete button either hands off
     * to an external app or asks to confirm a delete.
     */
    public void onClick(View view) {
        if (isNavigating()) {
            return;
        }
        switch (view.getId()) {
            case R.id.add_folder_btn: {
                SdkWrapper.onEvent("glry_add_fld");
                if (this.addFolderMenu == null) {
                    this.addFolderMenu = new ActionPopup();
                    addFolderMenu.setListener(this);
                }
                this.addFolderMenu.show(getActivity(), getView(), this.addFolderIcon,
                        -1, 80);
                // The add-folder icon turns 135 degrees over 300 ms as the popup opens.
                addFolderIcon.animate().rotation(135.0F).setDuration(300L).start();
            }
            break;
            case R.id.move_btn: {
                if (classifyAdapter.getSelectedItems().size() > 0) {
                    if (titleTheme == 17) {
                        SdkWrapper.onEvent("glry_pri_move");
                    } else {
                        SdkWrapper.onEvent("glry_setting_moveto");
                    }
                    // The popup and its listener are made once and reused; the listener reads the
                    // selection when an item is clicked, not when it was created.
                    if (moveMenu == null) {
                        moveMenu = new MoveToPopup(rootView);
                        moveMenu.setListener(new MoveToPopup.Listener() {
                            @Override
                            public void onFirstItemClick(int theme) {
                                ClassifyGidFragment.this.moveMenu.hide();

                                final ArrayList<AssetBean> mSelectList = classifyAdapter.getSelectedItems();

                                // A theme of 18 moves the selection into "Private Album" on a
                                // worker through MoveToPrivateTask; any other theme opens
                                // ChooseClassifyActivity to pick a target, which is answered in
                                // onActivityResult with request code 18.
                                if (theme == 18) {
                                    showProgress(getString(R.string.dialog_move), getString(R.string.ambition_processing) + "...", true, true);
                                    SdkWrapper.onEvent("glry_setting_movetopri");
                                    TaskExecutor.execute(new MoveToPrivateTask(ClassifyGidFragment.this, mSelectList));
                                } else {
                                    SdkWrapper.onEvent("glry_pri_move_base");
                                    Intent intent = new Intent(getActivity(), ChooseClassifyActivity.class);
                                    intent.putExtra("extra_choose_list", mSelectList);
                                    intent.putExtra("extra_from", 4);
                                    startActivityForResult(intent, 18);
                                }
                            }

                            @Override
                            public void onSecondItemClick() {
                                if (titleTheme == 17) {
                                    SdkWrapper.onEvent("glry_pri_move_systemglry");
                                } else {
                                    SdkWrapper.onEvent("glry_setting_movetosys");
                                }
                                ClassifyGidFragment.this.moveMenu.hide();
                                // The second item restores the selection after confirmation,
                                // through processAssets.
                                showConfirmDialog(UNHIDE_ACTION);
                            }
                        });
                    }
                    // The current theme is set on every show, because the same popup serves both
                    // kinds of album.
                    moveMenu.setAttribute(titleTheme);
                    if (!moveMenu.isShowing()) {
                        moveMenu.show();
                    }
                }
            }
            break;
            case R.id.layout_move_out: {
                if (classifyAdapter.getSelectedItems().size() > 0) {

                    // When a particular external package is installed with a version code from 80
                    // to 89, its activity is launched instead of deleting here. Example: version
                    // code 85 launches it, while 90 falls through to the delete dialog.
                    if (AppCommonUtils.isPackageInstalled(getActivity(), "com.leo.appmaster")) {
                        int VERSION_CODE = AppCommonUtils.getPackageVersionCode(getActivity(), "com.leo.appmaster");
                        if (80 <= VERSION_CODE && VERSION_CODE < 90) {
                            LockManager lm = (LockManager) ManagerFactory.get("mgr_lock");
                            // Asks the lock manager to skip its next lock screen; reloadOnResume
                            // then makes onResume refresh when this fragment comes back.
                            lm.skipNextLockScreen();

                            Intent intent = new Intent(Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_LAUNCHER);
                            ComponentName cn = new ComponentName("com.leo.appmaster", "com.leo.appmaster.imagehide.ImageHideMainActivity");
                            intent.setComponent(cn);

                            reloadOnResume = true;
                            startActivity(intent);
                            return;
                        }
                    }

                    showConfirmDialog(DELETE_ACTION);
                    SdkWrapper.onEvent("glry_dlt");
                }

            }
            break;
        }
    }

    /**
     * Main-thread finish for each batch: clears the selection, disables the bottom buttons,
     * redraws, asks HiddenAssetManager to broadcast the change, closes the progress dialog and
     * shows a done toast.
     */
    private void onOperationDone() {
        classifyAdapter.clearSelection();
        setBottomButtonsEnabled(false);
        refreshList();

        final HiddenAssetManager hiddenAssetManager = (HiddenAssetManager) ManagerFactory.get("mgr_local_privacy");
        hiddenAssetManager.notifyHiddenAssetsChange();

        dismissProgressDialog();
        Toast.makeText(getActivity(), R.string.ambition_finish_task, Toast.LENGTH_SHORT).show();
    }


    /**
     * Keeps only the entries whose paths are still in list, the paths the viewer returns. The
     * check runs only when list is shorter than fileList, so equal lengths leave the grid
     * untouched. Example: 10 files and 8 returned paths remove the 2 missing ones.
     */
    public void resetAllFileList(ArrayList<String> list) {
        //list 中缺少什么 把all相册中的元素删除
        if (list.size() < fileList.size()) {
            // Iterator.remove is used because removing through fileList inside this loop would
            // throw ConcurrentModificationException.
            Iterator<AssetBean> iterator = fileList.iterator();
            while (iterator.hasNext()) {
                AssetBean next = iterator.next();
                if (!list.contains(next.getPath())) {
                    iterator.remove();
                }
            }
            refreshList();
        }
    }


    /**
     * One ConfirmDialog is kept, and its listener and texts are replaced on each call. which == 1
     * is the confirm choice: it shows the progress dialog, sets operationCancelled and posts the
     * matching message to operationHandler.
     */
    private void showConfirmDialog(final int action) {
        if (editDialog == null) {
            editDialog = new ConfirmDialog(getActivity());
        }
        // Taken when the dialog opens; the listener checks its size when confirm is pressed.
        final ArrayList<AssetBean> selectedItems = classifyAdapter.getSelectedItems();
        editDialog.setChoiceListener(new ConfirmDialog.ChoiceListener() {

            @Override
            public void onClick(int which) {
                if (which == 1) {
                    if (selectedItems.size() > 0) {
                        if (action == UNHIDE_ACTION) {
                            showProgress(getString(R.string.dialog_move), getString(R.string.dialog_message_process_cancel_hide) + "...", true, true);

                            // Has to be true before the message is sent, because the worker loops
                            // stop as soon as it is false.
                            operationCancelled = true;
                            if (operationHandler != null) {
                                Message msg = new Message();
                                msg.what = START_CANCEL_OR_HIDE_PIC;
                                operationHandler.sendMessage(msg);
                            }
                        } else if (action == DELETE_ACTION) {
                            showProgress(getString(R.string.dialog_move),
                                    getString(R.string.dialog_title_delete) + "...", true, true);
                            operationCancelled = true;
                            if (operationHandler != null) {
                                Message msg = new Message();
                                msg.what = START_DELETE_PIC;
                                operationHandler.sendMessage(msg);
                            }
                        }
                    }
                }
            }
        });
        editDialog.setCanceledOnTouchOutside(false);
        if (action == UNHIDE_ACTION) {
            editDialog.setHeading(getString(R.string.dialog_title_cancel_hide));
            editDialog.setContent(getString(R.string.dialog_message_cancel_hide));
        } else if (action == DELETE_ACTION) {
            editDialog.setHeading(getString(R.string.dialog_title_delete));
            editDialog.setContent(getString(R.string.dialog_message_delete));
        }
        editDialog.show();
    }

    /**
     * Clearing the field makes the next showProgress build a new dialog with its cancel listener;
     * any exception from dismiss is ignored.
     */
    private void dismissProgressDialog() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Main-thread receiver for MoveToPrivateTask. It holds the fragment weakly, so a pending
     * message does nothing once the fragment has been collected.
     */
    private static final class MoveResultHandler extends Handler {
        private WeakReference<ClassifyGidFragment> fragmentRef = null;

        public MoveResultHandler(ClassifyGidFragment fragment) {
            fragmentRef = new WeakReference<ClassifyGidFragment>(fragment);
        }

        public final void handleMessage(Message msg) {
            ClassifyGidFragment fragment = fragmentRef.get();
            if (fragment != null) {
                switch (msg.what) {
                    // Message 17 carries the moved assets as obj: they leave fileList, the
                    // progress dialog closes with a success toast, then onOperationDone clears the
                    // selection and redraws.
                    case 17:
                        fragment.fileList.removeAll((List<AssetBean>) msg.obj);
                        fragment.dismissProgressDialog();
                        Toast.makeText(fragment.getActivity(), R.string.privacy_move_success, Toast.LENGTH_SHORT).show();
                        fragment.onOperationDone();
                        break;
                }
            }
        }
    }

    /**
     * Add-folder popup entry: opens ImageFolderActivity for this album's name, and does nothing in
     * edit mode.
     */
    public void firstItemAction() {
        if (!editMode) {
            Intent intent = new Intent(getActivity(), ImageFolderActivity.class);
            intent.putExtra("classify_name", classifyItem.name);
            startActivity(intent);
        }
    }

    /**
     * Video counterpart: opens VideoFolderActivity for this album's name, and does nothing in edit
     * mode.
     */
    public void secondItemAction() {
        if (!editMode) {
            Intent intent = new Intent(getActivity(), VideoFolderActivity.class);
            intent.putExtra("classify_name", classifyItem.name);
            startActivity(intent);
        }
    }

    public void thirdItemAction() {
    }

    /**
     * Popup opened: stops any fling so the grid stays still under the gray layer as it fades in.
     */
    @Override
    public void onDisplay() {
        recyclerView.stopScroll();
        displayGrayLayer(true);
    }

    @Override
    public void onDismiss() {
        displayGrayLayer(false);
    }

    /**
     * A returned path list prunes entries missing from it, and is accepted whether the request
     * code or the result code is 4. A ChooseClassifyActivity result (request 18 with RESULT_OK)
     * removes the selected items and then finishes the operation.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PHOTO_REQUEST_VIEWPAGER || resultCode == PHOTO_REQUEST_VIEWPAGER) {
            if (data != null) {
                ArrayList<String> list = data.getStringArrayListExtra("list");
                resetAllFileList(list);
            }
        }

        if (requestCode == 18 && resultCode == Activity.RESULT_OK) {
            ArrayList<AssetBean> selectedItems = classifyAdapter.getSelectedItems();
            fileList.removeAll(selectedItems);
            onOperationDone();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onFetchDone(List<AssetBean> fetchList) {
        // Keeps only assets whose type matches this album's name. fetchList is the manager's live
        // list, so it is filtered here while the fetch holds its lock; the swap into fileList and
        // the view update are posted to the main thread.
        final List<AssetBean> matched = new ArrayList<AssetBean>();
        for (int i = 0; i < fetchList.size(); i++) {
            AssetBean mediaModel = fetchList.get(i);
            // getThumbPath is compared with the album name. Example: with classifyItem.name
            // "Private Album", only assets whose thumb path is "Private Album" are kept.
            if (mediaModel.getThumbPath().equals(classifyItem.name)) {
                matched.add(mediaModel);
            }
        }
        TaskExecutor.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                fileList.clear();
                fileList.addAll(matched);
                refreshList();
            }
        });
    }

    /**
     * Worker that moves a selection into "Private Album". It copies the list at construction,
     * moves the files through ClassifyManager, then reports with message 17 while the fragment is
     * still reachable.
     */
    private static final class MoveToPrivateTask implements Runnable {
        private WeakReference<ClassifyGidFragment> fragmentRef = null;
        private List<AssetBean> assets = null;

        public MoveToPrivateTask(ClassifyGidFragment fragment, List<AssetBean> assetList) {
            fragmentRef = new WeakReference<ClassifyGidFragment>(fragment);
            assets = new ArrayList<AssetBean>();
            assets.addAll(assetList);
        }

        @Override
        public void run() {
            // An empty selection does nothing, and no message is sent.
            if (assets != null && assets.size() > 0) {
                ClassifyManager cm = ClassifyManager.getInstance();
                cm.moveFiles(assets, "Private Album");

                ClassifyGidFragment fragment = fragmentRef.get();
                if (fragment != null) {
                    // The moved assets travel with message 17 and leave fileList on the main
                    // thread, so the refresh in onOperationDone already sees the smaller list.
                    fragment.moveResultHandler.obtainMessage(17, assets).sendToTarget();
                }
            }
        }
    }

    /**
     * The first long press enters edit mode without selecting the item; later ones select like a
     * tap.
     */
    @Override
    public void onItemLongClick(int position) {
        if (!getmEditmode()) {
            this.toggleEditMode();
        } else {
            onItemClick(position);
        }
    }

    /**
     * False while no album is loaded.
     */
    public boolean isPrivateAlbum() {
        return classifyItem != null ? classifyItem.name.equals("Private Album") : false;
    }

    /**
     * Fades a gray overlay in or out over 300 ms. Fading in starts again from alpha 0; fading out
     * sets the layer GONE only at the end, so the whole fade stays visible.
     */
    public void displayGrayLayer(boolean visible) {
        if (visible) {
            grayLayer.setAlpha(0f);
            grayLayer.setVisibility(View.VISIBLE);
            grayLayer.animate().alpha(1).setDuration(300L).start();
        } else {
            grayLayer.animate().alpha(0).setDuration(300L).withEndAction(new Runnable() {
                @Override
                public final void run() {
                    grayLayer.setVisibility(View.GONE);
                }
            }).start();
        }
    }

    /**
     * True while HomeActivity's album container is hidden or not fully opaque; clicks on the grid
     * and bottom buttons are dropped then.
     */
    private boolean isNavigating() {
        return homeActivity.getClassifyGidContainer().getAlpha() < 1f
                || homeActivity.getClassifyGidContainer().getVisibility() != View.VISIBLE;
    }
}
