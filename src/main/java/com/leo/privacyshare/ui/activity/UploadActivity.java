/*
 * Shows the upload queue and keeps each row in step with its UploadItem. Items are copied from
 * ConfigSyncer in onCreate, and each gets this activity as its callback. Binding records which
 * holder currently shows which item, and onProgress uses that map to update rows directly and to
 * drop finished items. Row buttons cancel or restart an upload in both the list and ConfigSyncer,
 * and any TextHolder event on RxBus empties the list. When the last item finishes or is cancelled,
 * or on back, the activity returns RESULT_OK with a "toFresh" flag.
 */
package com.leo.privacyshare.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

import com.leo.imageloader.ImageLoader;
import com.leo.imageloader.ImageOptions;
import com.leo.imageloader.listener.FadeInDisplayer;
import com.leo.imageloader.listener.ImageDownloader;
import com.leo.imageloader.listener.ImageScaleType;
import com.leo.privacyshare.ConfigSyncer;
import com.leo.privacyshare.R;
import com.leo.privacyshare.database.UploadCacheDao;
import com.leo.privacyshare.manager.upload.UploadItem;
import com.leo.privacyshare.sdk.SdkWrapper;
import com.leo.privacyshare.utils.AppLog;
import com.leo.privacyshare.utils.FileSizeFormatter;
import com.leo.privacyshare.widget.CommonTitleBar;
import com.leo.rx.RxBus;
import com.leo.rx.model.TextHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 上传进度-uploading 页面
 */

public class UploadActivity extends BaseActivity implements UploadItem.ItemCallback {
    private CommonTitleBar titleBar;
    private RecyclerView recyclerView;
    /**
     * 保存上传图片、视频数据列表,包括上传失败、上传中等各种状态
     */
    private List<UploadItem> uploadItems = new ArrayList<>();
    /**
     * uploadAdapter 的 holder的集合
     */
    private Map<UploadItem, UploadViewHolder> viewHolders =
            new HashMap<UploadItem, UploadViewHolder>();
    /**
     * This is built in onCreate and shared by every thumbnail load in onBindViewHolder.
     */
    private ImageOptions imageOptions;
    private Subscription subscription;
    /**
     * This comes from the "base_id" intent extra, which is null when the extra is absent.
     * onProgress compares finished items against it.
     */
    private String baseId = "";
    /**
     * This becomes true once a finished item belongs to baseId. It is returned as "toFresh" by
     * both finish and onBackPressed.
     */
    private boolean needsRefresh = false;


    private RecyclerView.Adapter<UploadViewHolder> uploadAdapter =
            new RecyclerView.Adapter<UploadViewHolder>() {
                @Override
                public UploadViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
                    View view = LayoutInflater.from(getApplicationContext()).
                            inflate(R.layout.upload_view_item, null);
                    return new UploadViewHolder(view);
                }

                @Override
                public void onBindViewHolder(UploadViewHolder holder, int position) {
                    UploadItem item = uploadItems.get(position);

                    // Holders are recycled, so any old entry pointing at this holder is dropped
                    // first. That keeps one entry per holder and stops onProgress from writing a
                    // stale item's progress into a row that now shows another item.
                    viewHolders.values().remove(holder);
                    viewHolders.put(item, holder);

                    String imageUri = "";
                    String path = item.getPath();
                    // asset types 0 and 3 load as images, type 1 through the video scheme
                    if (item.getAssetType() == 0 ||
                            item.getAssetType() == 3) {
                        // A null path or any path not ending in .leotmi or .xtmi is loaded through
                        // the FILE scheme. The two extensions go through the CRYPTO scheme.
                        if (path == null || (!path.endsWith(".leotmi") && !path.endsWith(".xtmi"))) {
                            imageUri = ImageDownloader.Scheme.FILE.wrap(path);
                        } else {
                            imageUri = ImageDownloader.Scheme.CRYPTO.wrap(path);
                        }
                        ImageLoader.getInstance().displayImage(imageUri, holder.thumbnail, imageOptions);
                    } else if (item.getAssetType() == 1) {
                        imageUri = "voidefile://" + path;
                        ImageLoader.getInstance().displayImage(imageUri, holder.thumbnail, imageOptions);
                    }

                    // A failed item shows the retry button and progress overlay with red failure
                    // text. Otherwise both are hidden, and progress 0 reads "Uploading pending"
                    // while any other progress shows uploaded/total bytes as formatted by
                    // FileSizeFormatter.
                    if (item.isFailed()) {
                        holder.retryButton.setVisibility(View.VISIBLE);
                        holder.progressView.setVisibility(View.VISIBLE);
                        holder.statusText.setText("Upload failed");
                        holder.statusText.setTextColor(getResources().
                                getColor(R.color.upload_item_failed));
                    } else {
                        holder.retryButton.setVisibility(View.GONE);
                        holder.progressView.setVisibility(View.GONE);
                        holder.statusText.setTextColor(getResources().getColor(R.color.light_grey));
                        if (item.getProgress() == 0) {
                            holder.statusText.setText("Uploading pending");
                            holder.statusText.setTextColor(getResources().
                                    getColor(R.color.light_grey));
                        } else {
                            holder.statusText.
                                    setTextColor(getResources().getColor(R.color.text_red_color));
                            holder.statusText.setText(String.format("%s/%s",
                                    FileSizeFormatter.format(item.getUploadedBytes()),
                                    FileSizeFormatter.format(item.getTotalBytes())));
                        }
                    }
                }

                @Override
                public int getItemCount() {
                    return uploadItems.size();
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload);
        titleBar = (CommonTitleBar) findViewById(R.id.common_title_bar);

        titleBar.setTitle("Uploading");
        baseId = getIntent().getStringExtra("base_id");

        recyclerView = (RecyclerView) findViewById(R.id.upload_recycler_view);
        recyclerView.setHasFixedSize(true);


        RecyclerView.LayoutManager mLayoutManager =
                new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemViewCacheSize(30);
        recyclerView.setAdapter(uploadAdapter);
        imageOptions =
                new ImageOptions.Builder().showImageOnLoading(R.drawable.color_5a5a5a).showImageForEmptyUri(R.drawable.color_5a5a5a)
                        .showImageOnFail(R.drawable.color_5a5a5a).cacheInMemory(true)
                        .cacheOnDisk(true).displayer(new FadeInDisplayer(500)).considerExifParams(true)
                        .bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.THUMBNAIL).build();

        // Each item gets this activity as its callback so uploads report to onProgress. onDestroy
        // clears the callback again.
        uploadItems.addAll(ConfigSyncer.Instance.getPendingUploads());
        for (UploadItem item : uploadItems) {
            item.setCallback(this);
        }
        // Events are delivered on the main thread. Any TextHolder event empties the whole list,
        // whatever its text, and redraws without finishing the activity.
        subscription = RxBus.getInstance().observe(TextHolder.class).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new Action1<TextHolder>() {
                    @Override
                    public void call(TextHolder textHolder) {

                        List<UploadItem> list = new ArrayList<>();
                        for (UploadItem item : uploadItems) {
                            list.add(item);
                        }
                        uploadItems.removeAll(list);

                        uploadAdapter.notifyDataSetChanged();
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The subscription is released and each callback is cleared, so running uploads stop
        // calling into this destroyed activity.
        RxBus.getInstance().unsubscribeAll(subscription);
        for (UploadItem item : uploadItems) {
            item.setCallback(null);
        }
    }

    @Override
    public void onProgress(UploadItem item, int status) {
        UploadViewHolder holder = viewHolders.get(item);
        if (holder != null) {
            holder.statusText.
                    setTextColor(getResources().getColor(R.color.text_red_color));
            holder.statusText.setText(String.format("%s/%s",
                    FileSizeFormatter.format(item.getUploadedBytes()),
                    FileSizeFormatter.format(item.getTotalBytes())));
            // status 2: the item is done and leaves the list
            if (status == 2 && uploadItems.contains(item)) {
                if (item.getBaseId().equals(baseId)) {
                    needsRefresh = true;
                }
                // The index is taken before removal so notifyItemRemoved animates out the matching
                // row. When this empties the list, finish returns the result.
                int index = uploadItems.indexOf(item);
                uploadItems.remove(index);
                recyclerView.getAdapter().notifyItemRemoved(index);
                if (uploadItems.size() == 0) {
                    finish();
                }

            }
            // Failure is checked after the status handling, so a failed item keeps its row and
            // switches to the failure look.
            if (item.isFailed()) {
                holder.progressView.setVisibility(View.VISIBLE);
                holder.retryButton.setVisibility(View.VISIBLE);
                holder.statusText.setText("Upload failed");
                holder.statusText.setTextColor(getResources().getColor(R.color.upload_item_failed));
            }
        }

    }

    @Override
    public void finish() {
        // finish and onBackPressed set the same result, so the caller gets "toFresh" however the
        // screen closes.
        Intent intent = new Intent();
        intent.putExtra("toFresh", needsRefresh);
        setResult(Activity.RESULT_OK, intent);
        super.finish();
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("toFresh", needsRefresh);
        setResult(Activity.RESULT_OK, intent);
        super.onBackPressed();
    }


    /**
     * This is an inner class so its button handlers can change uploadItems and the adapter of the
     * enclosing activity.
     */
    private final class UploadViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        TextView statusText;
        ImageView cancelButton;
        View progressView;
        ImageView retryButton;

        public UploadViewHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.image_view);
            statusText = (TextView) itemView.findViewById(R.id.status_text);
            cancelButton = (ImageView) itemView.findViewById(R.id.cancel_button);
            progressView = itemView.findViewById(R.id.progress_view);
            retryButton = (ImageView) itemView.findViewById(R.id.retry_button);

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel runs in this order: stop the item, cancel and remove it in
                    // ConfigSyncer, drop it from the list, remove the row, then delete its cache
                    // record by id. The deletion result is logged with the id.
                    if (getPosition() != RecyclerView.NO_POSITION) {
                        SdkWrapper.onEvent("upl_uploading_cancel");
                        UploadItem uploadItem = uploadItems.get(getPosition());
                        uploadItem.cancel();
                        ConfigSyncer.Instance.cancelUpload(uploadItem);
                        ConfigSyncer.Instance.removeUpload(uploadItem);
                        uploadItems.remove(uploadItem);

                        // getPosition() is read before this notification is posted, so it still
                        // gives the index of the removed row.
                        recyclerView.getAdapter().notifyItemRemoved(getPosition());
                        AppLog.verbose("upload", "ret = " +
                                UploadCacheDao.INSTANCE.deleteById(uploadItem.getId()) +
                                " id = " + uploadItem.getId());


                        // When the last row is cancelled, finish returns the "toFresh" result.
                        if (uploadItems.size() == 0) {
                            finish();
                        }
                    }
                }
            });
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Retry moves the item to the end of the list. It is removed, reset to not
                    // failed with progress 0, registered again, restarted, then appended, so it
                    // shows as pending at the bottom.
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        SdkWrapper.onEvent("upl_uploading_refresh");
                        UploadItem item = uploadItems.get(position);
                        ConfigSyncer.Instance.removeUpload(item);
                        uploadItems.remove(position);
                        uploadAdapter.notifyItemRemoved(position);

                        item.setFailed(false);
                        item.setProgress(0);
                        // The same object is registered again and keeps this activity as its
                        // callback from onCreate, so its progress still reaches onProgress.
                        ConfigSyncer.Instance.addUploadItem(item);
                        item.start();

                        uploadItems.add(item);
                        // For example, retrying row 0 of 3 leaves 2 items, and the item is
                        // inserted back at index 2, which is size minus 1.
                        uploadAdapter.notifyItemInserted(uploadItems.size() - 1);
                    }
                }
            });
        }
    }
}
