/*
 * Shows the folders returned by HiddenAssetManager as a grid, then opens ChoosePhotoIconActivity
 * for the folder the user taps and passes its result back to this screen's caller. Loading runs
 * through the handler: onResume sends message 22, a TaskExecutor task fills the shared folders
 * field off the main thread, and message 23 then copies that list into FolderAdapter or shows an
 * empty-state stub. The folders field is written by the worker and read on the main thread by
 * message 23 and by onItemClick. Any Tracker event posted on RxBus closes the screen, and that
 * subscription is released in onDestroy.
 */
package com.leo.privacyshare.Settings;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import com.leo.imageloader.ImageLoader;
import com.leo.imageloader.ImageOptions;
import com.leo.imageloader.listener.FailReason;
import com.leo.imageloader.listener.ImageLoadingListener;
import com.leo.imageloader.listener.ImageSize;
import com.leo.privacyshare.R;
import com.leo.privacyshare.TaskExecutor;
import com.leo.privacyshare.asset.FolderBean;
import com.leo.privacyshare.base.MyBaseBean;
import com.leo.privacyshare.manager.HiddenAssetManager;
import com.leo.privacyshare.manager.ManagerFactory;
import com.leo.privacyshare.ui.activity.BaseActivity;
import com.leo.privacyshare.utils.MediaFileUtils;
import com.leo.privacyshare.widget.CommonTitleBar;
import com.leo.privacyshare.widget.dialog.LoadingOverlay;
import com.leo.rx.RxBus;
import com.leo.rx.model.Tracker;

import java.util.ArrayList;
import java.util.List;

public class ChoosePhotoIconFolderActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private static final String TAG = ChoosePhotoIconFolderActivity.class.getSimpleName();

    private ImageOptions privacyManager;

    private ImageLoader imageLoader;
    private ImageSize thumbnailSize;
    private CommonTitleBar titleBar;
    private GridView gridView;
    private LoadingOverlay loadingDialog;

    private Subscription subscription;

    /**
     * Stays null until the first background load finishes, and each load replaces it with a new
     * list from getFolders("check_apart").
     */
    List<FolderBean> folders = null;
    /**
     * Keeps its own list, which message 23 clears and refills, so the grid shows a snapshot of the
     * folders field rather than the same list object.
     */
    private FolderAdapter adapter = new FolderAdapter(this);
    private String classifyName = "";
    /**
     * Defaults to true so the first onResume after onCreate triggers the initial folder load.
     */
    private boolean needReload = true;
    private int from = 0;

    //分享相关
    private boolean isAdmin;
    private boolean isCreate;
    private String baseId;
    private MyBaseBean shareBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_photo_icon_folder_layout);

        privacyManager = com.leo.privacyshare.utils.ImageOptions.defaultOptions();
        thumbnailSize = com.leo.privacyshare.utils.ImageOptions.avatarImageSize();

        imageLoader = ImageLoader.getInstance();

        titleBar = (CommonTitleBar) findViewById(R.id.title_bar);
        titleBar.setTitle(R.string.pick_photo_title);
        gridView = (GridView) findViewById(R.id.gridview);
        gridView.setOnItemClickListener(this);
        gridView.setAdapter(adapter);
        loadingDialog = new LoadingOverlay(this);
        loadingDialog.show();
        Intent intent = getIntent();
        classifyName = intent.getStringExtra("classify_name");
        from = intent.getIntExtra("from", 0);
        // The sharing extras are read only when the caller passes from equal to 10005; otherwise
        // isAdmin and isCreate stay false, and baseId and shareBean stay null.
        if (from == 10005) {
            isAdmin = intent.getBooleanExtra("isAdmin", false);
            isCreate = intent.getBooleanExtra("isCreate", false);
            baseId = intent.getStringExtra("base_id");
            if (intent.getSerializableExtra("shareBean") != null) {
                shareBean = (MyBaseBean) intent.getSerializableExtra("shareBean");
            }
        }

        // Finishes this screen whenever any Tracker event is posted, with the callback delivered
        // on the main thread because finish() touches the UI.
        subscription = RxBus.getInstance().observe(Tracker.class)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Tracker>() {
                    @Override
                    public final void call(Tracker tracker) {
                        finish();
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing pending messages and nulling the field lets a still-running load task see null
        // and skip posting message 23 to a destroyed screen.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (imageLoader != null) {
            imageLoader.stop();
            imageLoader.clearMemoryCache();
        }
        MediaFileUtils.clearAlbumCache();

        RxBus.getInstance().unsubscribeAll(subscription);
    }

    @Override
    public void finish() {
        // Stopping the loader here halts pending thumbnail loads as soon as the screen closes,
        // before onDestroy runs.
        super.finish();
        if (imageLoader != null) {
            imageLoader.stop();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        // With needReload true, the album cache is cleared and the folders are fetched again;
        // otherwise the flag is reset so that the next resume does reload.
        if (needReload) {
            MediaFileUtils.clearAlbumCache();
            handler.sendEmptyMessage(22);
        } else {
            needReload = true;
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    // 22: load the folders in the background, 23: show the loaded folders
    Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case 22:
                    // The folder query runs on a TaskExecutor thread, and only the handoff back
                    // through message 23 touches views.
                    TaskExecutor.execute(new Runnable() {
                        @Override
                        public final void run() {
                            HiddenAssetManager hiddenAssetManager =
                                    (HiddenAssetManager) ManagerFactory.get("mgr_local_privacy");
                            folders = hiddenAssetManager.getFolders("check_apart");
                            // Reads the field once into a local so the null check and the send use
                            // the same reference even if onDestroy nulls the field in between.
                            Handler h = handler;
                            if (h != null) {
                                h.sendEmptyMessage(23);
                            }
                        }
                    });
                    break;
                case 23:
                    // A null list means no load has completed yet, so the loading overlay stays
                    // visible.
                    if (folders != null) {
                        // The overlay is hidden only once and then dropped, so later reloads from
                        // onResume do not try to hide it again.
                        if (loadingDialog != null) {
                            loadingDialog.hide();
                            loadingDialog = null;
                        }
                        // A non-empty result refills the adapter; an empty one inflates the
                        // placeholder stub, and findViewById returns null for the stub after its
                        // first inflate, so it is inflated only once.
                        if (folders.size() > 0) {
                            gridView.setVisibility(View.VISIBLE);
                            adapter.folders.clear();
                            adapter.folders.addAll(folders);
                            adapter.notifyDataSetChanged();
                        } else{
                            ViewStub noneStub = (ViewStub) findViewById(R.id.none_photos_container);
                            if (noneStub != null) {
                                noneStub.inflate();
                            }
                            gridView.setVisibility(View.GONE);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the request code and a non-null data Intent are checked, not resultCode: any
        // returned Intent is forwarded to the caller as RESULT_OK and this screen closes.
        if (requestCode == 10004 && data != null) {
            setResult(RESULT_OK, data);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Guards against a position beyond the loaded list, since the adapter's copy and the
        // folders field can differ.
        if (i < folders.size()) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            FolderBean folder = folders.get(i);
            // Folders with 800 or more images are not put into the extras, so the next screen gets
            // only "pos" and "classify_name" to identify the folder.
            if (folder.getImages().size() < 800) {
                bundle.putSerializable("data", folder);
            }
            intent.putExtra("pos", i);
            intent.putExtra("classify_name", classifyName);
            intent.putExtras(bundle);
            // getChildAt takes an index among the visible children, so the adapter position is
            // shifted by the first visible position. For example, tapping item 7 with item 4 first
            // on screen gives child 3; with width 200 and left 20, posX is (200 >> 1) + 20 = 120.
            int firstPosition = i - gridView.getFirstVisiblePosition();
            int childViewWidth = gridView.getChildAt(firstPosition).getWidth();
            int childViewHeight = gridView.getChildAt(firstPosition).getHeight();
            int posX = (childViewWidth >> 1) + gridView.getChildAt(firstPosition).getLeft();
            int posY = gridView.getChildAt(firstPosition).getTop() + (childViewHeight >> 1);
            intent.putExtra("posX", posX);
            intent.putExtra("posY", posY);
            intent.setClass(ChoosePhotoIconFolderActivity.this,
                    ChoosePhotoIconActivity.class);
            intent.putExtra("mode", 1);
            startActivityForResult(intent,
                    10004);
            // Passing 0 for both animations turns off the default transition; posX and posY carry
            // the tapped tile's centre to the next screen instead.
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Caches the three views of one grid cell so recycled cells skip repeated findViewById calls.
     */
    private static final class FolderViewHolder {
        private ImageView cover;
        private TextView title;
        private TextView count;
    }

    /**
     * Backs the grid with its own folders list; each cell shows the folder name, its image count
     * and a thumbnail keyed by its first image's timestamp.
     */
    final class FolderAdapter extends BaseAdapter {

        List<FolderBean> folders = new ArrayList<>();
        Context context;

        public FolderAdapter(Context context) {
            this.context = context;
        }

        @Override
        public final int getCount() {
            return folders.size();
        }

        @Override
        public final Object getItem(int i) {
            // Returns the position rather than the FolderBean, so callers must look folders up by
            // index themselves.
            return i;
        }

        @Override
        public final long getItemId(int i) {
            return i;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            FolderViewHolder holder;
            // A new cell is inflated only when no recycled view is offered; otherwise the holder
            // stored in the view's tag is reused.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.album_item, parent, false);
                holder = new FolderViewHolder();
                holder.cover = (ImageView) convertView.findViewById(R.id.album_item_cover);
                holder.title = (TextView) convertView.findViewById(R.id.album_item_title);
                holder.count = (TextView) convertView.findViewById(R.id.album_item_count);
                convertView.setTag(holder);
            } else {
                holder = (FolderViewHolder) convertView.getTag();
            }
            // The cover thumbnail always comes from the first image in the folder, so this expects
            // every folder to hold at least one image.
            long timestamp = folders.get(position).getImages().get(0).getTimestamp();
            holder.title.setText(folders.get(position).getName());
            holder.count.setText(String.valueOf(folders.get(position).getImageCount()));
            String thumbnailPath = "thumbnailimage://" + timestamp;
            final ImageView imageView = holder.cover;
            // Tagging the ImageView with the requested path lets the callbacks below ignore
            // results that arrive after the cell has been recycled for another folder.
            imageView.setTag(thumbnailPath);
            imageLoader.loadImage(thumbnailPath, new ImageSize(232, 232),
                    new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String s, View view) {
                            // While loading, the default album cover is shown stretched with
                            // FIT_XY; a completed bitmap then replaces it using CENTER_CROP.
                            if (s.equals(imageView.getTag())) {
                                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                                imageView.setImageResource(R.drawable.photo_album_default_cover);
                            }
                        }

                        // On failure or cancellation nothing is changed, so the default cover set
                        // in onLoadingStarted stays visible.
                        @Override
                        public void onLoadingFailed(String s, View view, FailReason failReason) {

                        }

                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                            if (s.equals(imageView.getTag())) {
                                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                imageView.setImageBitmap(bitmap);
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {

                        }
                    });
            return convertView;
        }


    }

}
