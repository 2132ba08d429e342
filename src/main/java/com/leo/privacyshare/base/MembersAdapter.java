/*
 * Adapter for a member's account screen: position 0 is always an avatar header, and every later
 * position shows items[position - 1] either as a share-group card or as a blurred photo card.
 * getItemViewType picks the row type, onCreateViewHolder inflates the matching layout and attaches
 * the activity as listener, and onBindViewHolder fills the views and starts asynchronous thumbnail
 * loads through the shared ImageLoader. Each load tags the target view with its URI so results
 * arriving after the view is recycled are dropped. setAccount must be called before the header is
 * bound, and animated covers are kept in a soft-reference cache exposed by getGifCache.
 */
package com.leo.privacyshare.base;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.leo.imageloader.ImageOptions;
import com.leo.imageloader.ImageLoader;
import com.leo.imageloader.listener.FailReason;
import com.leo.imageloader.listener.ImageLoadingListener;
import com.leo.imageloader.listener.ImageSize;
import com.leo.network.model.BaseMemberBean;
import com.leo.privacyshare.utils.AppCommonUtils;
import com.leo.privacyshare.utils.FileTypeUtils;
import com.leo.privacyshare.utils.GifUtils;
import com.leo.privacyshare.widget.ItemListener;
import com.leo.privacyshare.widget.PrivacyImageView;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class MembersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private static final String TAG = MembersAdapter.class.getSimpleName();

	private BaseMemberBean account;
	/**
	 * The adapter owns this list; setItems copies into it, so later changes to the caller's list
	 * are not seen.
	 */
	private List<MyBaseBean> items = new ArrayList<MyBaseBean>();
	/**
	 * Overwritten on every group-row bind, so it holds the most recently bound group holder.
	 */
	private GroupViewHolder groupHolder;   //头像分享组
	/**
	 * Keyed by the image URI; SoftReference lets the garbage collector reclaim decoded GIFs under
	 * memory pressure.
	 */
	private Map<String, SoftReference<GifDrawable>> gifCache = new HashMap<String, SoftReference<GifDrawable>>();
	private ImageLoadingListener loadingListener = new ImageLoadingListener() {
		@Override
		public void onLoadingStarted(String imageUri, View view) {

		}

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {

		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {

		}
	};

	Activity activity;
	ItemListener itemListener;
	AvatarViewHolder.AvatarActionListener avatarListener;

	private ImageLoader imageLoader;
	private ImageOptions displayOptions;

	/**
	 * The activity must implement both ItemListener and AvatarActionListener, since it is stored
	 * as both listener fields.
	 */
	public MembersAdapter(MembersAccountActivity a) {
		this.activity = a;
		// 设置image item的监听
		this.itemListener = a;
		this.avatarListener = a;
		imageLoader = ImageLoader.getInstance();
		displayOptions = AppCommonUtils.createImageOptions();
	}

	/**
	 * onCreateViewHolder()
	 * 负责创建视图和ViewHolder,onBindViewHolder()负责实现数据的绑定,通过position获取到相应的数据,然后将数据和UI相关联
	 * 
	 * @param parent
	 * @param viewType
	 *            根据getItemViewType()返回值的不同,加载不同的布局,是实现RecyclerView多Item的关键
	 * 
	 */
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder holder = null;
		// viewType comes from getItemViewType: 0 is the header and 2 is a non-public item; every
		// other value, which is 1 in practice, falls through to the group layout.
		if (viewType == 0) {
			View v = LayoutInflater.from(parent.getContext()).inflate(
			        2130903203, null);
			holder = new AvatarViewHolder(v);
			((AvatarViewHolder) holder).setListener(this.avatarListener);
		} else if (viewType == 2) {
			View v = LayoutInflater.from(parent.getContext()).inflate(
			        2130903194, null);
			holder = new PhotoViewHolder(v);
			((PhotoViewHolder) holder).setListener(this.itemListener);
		} else {
			View v = LayoutInflater.from(parent.getContext()).inflate(
			        2130903195, null);
			holder = new GroupViewHolder(v);
			((GroupViewHolder) holder).setListener(this.itemListener);
		}
		return holder;
	}

	/**
	 * 主要是为RecyclerView加入数据
	 *
	 */
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder data, int position) {
		if (getItemViewType(position) == 0) {
			ImageView avatar = ((AvatarViewHolder) data).avatar;
			// Dereferences account, so setAccount must have been called before the first bind or
			// this throws a NullPointerException.
			String avatarLink = account.avatar;
			imageLoader.displayImage(avatarLink, avatar, displayOptions);
		} else if (getItemViewType(position) == 2) {
			PhotoViewHolder vh = (PhotoViewHolder) data;
			// Position is shifted by one because position 0 is the header; position 3, for
			// example, shows items.get(2).
			MyBaseBean item = items.get(position - 1);
			vh.nameView.setText(item.getShareBaseName());

			String url = item.getThumb();
			String uri = null;
			if (url != null && url.length() > 0) {
				uri = "blur" + url.substring(url.indexOf(':'));
			} else {
				// With no thumbnail, the current time in milliseconds makes a fresh key for each
				// bind, so this load never matches a cached entry.
				uri = String.valueOf(System.currentTimeMillis());
			}
			final PrivacyImageView photo = vh.photo;
			// The tag records which URI this bind expects; the callbacks below compare against it
			// because a recycled view may have been rebound to another item before the load
			// finishes.
			photo.setTag(uri);
			// Shows the placeholder at once so a recycled view does not briefly show the previous
			// item's image.
			photo.setImageResource(2130837984);
			// Clears the exposed bitmap left from an earlier binding of this recycled view.
			photo.setExposeBitmap(null);
			// Requests a 232x232 image, which the loader can use to downsample before decoding.
			imageLoader.loadImage(uri, new ImageSize(232, 232), com.leo.privacyshare.utils.ImageOptions.fadeOptions(), new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					photo.setScaleType(ImageView.ScaleType.FIT_XY);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					// Only a load still matching the tag may reset the placeholder, but the scale
					// type below is reset either way.
					if (imageUri.equals(photo.getTag())) {
						photo.setImageResource(2130837984);
					}
					photo.setScaleType(ImageView.ScaleType.FIT_XY);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
					if (imageUri.equals(photo.getTag())) {
						photo.setImageBitmap(bitmap);
						photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
					}
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {

				}
			});
		} else {
			MyBaseBean item = items.get(position - 1);
			// Group rows are used for items where isAuthPublic is true.
			groupHolder = ((GroupViewHolder) data);

			groupHolder.nameView.setText(item.getShareBaseName());

			groupHolder.fileCountView.setText(
					String.valueOf(item.getShareBaseFileCount()));

			groupHolder.userCountView.setText(
					String.valueOf(item.getShareBaseUserCount()));

			String url = item.getThumb();
			String uri = null;
			if (url != null && url.length() > 0) {
				uri = "networkcrypto" + url.substring(url.indexOf(':'));
			} else {
				uri = String.valueOf(System.currentTimeMillis());
			}
			final GifImageView cover = groupHolder.cover;
			cover.setTag(uri);
			cover.setImageResource(2130837984);
			imageLoader.loadImage(uri, new ImageSize(232, 232), com.leo.privacyshare.utils.ImageOptions.fadeOptions(), new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					cover.setScaleType(ImageView.ScaleType.FIT_XY);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					if (imageUri.equals(cover.getTag())) {
						cover.setImageResource(2130837984);
					}
					cover.setScaleType(ImageView.ScaleType.FIT_XY);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
					if (imageUri.equals(cover.getTag())) {
						// The decoded bitmap alone cannot animate, so the cached file on disk is
						// checked to decide whether to build a GifDrawable instead.
						File f = ImageLoader.getInstance().getDiskCache().get(imageUri);
						if (f != null) {
							String fileName = f.getAbsolutePath();
							if (FileTypeUtils.isGif(fileName)) {
								GifDrawable gifDrawable = GifUtils.loadGifDrawable(f);
								if (gifDrawable != null) {
									// Stored before being shown so the drawable can be reached
									// later through getGifCache.
									gifCache.put(imageUri, new SoftReference<GifDrawable>(gifDrawable));
									cover.setImageDrawable(gifDrawable);
									cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
								}
							} else {
								cover.setImageBitmap(bitmap);
								cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
							}
						} else {
							// Without a disk-cache file the decoded bitmap is shown as a still
							// image.
							cover.setImageBitmap(bitmap);
							cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
						}
					}
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {

				}
			});
		}

	}

	@Override
	public int getItemViewType(int position) {
		if (position == 0) {
			return 0;
		}
		// Calls isAuthPublic on items[position - 1]; public items become type 1 (group) and all
		// others type 2 (photo).
		MyBaseBean item = items.get(position - 1);
		if (item.isAuthPublic()) {
			return 1;
		}
		return 2;
	}

	/**
	 * getItemCount()返回RecyclerView总共的Item个数
	 * 
	 * @return items.size()+1加上header的item个数
	 */
	@Override
	public int getItemCount() {
		// items is created at construction and never set to null here, so this returns
		// items.size() + 1: an empty list still shows the header row.
		return items == null ? 0 : items.size() + 1;
	}

	/**
	 * Copies the given list; this method does not notify observers, so the caller has to refresh
	 * the RecyclerView afterwards.
	 */
	public final void setItems(final List<MyBaseBean> items) {
		this.items.clear();
		this.items.addAll(items);
	}

	public final void setAccount(final BaseMemberBean account) {
		this.account = account;
	}

	public final Map<String, SoftReference<GifDrawable>> getGifCache() {
		return gifCache;
	}

}
