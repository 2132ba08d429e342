/*
 * Shows media items in a RecyclerView, loading each thumbnail through the shared ImageLoader and,
 * while selection mode is on, marking which items are picked. The constructor builds one set of
 * display options that every row reuses. onCreateViewHolder wires the caller's click and
 * long-click listeners into each holder, and onBindViewHolder picks a load scheme from the item's
 * index and path. Callers turn selection on with setSelectionMode, call toggleSelection for each
 * tapped position and read the result with getSelectedItems. The selected list is shared state
 * that each bind reads to choose a row's icon.
 */
package com.leo.privacyshare.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.leo.imageloader.listener.BitmapDisplayer;
import com.leo.imageloader.listener.ImageAware;
import com.leo.imageloader.listener.ImageDownloader;
import com.leo.imageloader.listener.ImageScaleType;
import com.leo.imageloader.listener.ImageSize;
import com.leo.imageloader.listener.ImageViewAware;
import com.leo.imageloader.listener.LoadedFrom;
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

public final class FileSelectAdapter extends RecyclerView.Adapter {
    private List<AssetBean> items;
    private Context context;
    private ImageLoader imageLoader;
    private ImageOptions displayOptions;
    SettingsStore fileManager;
    OnItemClickListener clickListener;
    OnItemLongClickListener selectListener;
    boolean selectionMode = false;
    public boolean showCheckbox  = true;
    /**
     * Items picked so far, in toggle order; contains and remove decide membership by AssetBean
     * equality.
     */
    private ArrayList<AssetBean> selectedItems = new ArrayList<AssetBean>();
    private boolean hideActions =false;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        MediaViewHolder holder = (MediaViewHolder) viewHolder;
        final AssetBean data = items.get(position);
        final String path = data.getPath();

        // Reset to FIT_XY on each bind, because the displayer built in the constructor switches
        // the view to CENTER_CROP once a bitmap arrives, and a recycled view would otherwise keep
        // that for the placeholder.
        holder.coverImage.setScaleType(ImageView.ScaleType.FIT_XY);
        if (data.getIndex() == 0 || data.getIndex() == 3) {
            String param;

            // A null path, or one ending in neither .leotmi nor .xtmi, goes through the FILE
            // scheme; for example a.jpg uses FILE and a.xtmi uses CRYPTO.
            if (null == path || !path.endsWith(".leotmi") && !path.endsWith(".xtmi")) {
                param = ImageDownloader.Scheme.FILE.wrap(path);
            } else {
                param = ImageDownloader.Scheme.CRYPTO.wrap(path);
            }
            imageLoader.displayImage(param, holder.coverImage, displayOptions, new ImageSize(232, 232));
            holder.infoLayout.setVisibility(View.GONE);

            // errorIcon is shown only for paths that FileTypeUtils reports as video.
            if (FileTypeUtils.isVideo(path)) {
                holder.errorIcon.setVisibility(View.VISIBLE);
            } else {
                holder.errorIcon.setVisibility(View.GONE);
            }
        } else if (data.getIndex() == 1) {
            String param = "voidefile://" + path;
            imageLoader.displayImage(param, holder.coverImage, displayOptions, new ImageSize(232, 232));
            holder.infoLayout.setVisibility(View.VISIBLE);
            holder.titleText.setText(data.getName());
            holder.errorIcon.setVisibility(View.GONE);
        }

        // When hideActions is set, only bottomLayout and moreIcon are changed; playIcon and the
        // touch listener are not set in this branch.
        if (hideActions){
            holder.bottomLayout.setVisibility(View.GONE);
            holder.moreIcon.setVisibility(View.GONE);
        }else{
            if (selectionMode) {
                // The icon follows membership in selectedItems, so after toggleSelection the row
                // must be rebound before its icon changes.
                if (selectedItems.contains(data)) {
                    holder.playIcon.setImageResource(2130837648);
                } else {
                    holder.playIcon.setImageResource(2130838079);
                }
                holder.playIcon.setVisibility(View.VISIBLE);
            } else {
                holder.playIcon.setVisibility(View.GONE);
                holder.container.setOnTouchListener(null);
            }

            // The listener reads selectionMode at touch time, not at bind time, so the press
            // animation follows the current mode even for rows bound before the mode changed. It
            // shrinks the view to 90% over 150 ms on press and restores it on release or cancel.
            // Returning false leaves the event unconsumed, so the view's own touch handling and
            // any click listener on it still run.
            holder.container.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (selectionMode) {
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
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(
                viewGroup.getContext()).inflate(
                2130903116, null);
        // Every holder gets the same two listeners passed to the constructor; this adapter adds no
        // click logic of its own.
        MediaViewHolder holder = new MediaViewHolder(view);
        holder.setItemClickListener(clickListener);
        holder.setItemLongClickListener(selectListener);

        return holder;
    }

    public FileSelectAdapter(Context context, List<AssetBean> items, boolean checkonly,
                      OnItemClickListener clickListener, OnItemLongClickListener selectListener) {
        fileManager = SettingsStore.getInstance(context);

        // The list is kept, not copied, so the caller's later changes show after the next notify;
        // it must be non-null because getItemCount and bind read it directly.
        this.items = items;
        this.context = context;
        this.clickListener = clickListener;
        this.selectListener = selectListener;
        hideActions = false;

        // RGB_565 has no alpha and uses 2 bytes per pixel, so a 232 by 232 bitmap takes 107,648
        // bytes instead of 215,296. The callback sets CENTER_CROP only for ImageViewAware targets before
        // setting the bitmap. Other targets keep FIT_XY.
        displayOptions = new ImageOptions.Builder()
                .showImageOnLoading(2130837984).showImageForEmptyUri(2130837984)
                .showImageOnFail(2130837984).cacheInMemory(true).cacheOnDisk(true)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .displayer(new BitmapDisplayer() {
                    @Override
                    public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom options) {
                        if (imageAware instanceof ImageViewAware) {
                            ((ImageView)imageAware.getWrappedView()).setScaleType(ImageView.ScaleType.CENTER_CROP);
                            imageAware.setImageBitmap(bitmap);
                        }else {
                            imageAware.setImageBitmap(bitmap);
                        }
                    }
                })
                .build();
        imageLoader = ImageLoader.getInstance();
    }



    /**
     * Change the selection mode state
     * @param mode - boolean: If is in selection mode or not
     */
    public void setSelectionMode(boolean mode) {
        this.selectionMode = mode;
        // Leaving selection mode drops every selected item, while entering it keeps any earlier
        // selection. No notify call is made here, so visible rows change only when they are
        // rebound.
        if (!this.selectionMode) this.selectedItems.clear();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Flips the membership of the item at position and returns the new state: true if it was
     * added, false if it was removed. The position must lie inside the list or List.get throws.
     * The contains check keeps an item from being added twice.
     */
    public boolean toggleSelection(int position) {
        AssetBean item = items.get(position);
        if (selectedItems.contains(item)) {
            selectedItems.remove(item);
            return false;
        } else {
            selectedItems.add(item);
            return true;
        }
    }

    /**
     * Return the selected items
     * @return the list of selected items
     */
    public ArrayList<AssetBean> getSelectedItems()
    {
        // Returns the live list, not a copy, so a caller that changes it changes the adapter's
        // selection too.
        return selectedItems;
    }

    /**
     * Clear the selected items list
     */
    public void clearSelection()
    {
        // Unlike setSelectionMode(false), this leaves selection mode on.
        selectedItems.clear();
    }
}
