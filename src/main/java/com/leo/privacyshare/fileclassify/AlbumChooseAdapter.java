/*
 * Binds album rows in the album-picker list. Each row shows a thumbnail taken from the album's
 * first asset, the album name and its asset count, and one row is marked as selected. Selection
 * starts on row 0. After the first click through a holder, it follows the name of the current
 * album reported by the hosting ChooseClassifyActivity. Thumbnails go through the shared
 * ImageLoader, using options built once in the constructor, and clicks from AlbumViewHolder are
 * forwarded to the caller's ItemListener.
 */
package com.leo.privacyshare.fileclassify;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.leo.imageloader.listener.BitmapDisplayer;
import com.leo.imageloader.listener.LoadedFrom;
import com.leo.imageloader.listener.FadeInDisplayer;
import com.leo.imageloader.listener.ImageAware;
import com.leo.imageloader.listener.ImageDownloader;
import com.leo.imageloader.listener.ImageSize;
import com.leo.imageloader.listener.ImageViewAware;
import com.leo.imageloader.ImageOptions;
import com.leo.imageloader.ImageLoader;
import com.leo.privacyshare.R;
import com.leo.privacyshare.asset.AssetBean;
import com.leo.privacyshare.base.ChooseClassifyActivity;
import com.leo.privacyshare.widget.ItemListener;

import java.util.ArrayList;
import java.util.List;

public final class AlbumChooseAdapter extends RecyclerView.Adapter {
    private List<ClassifyItem> classifyList;
    private Activity activity;
    ItemListener itemListener;
    /**
     * While true, row 0 is drawn as selected whatever the activity's current album is; the click
     * wrapper set in onCreateViewHolder clears it.
     */
    boolean showAllSelected = false;

    private ImageOptions imageOptions;
    private ImageLoader imageLoader;

    public boolean showCheck = true;

    private ArrayList<AssetBean> selectedFiles = new ArrayList<AssetBean>();

    public AlbumChooseAdapter(Activity activity, List<ClassifyItem> classifyItems, boolean showAllSelected, ItemListener listener) {
        this.classifyList = classifyItems;
        this.activity = activity;
        itemListener = listener;
        // Starts true, so until a row is clicked the first row is drawn as selected.
        this.showAllSelected = true;

        // The loading, empty-URI and failure placeholders all use the camera drawable, and decoded
        // bitmaps are cached in memory and on disk as RGB_565.
        imageOptions = new ImageOptions.Builder().showImageOnLoading(R.drawable.default_camera).showImageForEmptyUri(R.drawable.default_camera).showImageOnFail(R.drawable.default_camera).cacheInMemory(true).cacheOnDisk(true).displayer(new FadeInDisplayer(500)).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).displayer(new BitmapDisplayer() {
            // When a loaded bitmap arrives, the wrapped ImageView is switched to CENTER_CROP.
            // onBindViewHolder resets it to FIT_XY first, so placeholders are stretched while real
            // thumbnails are cropped.
            @Override
            public final void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom options) {
                if ((imageAware instanceof ImageViewAware)) {
                    ((ImageView)imageAware.getWrappedView()).setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                imageAware.setImageBitmap(bitmap);
            }
        }).build();
        imageLoader = ImageLoader.getInstance();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AlbumViewHolder albumyHolder = (AlbumViewHolder)holder;
        final ClassifyItem item = classifyList.get(position);
        // The check icon, title and count are set in every branch, so a recycled holder never
        // keeps the selection state of its previous row.
        if(showAllSelected){
            if(position == 0){
                albumyHolder.selectedIcon.setVisibility(View.VISIBLE);
                albumyHolder.title.setSelected(true);
                albumyHolder.count.setSelected(true);
            } else {
                albumyHolder.selectedIcon.setVisibility(View.GONE);
                albumyHolder.title.setSelected(false);
                albumyHolder.count.setSelected(false);
            }
        } else {
            // Requires the adapter's Activity to be a ChooseClassifyActivity; the selected row is
            // matched by album name, not by position.
            if (((ChooseClassifyActivity) activity).getCurrentClassify().name.equals(item.name)) {
                albumyHolder.selectedIcon.setVisibility(View.VISIBLE);
                albumyHolder.title.setSelected(true);
                albumyHolder.count.setSelected(true);
            } else {
                albumyHolder.selectedIcon.setVisibility(View.GONE);
                albumyHolder.title.setSelected(false);
                albumyHolder.count.setSelected(false);
            }
        }

        boolean isImage;
        albumyHolder.thumbnail.setScaleType(ImageView.ScaleType.FIT_XY);
        // The private album always shows the fixed folder icon, even when it holds files.
        if (item.name.equals("Private Album")) {
            albumyHolder.thumbnail.setImageResource(R.drawable.privacy_classify_folder_icon);
        } else if (item.files.size() > 0 && item.files.get(0) != null ) {
            String url = item.files.get(0).getPath();
            // Index values 0 and 3 are loaded as images, value 1 gets its own URL prefix, and any
            // other value starts no load.
            isImage = (item.files.get(0).getIndex() == 0)
                    || (item.files.get(0).getIndex() == 3);
            if (isImage) {
                // Paths ending in .leotmi or .xtmi are wrapped with the CRYPTO scheme and all
                // others with FILE. For example, a path ending in .xtmi becomes a CRYPTO URL that
                // is passed to the loader with a 232x232 target size.
                boolean isEnc = url != null && (url.endsWith(".leotmi") || url.endsWith(".xtmi"));
                if (isEnc) {
                    url = ImageDownloader.Scheme.CRYPTO.wrap(url);
                } else {
                    url = ImageDownloader.Scheme.FILE.wrap(url);
                }
                imageLoader.displayImage(url, albumyHolder.thumbnail, imageOptions, new ImageSize(232, 232));
            } else {
                if (item.files.get(0).getIndex() == 1) {
                    url= "voidefile://" + url;
                    imageLoader.displayImage(url, albumyHolder.thumbnail, imageOptions, new ImageSize(232, 232));
                }
            }
        } else {
            albumyHolder.thumbnail.setImageResource(R.drawable.default_camera);
        }
        albumyHolder.title.setText(item.name);
        albumyHolder.title.setVisibility(View.VISIBLE);
        albumyHolder.badge.setVisibility(View.GONE);
        albumyHolder.count.setText("" + item.files.size());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_choose_classify, null);
        AlbumViewHolder holder = new AlbumViewHolder(view);
        holder.setListener(new ItemListener() {
            @Override
            public void onItemLongClick(int position, View view) {
                itemListener.onItemLongClick(position, view);
            }

            @Override
            public void onItemClick(int position) {
                // Cleared before forwarding, so later binds highlight the activity's current album
                // instead of row 0.
                showAllSelected = false;
                itemListener.onItemClick(position);
            }
        });
        return holder;
    }

    @Override
    public int getItemCount() {
        return classifyList.size();
    }
}
