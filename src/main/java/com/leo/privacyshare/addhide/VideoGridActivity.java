/*
 * Shows the videos of one folder in a three-column grid, lets the user select them, and hides the
 * selection by renaming each file with an .xtmv suffix. onCreate loads the folder's assets from
 * the privacy manager into videoItems and into the adapter. Item clicks and the title bar's option
 * button change mSelectedItems, and updateTitleAndButton reflects the result. The confirm button
 * either hands the selection to ChooseClassifyActivity or, when a classify name came in the
 * intent, runs startHiding on a background executor. That worker posts list removals and then
 * message 27 to the main-thread handler, which calls onHideFinished to refresh the grid or finish.
 */
package com.leo.privacyshare.addhide;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.leo.imageloader.ImageLoader;
import com.leo.imageloader.ImageOptions;
import com.leo.imageloader.listener.BitmapDisplayer;
import com.leo.imageloader.listener.FailReason;
import com.leo.imageloader.listener.ImageAware;
import com.leo.imageloader.listener.ImageLoadingListener;
import com.leo.imageloader.listener.ImageScaleType;
import com.leo.imageloader.listener.ImageSize;
import com.leo.imageloader.listener.LoadedFrom;
import com.leo.privacyshare.R;
import com.leo.privacyshare.SettingsStore;
import com.leo.privacyshare.TaskExecutor;
import com.leo.privacyshare.base.ChooseClassifyActivity;
import com.leo.privacyshare.manager.HiddenAssetManager;
import com.leo.privacyshare.manager.ManagerFactory;
import com.leo.privacyshare.asset.AssetBean;
import com.leo.privacyshare.asset.FolderInfo;
import com.leo.privacyshare.sdk.SdkWrapper;
import com.leo.privacyshare.ui.activity.BaseActivity;
import com.leo.privacyshare.ui.activity.GridSpacingItemDecoration;
import com.leo.privacyshare.utils.AppLog;
import com.leo.privacyshare.utils.DensityUtils;
import com.leo.privacyshare.utils.MediaFileUtils;
import com.leo.privacyshare.widget.CommonTitleBar;
import com.leo.privacyshare.widget.CustomRecyclerView;
import com.leo.privacyshare.widget.dialog.ConfirmDialog;
import com.leo.privacyshare.widget.dialog.EmptyDialog;
import com.leo.privacyshare.widget.dialog.InputDialog;
import com.leo.privacyshare.widget.dialog.SimpleDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class VideoGridActivity extends BaseActivity implements View.OnClickListener, VideoItemHolder.ItemClickListener {
    private static final String TAG = VideoGridActivity.class.getSimpleName();
    private int mode;
    private FolderInfo folder;
    private Button confirmretry;
    private CommonTitleBar titlebar;
    CustomRecyclerView recyclerView;
    private VideoAdapter adapter;

    /**
     * Selected assets in tap order. They are found and removed with contains and remove, so
     * matching depends on AssetBean equality. The list is cleared after every hide run.
     */
    private ArrayList<AssetBean> mSelectedItems = new ArrayList<AssetBean>();
    /**
     * Adapter positions added and removed by onItemClick; cleared whenever the grid is rebuilt
     * after a hide run.
     */
    private List<Integer> mSelectedPositions = new ArrayList<Integer>();
    /**
     * Paths the worker has started to hide; a path is taken out again when its rename returns
     * false.
     */
    private ArrayList<String> mHiddenPaths = new ArrayList<String>();
    /**
     * Assets of the current folder. The worker removes hidden ones through the handler, and the
     * adapter receives a copy through setItems.
     */
    List<AssetBean> videoItems;

    /**
     * Empty means no category came with the intent, so confirming goes through
     * ChooseClassifyActivity first.
     */
    private String classifyName = "";
    /**
     * Static fields, filled from SettingsStore in each onCreate, so they hold whatever the latest
     * created instance read.
     */
    public static String lastPath;
    public static String secondLastPath;
    private ImageLoader mImageLoader;
    private ImageOptions displayOptions;
    private SimpleDialog mProgressDialog;
    private InputDialog tipDialog;
    boolean isHiding = false;
    private GridLayoutManager layoutManager;

    /**
     * Built while the activity is constructed on the main thread, so it runs on the main looper;
     * the worker uses it to get back to the UI. Message 27 carries a Boolean telling whether every
     * selected file was hidden.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 27:
                    Boolean success = (Boolean) msg.obj;
                    onHideFinished(success);
                    break;
            }
        }
    };
    private List<Object> mList = new ArrayList<Object>();
    private SettingsStore prefs;
    private EmptyDialog loadingDialog;
    private boolean isloading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_gridview);
        confirmretry = (Button) findViewById(R.id.confirmbutton);
        titlebar = (CommonTitleBar) findViewById(R.id.commontitlebar);
        recyclerView = (CustomRecyclerView) findViewById(R.id.gridView);
        // Three columns, matching the span count given to GridSpacingItemDecoration below.
        layoutManager = new GridLayoutManager(this, 3);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemViewCacheSize(8);
        // With no item animator, change notifications rebind cells in place instead of animating
        // them.
        recyclerView.setItemAnimator(null);
        int spacing = DensityUtils.dpToPx(this, 3);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(3, spacing, true));
        Intent intent = getIntent();
        mode = intent.getIntExtra("mode", 1);
        Bundle bundle = intent.getExtras();
        // The "data" extra must hold the FolderInfo, because its name feeds every title update.
        folder = (FolderInfo) bundle.getSerializable("data");
        classifyName = intent.getStringExtra("classify_name");
        HiddenAssetManager manager = (HiddenAssetManager) ManagerFactory.get("mgr_local_privacy");
        videoItems = manager.getAlbumAssets(folder);
        titlebar.setTitle(folder.getName());
        // When there are no assets, no adapter is attached, which is why refreshCheckIcons and
        // onHideFinished check adapter for null.
        if (videoItems != null && videoItems.size() != 0) {
            adapter = new VideoAdapter(this);
            adapter.setItems(videoItems);
            recyclerView.setAdapter(adapter);
        }
        updateTitleAndButton();
        // Point, in the grid's coordinates, that the cells fly out from; both values default to 0.
        posX = intent.getIntExtra("posX", 0);
        posY = intent.getIntExtra("posY", 0);
        // 设置入场动画
        ValueAnimator va = ValueAnimator.ofFloat(0, 1);
        va.setDuration(400);
        va.setInterpolator(new LinearInterpolator());
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Only the children attached on each frame are moved; cells bound later by
                // scrolling appear in place.
                int count = recyclerView.getChildCount();
                if (count > 0) {
                    for (int i = 0; i < count; i++) {
                        View item = recyclerView.getChildAt(i);
                        float percent = (Float) animation.getAnimatedValue();

                        // centerX is the offset from posX to the cell's laid-out centre. getLeft
                        // stays the layout position because setX only changes translation.
                        // Example: posX 100, left 300, width 200 gives centerX 300. At percent 0,
                        // x is 100 - 100 = 0, so the cell is centred on posX; at percent 1, x is
                        // 100 + 300 - 100 = 300, its laid-out left.
                        int centerX = item.getLeft() + (item.getWidth() >> 1) - posX;
                        int centerY = item.getTop() + (item.getHeight() >> 1) - posY;

                        item.setX(posX + centerX * percent - (item.getWidth() >> 1));
                        item.setY(posY + centerY * percent - (item.getHeight() >> 1));
                    }
                }

            }
        });
        va.start();

        titlebar.setOptionImageVisibility(View.VISIBLE);
        titlebar.setOptionListener(this);
        confirmretry.setOnClickListener(this);
        prefs = SettingsStore.getInstance(this);
        lastPath = prefs.getHideVideoLastDir();
        secondLastPath = prefs.getHideVideoSecondDir();
        AppLog.debug("testIntent", "getFromSp Last  is : " + lastPath);
        AppLog.debug("testIntent", "getFromSp Second is : " + secondLastPath);
    }

    /**
     * Swaps the check drawable on the attached children directly. It then asks the adapter to
     * rebind the positions before and after the visible window, so detached and cached cells pick
     * up the state from mSelectedItems on their next bind.
     */
    private void refreshCheckIcons(boolean isSelect) {
        int childCount = recyclerView.getChildCount();
        if (isSelect) {
            for (int i = 0; i < childCount; i++) {
                ImageView checkIcon = (ImageView) recyclerView.getChildAt(i).findViewById(R.id.check_icon);
                checkIcon.setImageResource(R.drawable.checkbox_yes);
            }
        } else {
            for (int i = 0; i < childCount; i++) {
                ImageView checkIcon = (ImageView) recyclerView.getChildAt(i).findViewById(R.id.check_icon);
                checkIcon.setImageResource(R.drawable.checkbox_no);
            }
        }

        if (adapter == null) {
            return;
        }
        // 避免以上的全部替换图标是viewholder里的list和selectedItems的list不一致,这里同步下
        if (layoutManager.findFirstVisibleItemPosition() > 0) {
            adapter.notifyItemRangeChanged(0, layoutManager.findFirstVisibleItemPosition());
        }
        // Example: 20 items with 6 to 14 visible. Positions 0 to 5 are rebound above, and 15 to 19
        // here, since the count is 20 - 1 - 14 = 5. When the last item is visible, the count is 0.
        int last = layoutManager.findLastVisibleItemPosition();
        if (last < adapter.getItemCount()) {
            adapter.notifyItemRangeChanged(last + 1, adapter.getItemCount() - 1 - last);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * position is an adapter position. Subtracting the first visible position turns it into the
     * child index of the tapped cell. Membership in both selection lists is toggled by looking the
     * asset up in videoItems, so videoItems and the adapter's copy must keep the same order.
     */
    @Override
    public void onItemClick(final int position) {
        int childPosition = position - layoutManager.findFirstVisibleItemPosition();
        View itemView = recyclerView.getChildAt(childPosition);
        ImageView checkIcon = (ImageView) itemView.findViewById(R.id.check_icon);
        if (!mSelectedItems.contains(videoItems.get(position))) {
            checkIcon.setImageResource(R.drawable.checkbox_yes);
            mSelectedItems.add(videoItems.get(position));
            mSelectedPositions.add(position);
        } else {
            checkIcon.setImageResource(R.drawable.checkbox_no);
            mSelectedItems.remove(videoItems.get(position));
            mSelectedPositions.remove(Integer.valueOf(position));
        }
        updateTitleAndButton();
        // 模拟点击事件放大缩小的动画
        ViewPropertyAnimator animator = itemView.animate();
        // Returns the item view to full scale; the touch listener in onBindViewHolder shrinks the
        // container on press.
        animator.scaleX(1).scaleY(1);
        animator.setDuration(150);
        animator.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.option:
                // recycleview全选按钮
                if (mSelectedItems.size() < videoItems.size()) {
                    // Selecting all replaces the selection with the whole list, so nothing is
                    // added twice. When every item is already selected, the option button clears
                    // the selection instead.
                    mSelectedItems.clear();
                    mSelectedItems.addAll(videoItems);
                    SdkWrapper.onEvent("glry_ful");
                    refreshCheckIcons(true);
                } else {
                    mSelectedItems.clear();
                    refreshCheckIcons(false);
                }
                updateTitleAndButton();
                break;
            case R.id.confirmbutton:
                // Does nothing when the selection is empty; updateTitleAndButton also disables the
                // button in that case.
                if (mSelectedItems != null && mSelectedItems.size() > 0) {
                    if (TextUtils.isEmpty(classifyName)) {
                        Intent it = new Intent(VideoGridActivity.this, ChooseClassifyActivity.class);
                        // The selection list travels as an extra, and the result comes back to
                        // onActivityResult with request code 1.
                        it.putExtra("extra_choose_list", mSelectedItems);
                        it.putExtra("extra_from", 2);
                        startActivityForResult(it, 1);
                    } else {
                        // Only the first selected file is probed. It is renamed with the .xtmv
                        // suffix and straight back before any hiding starts.
                        File f = new File(mSelectedItems.get(0).getPath());
                        File dest = new File(mSelectedItems.get(0).getPath() + ".xtmv");
                        if (f.renameTo(dest)) {// 能修改成功 说明没有占用
                            dest.renameTo(f);
                            showProgress(getString(R.string.privacy_share_adding), getString(R.string.privacy_share_adding_hint) + "...", true);
                            startHiding(classifyName);
                        } else {
                            // When the probe rename fails, a confirm dialog is shown instead, and
                            // DialogClickListener decides whether hiding still starts.
                            dialog = new ConfirmDialog(this);
                            dialog.setHeading(getString(R.string.privacy_share_hide_file_dialog_content));
                            dialog.setContent(getString(R.string.privacy_share_hide_file_dialog_advise));
                            dialog.setFooter(getString(R.string.privacy_share_hide_file_dialog_header));
                            dialog.setExtra(getString(R.string.privacy_share_hide_file_dialog_advise_button_text));
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.setPrimaryListener(new DialogClickListener());
                            dialog.setSecondaryListener(new DialogClickListener());
                            if (!isFinishing()) {
                                dialog.show();
                                AppLog.verbose(TAG, "show dialog");
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Example: folder "Camera" with 2 of 5 selected gives "Camera(2/5)" and an enabled confirm
     * button. The option icon shows checked only when all 5 are selected.
     */
    private void updateTitleAndButton() {
        if (mSelectedItems.size() > 0) {
            titlebar.setTitle(folder.getName() + "(" + mSelectedItems.size() + "/" + videoItems.size() + ")");
            confirmretry.setEnabled(true);
            if (mSelectedItems.size() == videoItems.size()) {
                titlebar.setOptionImage(R.drawable.common_checkbox_yes);
            } else {
                titlebar.setOptionImage(R.drawable.common_checkbox_no);
            }
        } else {
            titlebar.setTitle(folder.getName() + "(0/" + videoItems.size() + ")");
            confirmretry.setEnabled(false);
            titlebar.setOptionImage(R.drawable.common_checkbox_no);
        }
    }

    /**
     * Points at the worker's snapshot of the selection during a hide run; it is assigned from the
     * background thread.
     */
    private ArrayList<AssetBean> workingItems = new ArrayList<AssetBean>();

    /**
     * Sets isHiding before queuing the worker. Cancelling the progress dialog clears the flag, and
     * the loop checks it before each file, so files already processed stay hidden and the rest are
     * skipped.
     */
    private void startHiding(final String classifyName) {
        isHiding = true;
        TaskExecutor.execute(new Runnable() {

            @Override
            public void run() {
                AppLog.verbose(TAG, "startDoingBack");
                HiddenAssetManager manager = (HiddenAssetManager) ManagerFactory.get("mgr_local_privacy");
                Boolean success = true;
                boolean allHidden = true;
                // Iterates over a clone, so taps on the main thread during the run do not change
                // the list being walked.
                ArrayList<AssetBean> list = (ArrayList<AssetBean>) mSelectedItems.clone();
                workingItems = list;
                // Resets the shared MediaFileUtils mode, so a mode left over from an earlier run
                // is not read in the checks for mode 1 below.
                MediaFileUtils.setMode(-1);
                if (list != null && list.size() > 0) {
                    // Media observation is paused while files are renamed and registered again
                    // after the loop, including when the loop stops early.
                    manager.unregisterMediaObserver();
                    for (final AssetBean asset : list) {
                        if (!isHiding) {
                            break;
                        }
                        success = true;
                        mHiddenPaths.add(asset.getPath());

                        // newPath is only the file name plus .xtmv. It is joined back onto the
                        // original parent directory, so the file stays in the same folder.
                        String newPath = MediaFileUtils.getFileName(asset.getPath());
                        try {
                            newPath = newPath + ".xtmv";
                            HiddenAssetManager hiddenAssetManager = (HiddenAssetManager) ManagerFactory.get("mgr_local_privacy");
                            // After a successful rename, the media store gets an entry for the new
                            // path under the category and loses the entry for the old path.
                            if (hiddenAssetManager.renameToXtmv(asset.getPath())) {
                                String joinPath = MediaFileUtils.joinPath(MediaFileUtils.getParentPath(asset.getPath()), newPath);
                                MediaFileUtils.insertMediaEntry(joinPath, classifyName, VideoGridActivity.this, asset.getName());
                                MediaFileUtils.removeMediaEntry(asset.getPath(), VideoGridActivity.this);
                                // videoItems is changed only on the main thread. These posts are
                                // queued ahead of message 27, so onHideFinished sees the list with
                                // every renamed asset already removed.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        videoItems.remove(asset);
                                    }
                                });
                            } else {
                                mHiddenPaths.remove(asset.getPath());
                                success = false;
                            }
                        } catch (Exception e) {
                            success = false;
                        }
                        AppLog.verbose(TAG, "isSuccess : " + success);
                        // success is reset for each file. The message reports whether every file
                        // was hidden.
                        if (!success) {
                            // Fallback when the rename returned false or threw: copy the file with
                            // the suffix. It counts as hidden only if a path comes back and the
                            // mode is then 1.
                            String result = MediaFileUtils.copyFileWithSuffix(VideoGridActivity.this, asset.getPath(), ".xtmv");
                            AppLog.verbose(TAG, "result :" + result);
                            if (result != null && MediaFileUtils.getMode() == 1) {
                                success = true;
                                MediaFileUtils.insertMediaEntry(result, classifyName, VideoGridActivity.this, asset.getName());
                            } else {
                                AppLog.verbose("testHidePic", "file is empy");
                            }
                        }
                        // Example: three files where the second fails both ways give allHidden
                        // values true, false, false. Message 27 then carries false even though two
                        // files were hidden.
                        allHidden &= success;
                    }
                }
                manager.registerMediaObserver();
                if (handler != null) {
                    Message msg = new Message();
                    msg.obj = allHidden;
                    msg.what = 27;
                    handler.sendMessage(msg);
                }
            }
        });

    }

    /**
     * Always clears the selection and dismisses the progress dialog. On failure it shows a toast,
     * refreshes the list and the activity stays open. On success it sets RESULT_OK after refreshing
     * the list, and calls finish() unless the copy-path dialog is shown.
     */
    private void onHideFinished(boolean success) {
        // Clearing first means no selection survives a run, whatever the outcome.
        mSelectedItems.clear();
        if (!success) {
            Toast.makeText(VideoGridActivity.this, getString(R.string.privacy_share_cancel_hide_failed), Toast.LENGTH_SHORT).show();
            dismissProgress();
            mSelectedPositions.clear();
            updateTitleAndButton();
            if (adapter != null) {
                adapter.setItems(videoItems);
                adapter.notifyDataSetChanged();
            }
        } else {
            // With mode 1, a dialog is shown and the activity stays open. The dialog's only
            // listener clears isHiding, finishes when no video is left, and opens the media images
            // view.
            if (MediaFileUtils.getMode() == 1) {
                dialog = new ConfirmDialog(VideoGridActivity.this);
                dialog.setHeading(VideoGridActivity.this.getString(R.string.privacy_share_picture_hide_deal_func));
                dialog.setContent(VideoGridActivity.this.getString(R.string.privacy_share_picture_hide_simple_introduction));
                dialog.setFooter(VideoGridActivity.this.getString(R.string.privacy_share_hide_file_dialog_header));
                dialog.setExtra(VideoGridActivity.this.getString(R.string.privacy_share_hide_file_dialog_advise_button_text));
                dialog.setCanceledOnTouchOutside(false);
                dialog.setSecondaryListener(new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        isHiding = false;
                        if (videoItems.size() <= 0) {
                            VideoGridActivity.this.finish();
                        }
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("content://media/internal/images/media"));
                        VideoGridActivity.this.startActivity(intent);
                        VideoGridActivity.this.dialog.dismiss();
                    }

                });
                if (!isFinishing()) {
                    dialog.show();
                }
            }
            ((HiddenAssetManager) ManagerFactory.get("mgr_local_privacy")).notifyHiddenAssetsChange();
            AppLog.debug("testcancelHide", "mVideoItems size : " + videoItems.size());
            // Any videos left are passed to the adapter again, which copies them, so the cells of
            // hidden items disappear. With none left, only the progress dialog is closed.
            if (videoItems.size() > 0) {
                mSelectedPositions.clear();
                dismissProgress();
                updateTitleAndButton();
                if (adapter != null) {
                    adapter.setItems(videoItems);
                    adapter.notifyDataSetChanged();
                }
            } else {
                dismissProgress();
            }
            // RESULT_OK is set in both branches, so the caller learns of the success even when the
            // dialog keeps this screen open.
            setResult(Activity.RESULT_OK);
            if (MediaFileUtils.getMode() != 1) {
                finish();
            }
        }
    }

    /**
     * Empties every list, stops the image loader the adapter obtained, and dismisses the loading
     * or tip dialog if one is showing.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mSelectedItems.clear();
        mList.clear();
        mHiddenPaths.clear();
        videoItems.clear();
        mSelectedPositions.clear();
        if (mImageLoader != null) {
            mImageLoader.stop();
        }
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        if (tipDialog != null && tipDialog.isShowing()) {
            tipDialog.dismiss();
            tipDialog = null;
        }
    }

    /**
     * The dialog and its cancel listener are built once and reused until dismissProgress drops
     * them. Cancelling sets isHiding to false, which stops the worker before its next file.
     */
    private void showProgress(String body, String heading, boolean cancellable) {
        if (mProgressDialog == null) {
            mProgressDialog = new SimpleDialog(this);
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    isHiding = false;

                }
            });
        }
        mProgressDialog.setCancelable(cancellable);
        mProgressDialog.setCancelVisible(cancellable);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setBody(body);
        mProgressDialog.setHeading(heading);
        mProgressDialog.show();
    }

    /**
     * Setting the field to null makes the next showProgress build a fresh dialog. An exception
     * from dismiss is only printed, and the old dialog then stays referenced.
     */
    private void dismissProgress() {
        if (mProgressDialog != null) {
            try {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Keeps its own copy of the asset list, so changes to videoItems reach the grid only through
     * setItems followed by a notify call. Check state is read from the activity's mSelectedItems
     * at bind time.
     */
    final class VideoAdapter extends RecyclerView.Adapter {

        List<AssetBean> items = new ArrayList<AssetBean>();
        VideoItemHolder.ItemClickListener listener;

        public VideoAdapter(VideoItemHolder.ItemClickListener itemListener) {
            listener = itemListener;
            // The constructor also fills the activity's displayOptions and mImageLoader fields;
            // onDestroy later stops that loader.
            displayOptions = new ImageOptions.Builder()
                    .showImageOnLoading(R.drawable.photo_loading)
                    .showImageForEmptyUri(R.drawable.photo_loading)
                    .showImageOnFail(R.drawable.photo_loading)
                    .resetViewBeforeLoading(true)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .imageScaleType(ImageScaleType.SCALED)
                    .displayer(new BitmapDisplayer() {
                        @Override
                        public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
                            // bitmaps are set by the loading listener in onBindViewHolder
                        }
                    }).build();
            mImageLoader = ImageLoader.getInstance();
        }

        public void setItems(List<AssetBean> data) {
            items.clear();
            items.addAll(data);
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            VideoItemHolder videoItemHolder = (VideoItemHolder) holder;
            String filePath = "";
            long timestamp = -1;
            if (items != null) {
                if (position < items.size()) {
                    AssetBean assetBean = items.get(position);
                    timestamp = assetBean.getTimestamp();
                    videoItemHolder.checkIcon.setVisibility(View.VISIBLE);
                    if (mSelectedItems.contains(items.get(position))) {
                        videoItemHolder.checkIcon.setImageResource(R.drawable.checkbox_yes);
                    } else {
                        videoItemHolder.checkIcon.setImageResource(R.drawable.checkbox_no);
                    }
                    videoItemHolder.title.setText(assetBean.getName());
                    // The thumbnail URI is keyed by the asset's timestamp; for a position past the
                    // end of the list, it stays empty.
                    filePath = "thumbnail://" + timestamp;
                }
                AppLog.verbose(TAG, "position:" + position + ";filePath :" + filePath);
                // The tag records which URI this recycled view currently wants. Each loading
                // callback compares its URI with the tag, so a late result for an earlier binding
                // is ignored.
                videoItemHolder.thumbnail.setTag(filePath);

                final ImageView image = videoItemHolder.thumbnail;
                // Requests a 232 by 232 bitmap. The placeholder is shown stretched with FIT_XY,
                // and the loaded bitmap is centre-cropped.
                mImageLoader.loadImage(filePath, new ImageSize(232, 232), new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String uri, View view) {
                        if (uri.equals(image.getTag())) {
                            image.setScaleType(ImageView.ScaleType.FIT_XY);
                            image.setImageResource(R.drawable.photo_loading);
                        }
                    }

                    @Override
                    public void onLoadingFailed(String uri, View view, FailReason reason) {
                    }

                    @Override
                    public void onLoadingComplete(String uri, View view, Bitmap bitmap) {
                        if (uri.equals(image.getTag())) {
                            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            image.setImageBitmap(bitmap);
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String uri, View view) {
                    }

                });

                // Shrinks the container to 90% on press and restores it on release or cancel.
                // Returning false means the touch event is not consumed here.
                videoItemHolder.container.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                v.animate().scaleX(0.9f).scaleY(0.9f).setDuration(150).start();
                                break;
                            case MotionEvent.ACTION_UP:
                                v.animate().scaleX(1f).scaleY(1f).setDuration(150).start();
                                break;
                            case MotionEvent.ACTION_CANCEL:
                                v.animate().scaleX(1f).scaleY(1f).setDuration(150).start();
                                break;
                        }
                        return false;
                    }
                });
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View itemView = inflater.inflate(R.layout.rv_item_grid, null);
            VideoItemHolder holder = new VideoItemHolder(itemView);
            holder.setClickListener(listener);
            return holder;
        }

    }

    /**
     * Origin of the entry animation, read from the intent in onCreate.
     */
    int posX = 0;
    int posY = 0;

    /**
     * Shared by both buttons of the busy-file dialog. A which value of 1 starts hiding, but only
     * when a classify name is set; every value dismisses the dialog.
     */
    private final class DialogClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 1:
                    if (!TextUtils.isEmpty(classifyName)) {
                        showProgress(VideoGridActivity.this.getString(R.string.privacy_share_adding), getString(R.string.privacy_share_adding_hint) + "...", true);
                        startHiding(classifyName);
                    }
                    VideoGridActivity.this.dialog.dismiss();
                    break;
                default:
                    VideoGridActivity.this.dialog.dismiss();
            }
        }
    }

    /**
     * Latest confirm dialog; DialogClickListener and the success dialog's listener dismiss it
     * through this field.
     */
    ConfirmDialog dialog;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 comes from ChooseClassifyActivity. Unless the result reports "isSd", the
        // chosen assets are dropped from videoItems here, and then the success path of
        // onHideFinished refreshes the grid.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                boolean isSD = data.getBooleanExtra("isSd", false);
                if (!isSD) {
                    videoItems.removeAll(mSelectedItems);
                }
                onHideFinished(true);
            }
        }
    }

}
