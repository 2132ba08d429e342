/*
 * Feeds the album grid: each album row shows the first asset's thumbnail, name and count, and one
 * native ad row may be placed at position 3. The ad is requested lazily from getItemCount once
 * there are at least three albums and the "ad.albumlist" preference equals 1. When the ad loads,
 * adLoaded flips and position 3 is inserted. From then on, getItemCount, getItemViewType and
 * onBindViewHolder all shift album positions from 3 onward by one. Clicks on album rows go
 * straight to the caller's ItemListener, and destroyAd releases the ad loader.
 */
package com.leo.privacyshare.fileclassify;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.leo.ad.model.Ad2;
import com.leo.ad.model.AdError2;
import com.leo.ad.nativead.BaseNativeAd2;
import com.leo.ad.nativead.NativeAdFactory;
import com.leo.ad.nativead.impl.EmptyAdListener;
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
import com.leo.privacyshare.utils.PrefsUtils;
import com.leo.privacyshare.widget.ItemListener;

import java.util.List;

public final class AlbumListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    private final int ITEM_TYPE_ALBUM = 1;

    private final int ITEM_TYPE_AD = 2;

    private List<ClassifyItem> items;

    private ItemListener listener;

    private BaseNativeAd2 adLoader;
    private Ad2 adView;
    /**
     * Set only from the ad callback; together with items.size() >= 3 it decides whether row 3 is
     * the ad and whether the count includes it.
     */
    boolean adLoaded = false;

    private ImageLoader imageLoader;
    private ImageOptions imageOptions;

    /**
     * No notify call is made here, so the RecyclerView shows the new list only after the caller
     * notifies the adapter.
     */
    public void setItems(List<ClassifyItem> items){
        this.items = items;
    }

    public AlbumListAdapter(List<ClassifyItem> items, ItemListener listener) {
        this.items = items;
        this.listener = listener;
        imageOptions = new ImageOptions.Builder().showImageOnLoading(R.drawable.default_album).showImageForEmptyUri(R.drawable.default_album).showImageOnFail(R.drawable.default_album).cacheInMemory(true).cacheOnDisk(true).displayer(new FadeInDisplayer(500)).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).displayer(new BitmapDisplayer() {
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
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        RecyclerView.ViewHolder holder = null;
        switch (i) {
            case ITEM_TYPE_AD: {
                View view = View.inflate(viewGroup.getContext(), R.layout.item_list_ad, null);
                holder = new AdViewHolder(view);
                break;
            }
            case ITEM_TYPE_ALBUM: {
                View view = View.inflate(viewGroup.getContext(), R.layout.item_gridview, null);
                holder = new AlbumViewHolder(view);
                ((AlbumViewHolder) holder).setListener(listener);
                break;
            }
            // Only the two view types returned by getItemViewType are expected; any other type
            // throws.
            default: {
                throw new IllegalArgumentException("have no this type");
            }
        }

        return holder;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        switch (getItemViewType(i)) {
            case ITEM_TYPE_AD: {
                // The ad is attached only after load() has returned a view; until then the
                // container stays empty.
                if(adView != null) {
                    AdViewHolder adViewHolder =(AdViewHolder)viewHolder;
                    adLoader.attachContainer(adView, adViewHolder.adContainer);
                }
                break;
            }

            case ITEM_TYPE_ALBUM: {
                AlbumViewHolder albumViewHolder = (AlbumViewHolder)viewHolder;
                if (items.size() == 0) {
                    return;
                }

                int index = i;
                // Maps an adapter position to a list index. With the ad loaded and five albums,
                // positions 0-2 map to items 0-2, position 3 is the ad, and positions 4 and 5 map
                // to items 3 and 4.
                if (i >= 3 && adLoaded) {
                    index -= 1;
                }

                final ClassifyItem item = items.get(index);
                // FIT_XY applies to placeholders; the custom displayer switches loaded bitmaps to
                // CENTER_CROP.
                albumViewHolder.thumbnail.setScaleType(ImageView.ScaleType.FIT_XY);

                if (item.name.equals("Private Album")) {
                    albumViewHolder.thumbnail.setImageResource(R.drawable.privacy_classify_folder_icon);
                    // The private album shows a fixed folder icon and hides its column divider;
                    // every other album shows the divider.
                    albumViewHolder.divider.setVisibility(View.GONE);
                } else if(item.files.size() > 0 && item.files.get(0) != null) {
                    boolean isImage;
                    String url = item.files.get(0).getPath();
                    // Index 0 or 3 is an image, wrapped as a CRYPTO URL when the path ends in
                    // .leotmi or .xtmi and as a FILE URL otherwise. Index 1 gets its own prefix,
                    // and other values start no load.
                    isImage = (item.files.get(0).getIndex() == 0 || item.files.get(0).getIndex() == 3);
                    if (isImage) {
                        boolean isEnc = url != null && (url.endsWith(".leotmi") || url.endsWith(".xtmi"));
                        if (isEnc) {
                            url = ImageDownloader.Scheme.CRYPTO.wrap(url);
                        } else {
                            url = ImageDownloader.Scheme.FILE.wrap(url);
                        }
                        imageLoader.displayImage(url, albumViewHolder.thumbnail, imageOptions, new ImageSize(232, 232));
                    } else {
                        if (item.files.get(0).getIndex() == 1) {
                            url= "voidefile://" + url;
                            imageLoader.displayImage(url, albumViewHolder.thumbnail, imageOptions, new ImageSize(232, 232));
                        }
                    }
                    albumViewHolder.divider.setVisibility(View.VISIBLE);
                } else {
                    //默认图片
                    albumViewHolder.thumbnail.setImageResource(R.drawable.default_album);
                    albumViewHolder.divider.setVisibility(View.VISIBLE);
                }

                albumViewHolder.title.setText(item.name);
                albumViewHolder.title.setVisibility(View.VISIBLE);
                albumViewHolder.badge.setVisibility(View.GONE);
                albumViewHolder.count.setText(""+ item.files.size());

                break;
            }

            default:
                break;
        }
    }

    @Override
    public final int getItemCount() {
        // Checked on every count query, but the loader is created only once, because adLoader
        // stays non-null afterwards; the preference is read only until that happens.
        if (adLoader == null && items.size() >= 3 && PrefsUtils.getInt("ad.albumlist") ==1) {
            adLoader = NativeAdFactory.create(5);
            adLoader.setListener(new EmptyAdListener(){
                @Override
                public final void onAdLoaded(Ad2 ad, AdError2 result) {
                    super.onAdLoaded(ad, result);
                    // The flag is set before notifyItemInserted(3), so the count and view type
                    // already include the ad when the RecyclerView reacts to the insert.
                    adLoaded = true;
                    AlbumListAdapter.this.notifyItemInserted(3);
                }
            });

            // The returned Ad2 is kept so that onBindViewHolder can attach it to the ad container.
            adView = adLoader.load();
        }

        // The ad row counts only when at least three albums exist; for example, 5 albums with the
        // ad loaded give 6 rows.
        if(items.size() >= 3 && adLoaded) {
            return items.size() + 1;
        }
        return items.size();
    }

    @Override
    public final int getItemViewType(int position) {
        if(position == 3 && adLoaded){
            return ITEM_TYPE_AD;
        }

        return ITEM_TYPE_ALBUM;
    }

    /**
     * Does nothing if no ad loader was ever created.
     */
    public final void destroyAd(){
        if(adLoader != null){
            adLoader.releaseAll();
        }
    }

    /**
     * Holds only the container that the ad view is attached to.
     */
    private final class AdViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout adContainer;

        public AdViewHolder(View itemView) {
            super(itemView);
            adContainer = (RelativeLayout)itemView.findViewById(R.id.ad_container);
        }
    }
}
