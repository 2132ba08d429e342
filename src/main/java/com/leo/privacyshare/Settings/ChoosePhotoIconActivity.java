/*
 * Shows one album of hidden items as a three-column grid and returns the tapped item to the
 * caller. The album either comes in the "data" extra or, when that extra is absent, is loaded on a
 * TaskExecutor thread from the folder list at index "pos". The background load posts message 25 to
 * handler, which builds the adapter on the thread that created the handler. A directly passed
 * album is shown at once and animated out from the posX/posY point. PhotoAdapter loads thumbnails
 * through the shared imageLoader and reports taps to onItemClick through ThumbnailHolder.
 */
package com.leo.privacyshare.Settings;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.leo.imageloader.ImageLoader;
import com.leo.imageloader.ImageOptions;
import com.leo.imageloader.listener.FailReason;
import com.leo.imageloader.listener.ImageLoadingListener;
import com.leo.imageloader.listener.ImageSize;
import com.leo.privacyshare.R;
import com.leo.privacyshare.TaskExecutor;
import com.leo.privacyshare.addhide.ThumbnailHolder;
import com.leo.privacyshare.asset.AssetBean;
import com.leo.privacyshare.asset.FolderBean;
import com.leo.privacyshare.manager.HiddenAssetManager;
import com.leo.privacyshare.manager.ManagerFactory;
import com.leo.privacyshare.ui.activity.BaseActivity;
import com.leo.privacyshare.ui.activity.GridSpacingItemDecoration;
import com.leo.privacyshare.utils.AppLog;
import com.leo.privacyshare.utils.DensityUtils;
import com.leo.privacyshare.utils.FileTypeUtils;
import com.leo.privacyshare.widget.CommonTitleBar;
import com.leo.privacyshare.widget.CustomRecyclerView;
import com.leo.privacyshare.widget.dialog.EmptyDialog;
import com.leo.privacyshare.widget.dialog.InputDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows an album as a three-column grid. Choosing an item returns its images content URI and its
 * file path in the "id" extra, with RESULT_OK.
 */
public class ChoosePhotoIconActivity extends BaseActivity implements ThumbnailHolder.ItemClickListener {
	public static final String TAG = ChoosePhotoIconActivity.class.getSimpleName();
	CustomRecyclerView photoList;
	FolderBean albumData;
	private ImageOptions imageOptions;
	private ImageLoader imageLoader;
	private GridLayoutManager layoutManager;
	private List<AssetBean> photos=new ArrayList<AssetBean>();
	private EmptyDialog firstDialog;
	private InputDialog secondDialog;
	private PhotoAdapter adapter;
	private ImageView emptyView;
	private CommonTitleBar titleBar;
	/**
	 * Index into the hidden folder list; it is read from "pos" only when no album was passed.
	 */
	int initialPosition;
	/**
	 * startX and startY are the point the grid items animate out from; both default to 0.
	 */
	int startX = 0;
	int startY = 0;
	/**
	 * Message 25 is the one the background load sends; the handler replaces photos with the loaded
	 * album list so that onItemClick reads the same list the adapter shows.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 25:
					emptyView.setVisibility(View.GONE);
					photoList.setVisibility(View.VISIBLE);
					if (albumData != null) {
						photos = albumData.getImages();
						titleBar.setTitle(albumData.getName());
					}
					adapter = new PhotoAdapter(ChoosePhotoIconActivity.this);
					adapter.setItems(photos);
					photoList.setAdapter(adapter);
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_photo_icon);
		layoutManager = new GridLayoutManager(this, 3);
		photoList = findViewById(R.id.photoList);
		photoList.setHasFixedSize(true);
		photoList.setLayoutManager(layoutManager);
		photoList.setItemViewCacheSize(8);
		photoList.setItemAnimator(null);
		int spacingPx = DensityUtils.dpToPx(this, 3.0F);
		photoList.addItemDecoration(new GridSpacingItemDecoration(3, spacingPx, true));
		titleBar = findViewById(R.id.choose_photo_title);
		emptyView =  findViewById(R.id.empty_view);
		Intent data = getIntent();
		// The "data" extra decides the path: a FolderBean shows the grid at once, and a missing
		// one triggers the background load.
		albumData = (FolderBean) data.getExtras().get("data");
		if (albumData == null) {
			initialPosition = data.getIntExtra("pos", 0);
		}
		if (albumData != null) {
			photos = albumData.getImages();
			titleBar.setTitle(albumData.getName());
		}
		initServices();
		Intent intent = getIntent();
		startX = intent.getIntExtra("posX", 0);
		startY = intent.getIntExtra("posY", 0);
		if (albumData == null) {
			emptyView.setVisibility(View.VISIBLE);
			photoList.setVisibility(View.GONE);
			// Load the album in the background, then show it through the handler
			TaskExecutor.execute(new Runnable() {
				@Override
				public void run() {
					// albumData is written on the background thread and read by the handler after
					// the message arrives.
					albumData = (FolderBean) ((HiddenAssetManager)(ManagerFactory.get("mgr_local_privacy")))
							.getFolders("")
							.get(initialPosition);
					// Reading handler into a local means that after onDestroy sets the field to
					// null, the finished task sends nothing.
					Handler h = handler;
					if (h != null) {
						h.sendEmptyMessage(25);
					}
				}
			});
		} else {
			emptyView.setVisibility(View.GONE);
			photoList.setVisibility(View.VISIBLE);
			adapter = new PhotoAdapter(this);
			adapter.setItems(photos);
			photoList.setAdapter(adapter);
			// Moves the grid items out from the start point to their places
			ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
			animator.setDuration(400);
			animator.setInterpolator(new LinearInterpolator());
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator valueAnimator) {
					int len = photoList.getChildCount();
					if (len > 0) {
						for (int i = 0; i < len; i++) {
							View child = photoList.getChildAt(i);
							float value = (float)valueAnimator.getAnimatedValue();
							// Distance from the start point to the child's centre; at value 0 the
							// child is centred on the start point, and at 1 it is back in its
							// laid-out place. For example, left 300, width 200 and startX 100 give
							// distanceX 300, and at value 0.5 the x is 150*... that is 300*0.5 +
							// 100 - 100 = 150.
							int distanceX = child.getLeft() + (child.getWidth() >> 1) - startX;
							int distanceY = child.getTop() + (child.getHeight() >> 1) - startY;
							child.setX((((float)distanceX * value) + startX) - (child.getWidth() >> 1));
							child.setY((((float)distanceY * value) + startY) - (child.getHeight() >> 1));
						}
					}
				}});
			animator.start();
		}
	}
	/**
	 * Also called by the PhotoAdapter constructor, which assigns the same options and loader
	 * instance again.
	 */
	private void initServices() {
		imageOptions = com.leo.privacyshare.utils.ImageOptions.defaultOptions();
		imageLoader = ImageLoader.getInstance();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (handler != null) {
			// Dropping queued messages and clearing the field stops a late background load from
			// touching views that have been torn down.
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
		if (imageLoader != null) {
			imageLoader.stop();
			imageLoader.clearMemoryCache();
		}
		if (firstDialog != null && firstDialog.isShowing()) {
			firstDialog.dismiss();
			firstDialog = null;
		}
		if (secondDialog != null && secondDialog.isShowing()) {
			secondDialog.dismiss();
			secondDialog = null;
		}
	}
	@Override
	public void finish() {
		// Loading is stopped as soon as the activity finishes, before onDestroy also clears the
		// memory cache.
		super.finish();
		if (imageLoader != null) {
			imageLoader.stop();
		}
	}
	public final class PhotoAdapter extends RecyclerView.Adapter {
		private List<AssetBean> photos = new ArrayList<AssetBean>();
		/**
		 * Set by the constructor; each new holder gets it so that taps reach the activity.
		 */
		ThumbnailHolder.ItemClickListener itemSelectListener;

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_photo, null);
			ThumbnailHolder holder = new ThumbnailHolder(view);
			holder.clickListener = this.itemSelectListener;
			return holder;
		}
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			ThumbnailHolder thumbnailHolder = (ThumbnailHolder) holder;
			// Positions beyond the list keep the holder's previous image, but still get the touch
			// listener below.
			if (position < photos.size()) {
				AssetBean asset = photos.get(position);
				// The timestamp serves as the item's id, both for the thumbnail key and later for
				// the content URI in onItemClick.
				long id = asset.getTimestamp();
				final String filePath = asset.getPath();
				String path = "thumbnailimage://" + id;
				final ImageView thumbnail = thumbnailHolder.thumbnail;
				// Load callbacks compare against this tag, so a recycled view ignores results for
				// an item it no longer shows.
				thumbnail.setTag(path);
				AppLog.info("jdoe", "position:" + position + ", filePath:" + path);
				imageLoader.loadImage(path, new ImageSize(232, 232), new ImageLoadingListener() {
					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						if (imageUri.equals(thumbnail.getTag())) {
							thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
							thumbnail.setImageBitmap(loadedImage);
						}
					}

					@Override
					public void onLoadingStarted(String imageUri, View view) {
						if (imageUri.equals(thumbnail.getTag())) {
							thumbnail.setScaleType(ImageView.ScaleType.FIT_XY);
							thumbnail.setImageResource(R.drawable.default_photo);
						}
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				});
				// Video files show the overlay; the visibility is set on every bind because views
				// are reused.
				if (FileTypeUtils.isVideo(filePath)) {
					thumbnailHolder.overlay.setVisibility(View.VISIBLE);
				} else {
					thumbnailHolder.overlay.setVisibility(View.GONE);
				}
			}
			thumbnailHolder.container.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					switch (motionEvent.getAction()) {
						case MotionEvent.ACTION_DOWN:{
							view.animate().scaleX(0.9f).scaleY(0.9f).setDuration(150L).start();
							break;
						}
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:{
							view.animate().scaleX(1f).scaleY(1f).setDuration(150L).start();
							break;
						}
					}
					// Returning false lets the click handling in ThumbnailHolder still receive the
					// touch after the scale animation starts.
					return false;
				}
			});
		}
		@Override
		public int getItemCount() {
			return photos == null ? 0 : photos.size();
		}
		/**
		 * The given list is copied into the adapter's own list; both callers run this before
		 * setAdapter, so no change notification is sent.
		 */
		public void setItems(List<AssetBean> photos) {
			this.photos.clear();
			this.photos.addAll(photos);
		}

		public PhotoAdapter(ThumbnailHolder.ItemClickListener listener) {
			this.itemSelectListener = listener;
			initServices();
		}

	}

	@Override
	public void onItemClick(int position) {
		// The URI is the external images media URI with the timestamp appended, and the file path
		// goes in the "id" extra.
		Uri uri = Uri.withAppendedPath(Uri.parse("content://media/external/images/media"), photos.get(position).getTimestamp() + "");
		Intent intent = new Intent();
		intent.putExtra("uri", uri);
		intent.putExtra("id", photos.get(position).getPath());
		setResult(RESULT_OK, intent);
		finish();
	}
}
