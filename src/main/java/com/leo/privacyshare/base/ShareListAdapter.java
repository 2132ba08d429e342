/*
 * Adapter for the list of share groups, one row per item with no header. onCreateViewHolder hands
 * two listeners to each ShareViewHolder; onBindViewHolder fills the name and counts, shows a
 * new-file badge and lock icon, and loads the cover asynchronously with a URI tag so late results
 * for recycled rows are dropped. The badge comes from newCountText, which compares each item's
 * file count with the entry of the same id in the list given to setPreviousItems, so that list
 * should be set before the rows are bound. Animated covers are kept in a soft-reference cache
 * exposed by getGifCache.
 */
package com.leo.privacyshare.base;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.leo.imageloader.ImageLoader;
import com.leo.imageloader.listener.FailReason;
import com.leo.imageloader.listener.ImageLoadingListener;
import com.leo.imageloader.listener.ImageSize;
import com.leo.privacyshare.utils.AppLog;
import com.leo.privacyshare.utils.FileTypeUtils;
import com.leo.privacyshare.utils.GifUtils;
import com.leo.privacyshare.utils.ImageOptions;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class ShareListAdapter extends RecyclerView.Adapter {

    private static final String TAG = ShareListAdapter.class.getSimpleName();
    private ImageLoader imageLoader;

    /**
     * Owned copies filled by setItems and setPreviousItems; they start empty and are never null.
     */
    private List<MyBaseBean> items = new ArrayList<>();
    private List<MyBaseBean> previousItems = new ArrayList<>();

    /**
     * Keyed by the image URI; SoftReference lets decoded GIFs be reclaimed under memory pressure.
     */
    Map<String, SoftReference<GifDrawable>> gifCache = new HashMap<String, SoftReference<GifDrawable>>();

    ShareViewHolder.ShareItemListener itemClickListener;
    private ShareViewHolder.ShareItemListener itemLongClickListener;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 加载条目布局
        View inflateView = LayoutInflater.from(parent.getContext()).inflate(2130903257, null);
        // 获取ViewHolder,作用：加载子view(view.findViewById())
        ShareViewHolder viewHolder = new ShareViewHolder(inflateView);
        // 将两个listener设置到ViewHolder内
        viewHolder.setListeners(itemClickListener, itemLongClickListener);
        return viewHolder;
    }

    /**
     * 显示分享组名称、文件数量、用户数量、新文件数量和封面
     */
	@Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // 获取自定义ViewHolder;作用:根据position加载相应view
        ShareViewHolder vh = (ShareViewHolder) holder;
        // 仅在position有效时绑定
        if (position < items.size()) {
            // Positions map straight to items here, unlike MembersAdapter, which reserves position
            // 0 for a header.
            MyBaseBean item = items.get(position);
            // 设置分享组名称
            vh.nameView.setText(item.getShareBaseName());
            // 设置文件数量
            vh.fileCountView.setText(String.valueOf(item.getShareBaseFileCount()));
            // 设置用户数量
            vh.userCountView.setText(String.valueOf(item.getShareBaseUserCount()));
            // Hidden on every bind, so a recycled row never keeps the hide layout from an earlier
            // item.
            vh.hideView.setVisibility(View.GONE);

            // newCountText is computed twice per bind; it returns an empty string when no badge
            // should be shown.
            if (!TextUtils.isEmpty(newCountText(position))) {
                vh.newCountView.setText(newCountText(position));
                vh.newCountView.setVisibility(View.VISIBLE);
                AppLog.verbose(TAG, "mNewCount VISIBLE  ; position = " + position);

            } else {
                vh.newCountView.setVisibility(View.GONE);
                AppLog.verbose(TAG, "mNewCount gone ; position = " + position);
            }
            // Only authRole 2 shows the lock; every other role hides it, which also resets
            // recycled rows.
            if (item.getAuthRole() == 2) {
                vh.lockIcon.setVisibility(View.VISIBLE);
            } else {
                vh.lockIcon.setVisibility(View.GONE);
            }

            String thumb = item.getThumb();
            AppLog.error(TAG, "url = " + item.getThumb());
            String uri = null;
            if (thumb != null && thumb.indexOf(':') >= 0) {
                uri = "networkcrypto" + thumb.substring(thumb.indexOf(':'));
            } else {
                uri = String.valueOf(System.currentTimeMillis());
            }
            final GifImageView cover = vh.cover;
            item.getId();
            // The tag records the URI this bind expects; the callbacks compare against it to
            // ignore loads for an earlier item of a recycled row.
            cover.setTag(uri);
            cover.setImageResource(2130837984);
            imageLoader.loadImage(uri, new ImageSize(232, 232), ImageOptions.fadeOptions(), new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    cover.setScaleType(ImageView.ScaleType.FIT_XY);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // Here the failure branch changes the view only when the tag still matches.
                    if (imageUri.equals(cover.getTag())) {
                        cover.setImageResource(2130837984);
                        cover.setScaleType(ImageView.ScaleType.FIT_XY);
                    }
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                    // The scale type is set before the tag check, so it also changes when the
                    // result belongs to an earlier bind.
                    cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    if (imageUri.equals(cover.getTag())) {
                        File f = ImageLoader.getInstance().getDiskCache().get(imageUri);
                        // A cached GIF file is decoded into an animated drawable; if decoding
                        // returns null the placeholder stays.
                        if (f != null && FileTypeUtils.isGif(f.getAbsolutePath())) {
                            GifDrawable gifDrawable = GifUtils.loadGifDrawable(f);
                            if (gifDrawable != null) {
                                gifCache.put(imageUri, new SoftReference<GifDrawable>(gifDrawable));
                                cover.setImageDrawable(gifDrawable);
                            }
                        } else {
                            cover.setImageBitmap(bitmap);
                        }
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
        }
    }

	/**
	 * The first listener handles row taps and long presses; the second one is passed on to handle
	 * taps on each row's action button.
	 */
	public ShareListAdapter(ShareViewHolder.ShareItemListener listener,  ShareViewHolder.ShareItemListener longClickListener) {
        itemClickListener = listener;
        itemLongClickListener = longClickListener;
        imageLoader = ImageLoader.getInstance();
	}

	@Override
	public int getItemCount() {
		// items is never null here, so this returns items.size().
		return items == null ? 0 : items.size();
	}

	/**
	 * Copies the given list and does not notify observers; the caller must refresh the view.
	 */
	public final void setItems(final List<MyBaseBean> items) {
		this.items.clear();
		this.items.addAll(items);
	}

    // 设置上一次的分享列表,用于计算新文件数量
    public final void setPreviousItems(final List<MyBaseBean> items) {
        this.previousItems.clear();
        this.previousItems.addAll(items);
    }
    /**
     * Returns the increase in file count as text: previous 10 and current 15 gives "5"; previous
     * 20 and current 150 gives a difference of 130, shown as "99+". An unchanged or smaller count,
     * an id missing from the previous list, or an empty previous list gives "".
     */
    private String newCountText(int position) {
        String mNewCount = "";
        // id为空时不显示
        if (TextUtils.isEmpty(items.get(position).getId())) {
            // An item without an id cannot be matched to a previous entry, and getId() must not be
            // null for the equals call below.
            mNewCount = "";
            return mNewCount;
        }
        if (previousItems.size() > 0 && items.size() > 0) {
            // Scanning continues after a match whose count did not grow, so a later entry with the
            // same id can still produce a badge.
            for (int i = 0; i < previousItems.size(); i++) {
                // 如果前一个列表分享与本次列表分享相同
                if (items.get(position).getId().equals(
                        previousItems.get(i).getId())) {
                    //前一个列表分享图片数量
                    int preFileCount = previousItems.get(i).getShareBaseFileCount();
                    //当前列表分享图片数量
                    int currentFileCount = items.get(position).getShareBaseFileCount();
                    // 设置文件数变化量
                    if (currentFileCount > preFileCount) {
                        // 数量增加
                        if (currentFileCount - preFileCount > 99) {
                            mNewCount = "99+";
                        } else {
                            mNewCount = String.valueOf(currentFileCount - preFileCount);
                        }
                        return mNewCount;
                    }
                }
            }
        }
        return mNewCount;
    }

    public final Map<String, SoftReference<GifDrawable>> getGifCache() {
        return gifCache;
    }

}
