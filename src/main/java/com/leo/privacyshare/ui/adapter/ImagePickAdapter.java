package com.leo.privacyshare.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.leo.imageloader.listener.ImageDownloader;
import com.leo.imageloader.listener.ImageScaleType;
import com.leo.imageloader.listener.ImageSize;
import com.leo.imageloader.ImageOptions;
import com.leo.imageloader.ImageLoader;
import com.leo.privacyshare.SettingsStore;
import com.leo.privacyshare.asset.AssetBean;
import com.leo.privacyshare.ui.activity.MediaViewHolder;
import com.leo.privacyshare.ui.activity.MediaViewHolder.OnItemClickListener;
import com.leo.privacyshare.ui.activity.MediaViewHolder.OnItemLongClickListener;
import com.leo.privacyshare.utils.FileTypeUtils;

import java.util.ArrayList;
import java.util.List;

public final class ImagePickAdapter extends RecyclerView.Adapter {
    private List<AssetBean> items;
    private Context context;
    private ImageLoader imageLoader;
    private ImageOptions displayOptions;
    SettingsStore fileManager;
    OnItemClickListener clickListener;
    OnItemLongClickListener selectListener;
    /**
     * Selected items; List.contains and remove decide membership by AssetBean equality.
     */
    private ArrayList<AssetBean> selectedItems = new ArrayList<AssetBean>();

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final MediaViewHolder holder = (MediaViewHolder) viewHolder;
        final AssetBean data = items.get(position);
        final String path = data.getPath();

        if (data.getIndex() == 0 || data.getIndex() == 3) {
            String param;
            // A path ending in .leotmi or .xtmi uses CRYPTO; anything else, null included, uses
            // FILE.
            if (null == path || !path.endsWith(".leotmi") && !path.endsWith(".xtmi")) {
                param = ImageDownloader.Scheme.FILE.wrap(path);
            } else {
                param = ImageDownloader.Scheme.CRYPTO.wrap(path);
            }

            imageLoader.displayImage(param, holder.coverImage, displayOptions, new ImageSize(232, 232));
            holder.infoLayout.setVisibility(View.GONE);

            if (FileTypeUtils.isVideo(path)) {
                holder.errorIcon.setVisibility(View.VISIBLE);
            } else {
                holder.errorIcon.setVisibility(View.GONE);
            }
        } else if (data.getIndex() == 1) {
            // Index 1 shows the item's name in infoLayout; an index other than 0, 1 or 3 loads
            // nothing in this method.
            String param = "voidefile://" + path;
            imageLoader.displayImage(param, holder.coverImage, displayOptions, new ImageSize(232, 232));
            holder.infoLayout.setVisibility(View.VISIBLE);
            holder.titleText.setText(data.getName());
            holder.errorIcon.setVisibility(View.GONE);
        }

        // playIcon marks selection on each bind, so a row shows its new state only after it is
        // rebound following toggleSelection or setSelectedItems.
        if (selectedItems.contains(items.get(position))) {
            holder.playIcon.setVisibility(View.VISIBLE);
        } else {
            holder.playIcon.setVisibility(View.GONE);
        }

        // The press animation runs in every state: 90% scale over 150 ms on press, then back to
        // full size on release or cancel. Returning false leaves the event to the view's own
        // handling.
        holder.container.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.animate().scaleX(.9f).scaleY(.9f).setDuration(150).start();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        v.animate().scaleX(1f).scaleY(1f).setDuration(150).start();
                        break;
                    default:
                }
                return false;
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(
                viewGroup.getContext()).inflate(
                2130903117, null);
        // Each holder gets the click and long-click listeners given to the constructor.
        MediaViewHolder holder = new MediaViewHolder(view);
        holder.setItemClickListener(clickListener);
        holder.setItemLongClickListener(selectListener);

        return holder;
    }

    public ImagePickAdapter(Context context, List<AssetBean> items,
                            OnItemClickListener clickListener, OnItemLongClickListener selectListener) {
        fileManager = SettingsStore.getInstance(context);

        this.items = items;
        this.context = context;
        this.clickListener = clickListener;
        this.selectListener = selectListener;

        // No custom displayer is set, and bind sets no scale type, so this adapter never changes
        // the image view's scale type.
        displayOptions = new ImageOptions.Builder()
                .showImageOnLoading(2130837984).showImageForEmptyUri(2130837984)
                .showImageOnFail(2130837984).cacheInMemory(true).cacheOnDisk(true)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .build();
        imageLoader = ImageLoader.getInstance();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Returns true only when the item was added. False covers three cases: a null list, removal of
     * a selected item, or refusal of a new item because 20 are already selected.
     */
    public boolean toggleSelection(int position) {
        if (null == items) {
            return false;
        }
        AssetBean item = items.get(position);
        if (selectedItems.contains(item)) {
            selectedItems.remove(item);
            return false;
        } else {
            // at most 20 items can be selected
            if (selectedItems.size() < 20) {
                selectedItems.add(item);
                return true;
            } else {
                // Example: with 19 selected, a new item is added and the count becomes 20; the
                // next new item only shows this toast. Removing one first lets a later add
                // succeed.
                Toast.makeText(context, 2131099924, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
    }

    /**
     * Copies the given references into the adapter's own list, so later changes to the argument do
     * not affect the selection. The 20-item cap from toggleSelection is not applied here.
     */
    public void setSelectedItems(List<AssetBean> items) {
        this.selectedItems.clear();
        this.selectedItems.addAll(items);
    }
}
