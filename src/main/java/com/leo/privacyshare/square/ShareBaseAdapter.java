/*
 * Binds a list of MyBaseBean items to RecyclerView rows, and adds one footer row of a second view
 * type once the list holds 20 or more items. Each regular row shows a title, file and user counts,
 * and a thumbnail loaded through the ImageLoader singleton. getItemCount and getItemViewType
 * together decide where the footer sits, onCreateViewHolder builds the matching holder, and
 * onBindViewHolder fills it. Thumbnails whose disk-cache file is a GIF are shown as GifDrawable
 * objects and kept, softly referenced, in a list the owner reads through getCachedGifs. The
 * footer's AnimationDrawable is captured at bind time so that startAnimation and stopAnimation can
 * drive it.
 */
package com.leo.privacyshare.square;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.leo.imageloader.ImageLoader;
import com.leo.imageloader.listener.FailReason;
import com.leo.imageloader.listener.ImageLoadingListener;
import com.leo.imageloader.listener.ImageSize;
import com.leo.privacyshare.R;
import com.leo.privacyshare.base.MyBaseBean;
import com.leo.privacyshare.ui.FileViewHolder;
import com.leo.privacyshare.ui.ViewHolderCallback;
import com.leo.privacyshare.utils.AppLog;
import com.leo.privacyshare.utils.FileTypeUtils;
import com.leo.privacyshare.utils.GifUtils;
import com.leo.privacyshare.utils.ImageOptions;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class ShareBaseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final String TAG = ShareBaseAdapter.class.getSimpleName();

    /**
     * Each GIF thumbnail decoded in onBindViewHolder is appended here inside a SoftReference, so
     * the garbage collector may clear it. Nothing in this class removes entries, so the list grows
     * with every GIF bind.
     */
    List<SoftReference<GifDrawable>> cachedGifs = new ArrayList<>();

    private List<MyBaseBean> shareBases;

    private ViewHolderCallback<ShareBaseViewHolder> itemClickListener;

    /**
     * Holds the drawable of the most recently bound footer row. It is null until a footer is
     * bound, and until then startAnimation and stopAnimation do nothing.
     */
    private AnimationDrawable animation;

    public ShareBaseAdapter(List<MyBaseBean> shareBases) {
        // The list reference is stored as given, so later changes the caller makes to it show up
        // in getItemCount and binding once the adapter is notified.
        this.shareBases = shareBases;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder = null;
        View view;

        // The type comes from getItemViewType. Regular rows inflate share_base_item, the footer
        // holder comes from FileViewHolder.create(), and any other value throws.
        switch (viewType) {
            case ShareBaseViewHolder.ITEM_TYPE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.share_base_item, parent, false);
                holder = new ShareBaseViewHolder(view);
                break;

            case ShareBaseViewHolder.ITEM_TYPE_NEW:
                holder = FileViewHolder.create();
                break;

            default:
                throw new RuntimeException("a Illegal type");
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        switch (getItemViewType(position)) {
            case ShareBaseViewHolder.ITEM_TYPE:

                final ShareBaseViewHolder viewHolder = (ShareBaseViewHolder) holder;

                final MyBaseBean base = shareBases.get(position);
                viewHolder.titleView.setText(base.getShareBaseName());
                // The badge is hidden on every bind, so a recycled row never carries a badge over
                // from the item it showed before.
                viewHolder.badgeView.setVisibility(View.GONE);
                viewHolder.fileCountView.setText(String.valueOf(base.getShareBaseFileCount()));
                viewHolder.userCountView.setText(String.valueOf(base.getShareBaseUserCount()));

                String url = base.getThumb();
                AppLog.error(TAG, "url = " + base.getThumb());

                // the thumb is cached under the "networkcrypto" scheme in place of the URL's own
                String cacheKey;
                if (url != null && url.length() > 0)
                    cacheKey = "networkcrypto" + url.substring(url.indexOf(':'));
                else
                    cacheKey = String.valueOf(System.currentTimeMillis());

                final GifImageView thumb = viewHolder.thumbView;

                // The tag records which key this view is waiting for. Each callback below compares
                // its own key with the tag and drops the result when a recycled view has since
                // been rebound to another row.
                thumb.setTag(cacheKey);
                thumb.setImageResource(R.drawable.transparent_bg);
                // The request is fixed at 232 by 232. The listener runs later, possibly after this
                // holder has been rebound.
                ImageLoader.getInstance().loadImage(cacheKey, new ImageSize(232, 232), ImageOptions.fadeOptions(), new ImageLoadingListener() {


                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        if (!s.equals(thumb.getTag()))
                            return;

                        // The disk-cache file decides how the result is shown. With no file, the
                        // decoded bitmap is used directly; a GIF file is decoded again as an
                        // animated GifDrawable; any other file also uses the bitmap.
                        final File cacheFile = ImageLoader.getInstance().getDiskCache().get(s);

                        if (null == cacheFile) {
                            thumb.setImageBitmap(bitmap);
                        } else {
                            if (FileTypeUtils.isGif(cacheFile.getAbsolutePath())) {
                                GifDrawable gif = GifUtils.loadGifDrawable(cacheFile);
                                // If the GIF cannot be decoded to a drawable, the view keeps the
                                // transparent placeholder set before the load.
                                if (null != gif) {
                                    cachedGifs.add(new SoftReference<GifDrawable>(gif));
                                    thumb.setImageDrawable(gif);
                                }
                            } else {
                                thumb.setImageBitmap(bitmap);
                            }
                        }
                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                        if (!s.equals(thumb.getTag()))
                            return;
                        // On failure the placeholder is restored and stretched with FIT_XY, the
                        // same look as while loading.
                        thumb.setImageResource(R.drawable.transparent_bg);
                        thumb.setScaleType(ImageView.ScaleType.FIT_XY);
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {

                    }

                    @Override
                    public void onLoadingStarted(String s, View view) {
                        thumb.setScaleType(ImageView.ScaleType.FIT_XY);
                    }
                });

                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses the row's current position. setListener must be called
                        // before any row is clicked.
                        if (viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                            itemClickListener.bind(viewHolder, viewHolder.getAdapterPosition());
                        }
                    }
                });
                break;
            case ShareBaseViewHolder.ITEM_TYPE_NEW:
                // The cast expects the footer thumbnail's drawable to be an AnimationDrawable.
                // Only the footer bound last is kept here.
                animation = (AnimationDrawable) ((FileViewHolder) holder).thumbnail.getDrawable();
                break;
            default:
                throw new RuntimeException("a Illegal type");
        }
    }

    @Override
    public int getItemCount() {
        // With 25 bases the count is 26 and position 25 becomes the footer. With 19 bases the
        // count is 19 and there is no footer. A null list gives no rows.
        if (shareBases == null) {
            return 0;
        } else {
            // 20 or more bases get one extra footer row
            if (shareBases.size() < 20){
                return shareBases.size();
            } else {
                return shareBases.size() + 1;
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // A position equal to the list size is the single slot past the data. That slot only
        // exists when getItemCount has added the footer.
        if (position != shareBases.size()) {
            return ShareBaseViewHolder.ITEM_TYPE;
        } else {
            return ShareBaseViewHolder.ITEM_TYPE_NEW;
        }
    }

    public final void setListener(ViewHolderCallback<ShareBaseViewHolder> l) {
        itemClickListener = l;
    }

    public final List<SoftReference<GifDrawable>> getCachedGifs() {
        return cachedGifs;
    }

    /**
     * An inner holder for regular rows. Its two type constants are the values switched on in
     * onCreateViewHolder and onBindViewHolder.
     */
    final class ShareBaseViewHolder extends RecyclerView.ViewHolder {

        public static final int ITEM_TYPE = 1;
        public static final int ITEM_TYPE_NEW = 2;

        TextView titleView;
        GifImageView thumbView;
        TextView fileCountView;
        TextView userCountView;
        TextView badgeView;
        View container;

        public ShareBaseViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.title);
            thumbView = (GifImageView) itemView.findViewById(R.id.thumb);
            fileCountView = (TextView) itemView.findViewById(R.id.file_count);
            userCountView = (TextView) itemView.findViewById(R.id.user_count);
            container = itemView.findViewById(R.id.container);
            badgeView = (TextView) itemView.findViewById(R.id.new_badge);
        }
    }

    /**
     * Starts whatever footer animation was captured at the last footer bind.
     */
    public final void startAnimation() {
        if (animation != null)
            animation.start();
    }

    public final void stopAnimation() {
        if (animation != null)
            animation.stop();
    }

}
