/*
 * Shows a three-column grid of one folder's images, lets the user select some, and moves the
 * selection into hidden storage on a background thread. The folder comes either as an intent extra
 * or, when absent, is loaded by index from the hidden-asset manager on a worker thread, which
 * posts message 25 so the main-thread handler builds the adapter. selectedList is shared state:
 * the adapter reads it when binding check icons, and updateSelectionState reads it for the title
 * and the confirm button. Confirming either opens a classify chooser for a result or runs
 * hideSelected, whose worker posts message 27 so onHideDone refreshes or closes the screen on the
 * main thread. The working flag lets the cancelable progress dialog stop the hide loop between
 * files.
 */
package com.leo.privacyshare.addhide;

import android.animation.ValueAnimator;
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
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.leo.imageloader.ImageLoader;
import com.leo.imageloader.ImageOptions;
import com.leo.imageloader.listener.FailReason;
import com.leo.imageloader.listener.ImageLoadingListener;
import com.leo.imageloader.listener.ImageSize;
import com.leo.privacyshare.R;
import com.leo.privacyshare.TaskExecutor;
import com.leo.privacyshare.base.ChooseClassifyActivity;
import com.leo.privacyshare.asset.AssetBean;
import com.leo.privacyshare.asset.FolderBean;
import com.leo.privacyshare.manager.HiddenAssetManager;
import com.leo.privacyshare.manager.ManagerFactory;
import com.leo.privacyshare.sdk.SdkWrapper;
import com.leo.privacyshare.ui.activity.BaseActivity;
import com.leo.privacyshare.ui.activity.GridSpacingItemDecoration;
import com.leo.privacyshare.utils.AppLog;
import com.leo.privacyshare.utils.DensityUtils;
import com.leo.privacyshare.utils.FileTypeUtils;
import com.leo.privacyshare.utils.MediaFileUtils;
import com.leo.privacyshare.widget.CommonTitleBar;
import com.leo.privacyshare.widget.CustomRecyclerView;
import com.leo.privacyshare.widget.dialog.ConfirmDialog;
import com.leo.privacyshare.widget.dialog.EmptyDialog;
import com.leo.privacyshare.widget.dialog.InputDialog;
import com.leo.privacyshare.widget.dialog.SimpleDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Receives taps on the title bar option and the confirm button through onClick, and taps on grid
 * cells through onItemClick.
 */
public class ImageGridActivity extends BaseActivity implements View.OnClickListener, ThumbnailHolder.ItemClickListener {

    public static final String TAG = ImageGridActivity.class.getSimpleName();
    /**
     * Null until it is set from the intent extra or by the background load; updateSelectionState
     * dereferences it, so selection UI must not update before it is set.
     */
    FolderBean folder;
    /**
     * Index into the manager's folder list, read only when no folder extra was passed.
     */
    int position;
    /**
     * Read from the "mode" extra with a default of 1; with mode 0, check icons stay hidden unless
     * isSelecting is true.
     */
    private int mode = 1;
    CustomRecyclerView recyclerView;
    private CommonTitleBar titlebar;
    private GridLayoutManager layoutManager;
    private GridAdapter adapter;
    private ImageOptions avatarOptions;
    private ImageLoader imageLoader;
    private Button confirmButton;
    private SimpleDialog loadingDialog;
    ConfirmDialog confirmDialog;
    private EmptyDialog emptyDialog;
    private InputDialog inputDialog;
    /**
     * Holds the selected beans themselves; the hide worker iterates a clone of this list, so
     * clearing it on the UI thread does not disturb that loop.
     */
    private ArrayList<AssetBean> selectedList = new ArrayList<AssetBean>();
    /**
     * Adapter indexes recorded on tap, kept alongside selectedList and cleared once hiding leaves
     * assets non-empty.
     */
    private LinkedList<Integer> selectedPositions = new LinkedList<Integer>();
    private AssetBean currentAsset;
    private ImageView emptyView;
    private ImageSize avatarSize;
    /**
     * The list behind the grid, also changed by the hide worker; the adapter keeps its own copy,
     * so changes show only after another setItems.
     */
    List<AssetBean> assets = new ArrayList<AssetBean>();
    private boolean isSelecting = false;
    /**
     * Set true by hideSelected and cleared when the progress dialog is cancelled; the worker
     * checks it before each file.
     */
    boolean working = false;
    private String classifyName = "";
    /**
     * Screen point the entry animation grows the cells from, taken from the "posX"/"posY" extras.
     */
    int posX = 0;
    int posY = 0;
    /**
     * Result string written by the hide worker and handed to onHideDone as the message object.
     */
    private String status = "";
    private String fileName = "";
    /**
     * Size of the file being hidden, used for the free-space check in the copy fallback.
     */
    private long fileSize = 1;
    private boolean needRefresh = false;
    /**
     * Created on the thread that builds the activity, so its messages run on the main thread;
     * onDestroy nulls it, and workers copy it to a local and check for null before posting.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String st = "";
            switch (msg.what) {
                // The folder finished loading in the background: the empty view is swapped for the
                // grid and a fresh adapter is attached.
                case 25:
                    emptyView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    if (folder != null) {
                        assets = folder.getImages();
                        titlebar.setTitle(folder.getName());
                    }
                    adapter = new GridAdapter(ImageGridActivity.this);
                    adapter.setItems(assets);
                    recyclerView.setAdapter(adapter);
                    updateSelectionState();
                    break;

                // Hiding finished; the message object carries the worker's status string.
                case 27:
                    st = (String) msg.obj;
                    onHideDone(st);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2130903084);
        layoutManager = new GridLayoutManager(this, 3);
        recyclerView = (CustomRecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemViewCacheSize(8);
        // With no item animator, the range notifications from updateCheckIcons rebind cells
        // without change animations.
        recyclerView.setItemAnimator(null);
        int spaceInPixel =  DensityUtils.dpToPx(this, 3);
        // The decoration's span count of 3 matches the layout manager's column count.
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(3, spaceInPixel, true));
        confirmButton = (Button) findViewById(R.id.btn_confirm);
        titlebar = (CommonTitleBar) findViewById(R.id.titlebar);
        titlebar.setTitle("");
        titlebar.setOptionImage(2130837870);
        titlebar.setOptionImageVisibility(View.VISIBLE);
        titlebar.setOptionListener(this);
        titlebar.setBackViewListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        emptyView = (ImageView)findViewById(R.id.empty_view);
        // Confirm stays disabled until at least one item is selected.
        setConfirmEnabled(false);

        Intent i = getIntent();
        mode = i.getIntExtra("mode", 1);
        classifyName = i.getStringExtra("classify_name");

        // Only a FolderBean is accepted from the "data" extra; any other object leaves folder null
        // and triggers the background load.
        Object o = i.getExtras().get("data");
        if (o!=null && o instanceof FolderBean){
            folder = (FolderBean) o;
        }

        if (folder == null){
            position = i.getIntExtra("pos", 0);
        }

        if (folder != null) {
            assets = folder.getImages();
            titlebar.setTitle(folder.getName());
        }
        // Must run before the adapter binds, because binding uses imageLoader.
        initManagers();
        Intent intent = getIntent();
        classifyName = intent.getStringExtra("classify_name");
        posX = intent.getIntExtra("posX", 0);
        posY = intent.getIntExtra("posY", 0);
        // Without a folder, the empty view shows until the worker fetches it; position must be a
        // valid index into the list returned by getFolders("").
        if (folder == null){
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            TaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    folder = ((HiddenAssetManager)ManagerFactory.get("mgr_local_privacy")).getFolders("").get(position);
                    // Copied to a local because onDestroy may null the field while this runs.
                    Handler h = handler;
                    if (h != null) {
                        h.sendEmptyMessage(25);
                    }
                }
            });
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            adapter = new GridAdapter(this);
            adapter.setItems(assets);
            recyclerView.setAdapter(adapter);
            // Entry animation: val runs linearly from 0 to 1 over 400 ms, moving each visible
            // cell's center from (posX, posY) to its laid-out center.
            ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
            animator.setDuration(400);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Only attached children move; a frame before the first layout finds no
                    // children and does nothing.
                    int childCount = recyclerView.getChildCount();
                    if (childCount > 0) {
                        for (int i = 0; i < childCount; i++) {
                            View child = recyclerView.getChildAt(i);
                            float val = (Float) animation.getAnimatedValue();
                            // l is the offset from the origin to the cell's final center. Example:
                            // left 100, width 200, posX 50 gives l = 150; at val 0 the x is -50
                            // (center at 50), at val 1 it is 100, the laid-out left.
                            int l = child.getLeft() + (child.getWidth() >> 1) - posX;
                            int t = child.getTop() + (child.getHeight() >> 1) - posY;
                            child.setX((l * val) + posX - (child.getWidth() >> 1));
                            child.setY((t * val) + posY - (child.getHeight() >> 1));
                        }
                    }
                }
            });
            animator.start();
        }

        confirmButton.setOnClickListener(this);
    }

    private void setConfirmEnabled(boolean enabled) {
        confirmButton.setEnabled(enabled);
    }

    /**
     * Title reads name(selected/total), e.g. "Album(2/10)" for 2 of 10. The option image changes
     * only when every asset is selected, matching the option toggle in onClick, which clears the
     * selection once it is no longer smaller than assets.
     */
    private void updateSelectionState() {
        if (selectedList.size() > 0) {
            titlebar.setTitle(folder.getName() + "(" + selectedList.size() + "/" + assets.size() + ")");
            setConfirmEnabled(true);
            if (selectedList.size() == assets.size()) {
                titlebar.setOptionImage(2130837794);
            } else {
                titlebar.setOptionImage(2130837870);
            }
        } else {
            titlebar.setTitle(folder.getName() + "(0" + "/" + assets.size() + ")");
            titlebar.setOptionImage(2130837870);
            setConfirmEnabled(false);
        }
    }
    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onBackPressed() {
        // In mode 0 while selecting, back leaves selection mode and clears the selection instead
        // of closing the screen.
        if (mode == 0 && isSelecting){
            isSelecting = false;
            selectedList.clear();
            adapter.notifyDataSetChanged();
            confirmButton.setVisibility(View.GONE);
            titlebar.setOptionImage(2130837870);
            updateSelectionState();
        } else {
            super.onBackPressed();
        }
    }

    private void initManagers() {
        // Fully qualified because the imported ImageOptions from the image loader has the same
        // simple name.
        avatarOptions = com.leo.privacyshare.utils.ImageOptions.noCacheOptions();
        avatarSize = com.leo.privacyshare.utils.ImageOptions.avatarImageSize();
        imageLoader = ImageLoader.getInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Dropping pending messages keeps late 25/27 messages from touching views after
            // destroy, and the null field makes workers skip posting.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        if (imageLoader != null) {
			imageLoader.stop();
            imageLoader.clearMemoryCache();
        }

        // Dialogs are dismissed only while showing, so the fields stay set otherwise.
        if ( emptyDialog != null && emptyDialog.isShowing()) {
            emptyDialog.dismiss();
            emptyDialog = null;
        }

        if (inputDialog != null && inputDialog.isShowing()) {
            inputDialog.dismiss();
            inputDialog = null;
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Stops pending loads as soon as the screen closes, before onDestroy runs.
        if (imageLoader != null) {
            imageLoader.stop();
        }
    }

    @Override
    public void onItemClick(int pos) {
        // Turns the adapter position into a child index by subtracting the first visible position,
        // e.g. pos 14 with first visible 12 gives child 2; only visible cells can be tapped.
        int offset = pos - layoutManager.findFirstVisibleItemPosition();
        View v = recyclerView.getChildAt(offset);
        ImageView checkbox = (ImageView)v.findViewById(R.id.thumbnail_check);
        // Toggles membership through AssetBean equality and updates only this cell's icon
        // directly.
        if (selectedList.contains(assets.get(pos))) {
            checkbox.setImageResource(2130838079);
            selectedList.remove(assets.get(pos));
            // The cast makes LinkedList remove the matching value rather than the element at index
            // pos.
            selectedPositions.remove((Integer) pos);
        } else {
            checkbox.setImageResource(2130837648);
            selectedList.add(assets.get(pos));
            selectedPositions.add(pos);
        }
        updateSelectionState();
        // Restores the full scale after the press shrink from the cell's touch listener.
        v.animate()
                .scaleX(1.0f)
                .scaleY(1.0f)
                .setDuration(150)
                .start();
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm: {
                if (selectedList != null && selectedList.size() > 0) {
                    // With no classify name, the chooser decides the target and its answer comes
                    // back to onActivityResult with request code 1.
                    if (TextUtils.isEmpty(classifyName)) {
                        Intent intent = new Intent(this, ChooseClassifyActivity.class);
                        intent.putExtra("extra_choose_list", selectedList);
                        intent.putExtra("extra_from", 1);
                        startActivityForResult(intent, 0x01);
                    } else {
                        // Renames the first selected file to its .xtmi name and back as a probe;
                        // only if the probe succeeds does hiding start directly.
                        File oldFile = new File(selectedList.get(0).getPath());
                        File newFile = new File(selectedList.get(0).getPath() + ".xtmi");
                        if (oldFile.renameTo(newFile)) {
                            newFile.renameTo(oldFile);
                            // The progress dialog is cancelable, and cancelling clears working so
                            // the worker stops before the next file.
                            showProgress(getString(2131100051), getString(2131099753) + "...", true);
                            hideSelected(classifyName);
                        } else {
                            // When the probe fails, a dialog is shown instead; dialogListener
                            // still hides on a button value of 1.
                            confirmDialog = new ConfirmDialog(this);
                            confirmDialog.setHeading(getString(2131099880));
                            confirmDialog.setContent(getString(2131099879));
                            confirmDialog.setFooter(getString(2131099805));
                            confirmDialog.setExtra(getString(2131099784));
                            confirmDialog.setCanceledOnTouchOutside(false);
                            confirmDialog.setPrimaryListener(dialogListener);
                            confirmDialog.setSecondaryListener(dialogListener);
                            if (!isFinishing()) {
                                confirmDialog.show();
                            }
                        }
                    }
                }
            }
            break;

            case R.id.option: {
                // Selects all items when any are unselected, otherwise clears the selection, so
                // repeated taps alternate.
                if (selectedList.size() < assets.size()) {
                    selectedList.clear();
                    selectedList.addAll(assets);
                    SdkWrapper.onEvent("glry_ful");
                    updateCheckIcons(true);
                } else {
                    selectedList.clear();
                    updateCheckIcons(false);
                }
                updateSelectionState();

            }
            break;

            default:
                break;
        }
    }

    /**
     * Sets icons on visible children directly, then notifies the ranges before and after the
     * visible window so off-screen holders rebind from selectedList. Example: 30 items with 9..20
     * visible notifies (0, 9) and (21, 9), covering 21..29.
     */
    private void updateCheckIcons(boolean selected) {

        int childCount = recyclerView.getChildCount();
        if (selected) {
            for (int i = 0; i < childCount; i++) {
                View v = recyclerView.getChildAt(i);
                ImageView checkbox = (ImageView) v.findViewById(R.id.thumbnail_check);
                checkbox.setImageResource(2130837648);
            }
        } else {
            for (int i = 0; i < childCount; i++) {
                View v = recyclerView.getChildAt(i);
                ImageView checkbox = (ImageView) v.findViewById(R.id.thumbnail_check);
                checkbox.setImageResource(2130838079);
            }
        }

        // Nothing lies before the window when the first visible position is 0.
        if (layoutManager.findFirstVisibleItemPosition() > 0) {
            adapter.notifyItemRangeChanged(0, layoutManager.findFirstVisibleItemPosition());
        }
        int end = layoutManager.findLastVisibleItemPosition();
        // When the last visible item is the final one, the count works out to zero and nothing is
        // notified.
        if (end < adapter.getItemCount()) {
            adapter.notifyItemRangeChanged(end + 1, adapter.getItemCount() - 1 - end);
        }
    }

    private void showProgress(String title, String body, boolean cancelable) {
        // The dialog is built once and reused; its cancel listener is attached only at creation.
        if (loadingDialog ==null) {
            loadingDialog = new SimpleDialog(this);
            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    working = false;
                }
            });
        }

        loadingDialog.setCancelable(cancelable);
        loadingDialog.setCancelVisible(cancelable);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setBody(title);
        loadingDialog.setHeading(body);
        loadingDialog.show();
    }

    /**
     * Shared by both buttons of the rename-probe dialog; every button value dismisses it, and only
     * 1 also starts hiding.
     */
    private DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 1:
                    if (!TextUtils.isEmpty(classifyName)) {
                        showProgress(getString(2131100051),
                                getString(2131099753) + "...", true);
                        hideSelected(classifyName);
                    }
                    confirmDialog.dismiss();
                    break;

                default:
                    confirmDialog.dismiss();
                    break;
            }
        }
    };

    /**
     * Keeps its own copy of the items but reads the activity's selectedList, mode, isSelecting and
     * imageLoader while binding.
     */
    public final class GridAdapter extends RecyclerView.Adapter {

        private List<AssetBean> items = new ArrayList<AssetBean>();
        ThumbnailHolder.ItemClickListener listener;

        public GridAdapter(ThumbnailHolder.ItemClickListener listener) {
            this.listener = listener;
            initManagers();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(2130903185, null);
            ThumbnailHolder holder = new ThumbnailHolder(v);
            // Every holder reports taps to the same listener, which is the activity here.
            holder.clickListener = listener;
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {

            ThumbnailHolder h = (ThumbnailHolder) holder;
            // A position past the copied items leaves the cell's content unchanged but still gets
            // the touch listener.
            if (pos < items.size()) {
                AssetBean item = items.get(pos);
                long id = item.getTimestamp();
                String path = item.getPath();
                // Check icons follow selectedList, so rebinding after a selection change redraws
                // them correctly.
                if (mode == 0 && !isSelecting) {
                    h.checkIcon.setVisibility(View.GONE);
                } else {
                    h.checkIcon.setVisibility(View.VISIBLE);
                    if (selectedList.contains(item)) {
                        h.checkIcon.setImageResource(2130837648);
                    } else {
                        h.checkIcon.setImageResource(2130838079);
                    }
                }

                final String uri = "thumbnailimage://" + id;
                final ImageView thumbnail = h.thumbnail;
                thumbnail.setTag(uri);

                // Thumbnails are requested at 232 by 232.
                imageLoader.loadImage(uri, new ImageSize(232, 232), new ImageLoadingListener() {
                    @Override
                    public void onLoadingCancelled(String path, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String path, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String path, View view, Bitmap bm) {
                        // A recycled holder may have been rebound to another key, so results for
                        // an older key are dropped.
                        if (path.equals(thumbnail.getTag())) {
                            thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            thumbnail.setImageBitmap(bm);
                        }
                    }

                    @Override
                    public void onLoadingStarted(String path, View view) {
                        // A placeholder stretched with FIT_XY fills the cell until the bitmap
                        // arrives and switches to CENTER_CROP.
                        if (path.equals(thumbnail.getTag())) {
                            thumbnail.setScaleType(ImageView.ScaleType.FIT_XY);
                            thumbnail.setImageResource(2130837984);
                        }
                    }
                });

                // Video paths get the overlay; it is reset for other paths because holders are
                // recycled.
                if (FileTypeUtils.isVideo(path)) {
                    h.overlay.setVisibility(View.VISIBLE);
                } else {
                    h.overlay.setVisibility(View.GONE);
                }
            }
            // Shrinks the cell to 0.9 on press and restores it on release or cancel; returning
            // false lets the click still reach the holder.
            h.container.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            v.animate()
                                    .scaleX(0.9f)
                                    .scaleY(0.9f)
                                    .setDuration(150)
                                    .start();
                            break;
                        case MotionEvent.ACTION_UP:
                            v.animate()
                                    .scaleX(1.0f)
                                    .scaleY(1.0f)
                                    .setDuration(150)
                                    .start();
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            v.animate()
                                    .scaleX(1.0f)
                                    .scaleY(1.0f)
                                    .setDuration(150)
                                    .start();
                            break;
                        default:
                            break;
                    }
                    return false;
                }
            });
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        /**
         * Copies the list, so later edits to assets need another call followed by a notify.
         */
        public void setItems(List<AssetBean> items) {
            this.items.clear();
            this.items.addAll(items);
        }
    }

    /**
     * Clears the selection, refreshes or closes the grid, notifies the manager of changed hidden
     * assets, and ends by finishing the activity unless the mode-1 dialog is shown.
     */
    private void onHideDone(String st) {
        // Set before any branch so the flag is true in the "needrefresh" extra.
        needRefresh = true;
        selectedList.clear();
        // In mode 1 a dialog is shown and the screen stays open; its secondary button clears
        // working, opens the system image list, and finishes only when no assets remain.
        if (MediaFileUtils.getMode() == 1) {
            confirmDialog = new ConfirmDialog(this);
            confirmDialog.setHeading(getString(2131099950));
            confirmDialog.setContent(getString(2131099949));
            confirmDialog.setFooter(getString(2131099805));
            confirmDialog.setExtra(getString(2131099784));
            confirmDialog.setCanceledOnTouchOutside(false);
            confirmDialog.setSecondaryListener(new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    working = false;
                    if (assets.size() <= 0) {
                        finish();
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("content://media/internal/images/media"));
                    startActivity(intent);
                    confirmDialog.dismiss();
                }
            });

            if (!isFinishing()) {
                confirmDialog.show();
            }
        }
        // Items remain: progress is dismissed and the title and grid are rebuilt from the reduced
        // assets.
        if (assets.size() > 0) {
            selectedPositions.clear();
            try {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
            } catch (Exception e) {
            }

            updateSelectionState();
            if (adapter != null) {
                adapter.setItems(assets);
                adapter.notifyDataSetChanged();

            }
        } else {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
            // With no assets left, status "0" just refreshes the grid; any other status returns
            // result 10004 and closes, unless mode is 1.
            if ("0".equals(st)) {
                if (adapter != null) {
                    adapter.setItems(assets);
                    adapter.notifyDataSetChanged();

                }
            } else {
                if (MediaFileUtils.getMode() != 1) {
                    Intent intent = new Intent();
                    intent.putExtra("needrefresh", needRefresh);
                    setResult(10004, intent);
                    finish();
                }
            }
        }
        ((HiddenAssetManager)ManagerFactory.get("mgr_local_privacy")).notifyHiddenAssetsChange();
        Toast.makeText(this, "Hidden successfully!", Toast.LENGTH_SHORT).show();
        setResult(RESULT_OK);
        if (MediaFileUtils.getMode() != 1) {
            finish();
        }
    }

    /**
     * Runs on a TaskExecutor thread over a clone of selectedList; the media observer is off during
     * the loop and is registered again in finally even if a file throws.
     */
    private void hideSelected(final String classifyName) {
        working = true;
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                AssetBean bean;
                ArrayList<AssetBean> temp = new ArrayList<AssetBean>();
                String dstPath = "";
                final HiddenAssetManager manager = (HiddenAssetManager) ManagerFactory.get("mgr_local_privacy");
                // Status starts at "3" and changes only if a file needs the copy fallback.
                status = "3";
                try {
                    // Reset to -1 before the loop; a successful hideFile sets it to 0, and
                    // onHideDone reads it afterwards.
                    MediaFileUtils.setMode(-1);
                    if (selectedList != null && selectedList.size() > 0) {
                        ArrayList<AssetBean> selected = (ArrayList<AssetBean>) selectedList.clone();
                        Iterator iterator = selected.iterator();
                        manager.unregisterMediaObserver();
                        try {
                        while (iterator.hasNext()) {
                            bean = (AssetBean) iterator.next();
                            currentAsset = bean;
                            // Cancelling the progress dialog stops the loop before the next file;
                            // files already hidden stay hidden.
                            if (!working) {
                                break;
                            }
                            File file = new File(bean.getPath());
                            fileSize = file.length();
                            fileName = MediaFileUtils.getFileName(bean.getPath());
                            fileName += ".xtmi";
                            // An empty return means hideFile failed, which sends this file to the
                            // copy fallback.
                            dstPath = MediaFileUtils.hideFile(ImageGridActivity.this,
                                    bean.getPath(), fileName);
                            if (TextUtils.isEmpty(dstPath)) {
                                String srcFile = bean.getName();
                                String[] volumes = MediaFileUtils.getVolumePaths(ImageGridActivity.this);
                                String dstFile = "";
                                if (volumes != null) {
                                    // The fallback runs only when the first volume path has room
                                    // for fileSize.
                                    boolean internalAvailable = MediaFileUtils.hasEnoughSpace(fileSize, volumes[0], 10);
                                    status = "4";
                                    if (internalAvailable) {
                                        dstFile = MediaFileUtils.copyFileWithSuffix(ImageGridActivity.this, bean.getPath(), ".xtmi");
                                        // Status becomes the copy result; "-1" and "-2" skip the
                                        // media entry insert. Fallback files are not added to
                                        // temp, so they stay in assets.
                                        status = dstFile;
                                        if (!"-1".equals(dstFile) && !"-2".equals(dstFile)) {
                                            MediaFileUtils.insertMediaEntry(dstFile, classifyName,
                                                    ImageGridActivity.this, srcFile);
                                        }
                                    }
                                }
                            } else {
                                MediaFileUtils.setMode(0);
                                MediaFileUtils.insertMediaEntry(dstPath, classifyName,
                                        ImageGridActivity.this, bean.getName());
                                // When the source no longer exists after hiding, its media entry
                                // is removed too.
                                if (!new File(bean.getPath()).exists()) {
                                    MediaFileUtils.removeMediaEntry(bean.getPath(), ImageGridActivity.this);
                                }
                                temp.add(bean);
                            }
                        }
                        AppLog.verbose(TAG, temp.size() + "");
                        // Only beans hidden through hideFile leave the grid list.
                        if (temp.size() > 0)
                            assets.removeAll(temp);
                        } finally {
                            manager.registerMediaObserver();
                        }
                    }
                } catch (Exception e) {
                    // Exceptions are caught so the status message is still posted and the UI can
                    // dismiss progress.
                    e.printStackTrace();
                }
                String st = status;
                Handler h = handler;
                if (h != null) {
                    // Message 27 carries the last status to onHideDone on the main thread.
                    Message m = new Message();
                    m.obj = st;
                    m.what = 27;
                    h.sendMessage(m);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The chooser did the hiding: selected beans leave the grid unless it reports isSd, then
        // the usual completion runs with status "3".
        if (resultCode == RESULT_OK && requestCode == 0x01) {
            status = "3";
            boolean sd = data.getBooleanExtra("isSd", false);
            if (!sd) {
                assets.removeAll(selectedList);
            }
            onHideDone(status);
        }
    }
}
