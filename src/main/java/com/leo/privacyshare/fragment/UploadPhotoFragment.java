/*
 * Shows a folder's photos and videos in a three-column grid. In admin mode, taps toggle items in a
 * shared selection list, up to 20 items. Otherwise a tap opens ShareActivity for that item.
 * onCreate reads base_id and isAdmin from the arguments, and onViewCreated builds the grid, title
 * bar and adapter. updateClassifyItemsData uses recyclerView, photoAdapter and titleBar, so it
 * must run after onViewCreated. It appends the folder's images and animates the visible cells
 * outward from a given point. clearData empties the list between folders. Selection changes are
 * reported to the hosting activity when it implements ScreenStateListener.
 */
package com.leo.privacyshare.fragment;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.Toast;

import com.leo.imageloader.ImageLoader;
import com.leo.imageloader.ImageOptions;
import com.leo.imageloader.listener.FailReason;
import com.leo.imageloader.listener.ImageLoadingListener;
import com.leo.imageloader.listener.ImageSize;
import com.leo.privacyshare.App;
import com.leo.privacyshare.R;
import com.leo.privacyshare.ScreenStateListener;
import com.leo.privacyshare.asset.AssetBean;
import com.leo.privacyshare.asset.FolderBean;
import com.leo.privacyshare.ui.activity.GridSpacingItemDecoration;
import com.leo.privacyshare.ui.activity.MediaViewHolder;
import com.leo.privacyshare.ui.activity.ShareActivity;
import com.leo.privacyshare.utils.AppLog;
import com.leo.privacyshare.utils.DensityUtils;
import com.leo.privacyshare.utils.FileTypeUtils;
import com.leo.privacyshare.widget.CommonTitleBar;
import com.leo.privacyshare.widget.CustomRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class UploadPhotoFragment extends Fragment implements MediaViewHolder.OnItemClickListener
{
	private FolderBean classifyInfo;
	private PhotoAdapter photoAdapter;
	private ImageLoader imageLoader;
	private ImageOptions mediaHelper;
	private ImageSize displayOptions;
	private CommonTitleBar titleBar;
	CustomRecyclerView recyclerView;
	private Context appContext;
	private GridLayoutManager gridLayoutManager;
	private List<AssetBean> selectedList = new ArrayList<AssetBean>();
	private boolean admin = false;
	int centerX;
	int centerY;
	private List<AssetBean> photoList = new ArrayList<AssetBean>();
	private String baseId;
	private ScreenStateListener selectionListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// selectionListener is left null when the activity does not implement ScreenStateListener.
		if(activity instanceof ScreenStateListener) {
			selectionListener = (ScreenStateListener) activity;
		}
	}

	@Override
	public void onCreate (@Nullable Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		// getArguments() must have been set before the fragment is created, because the bundle is
		// read here without a null check.
		baseId = bundle.getString("base_id");
		this.admin = bundle.getBoolean("isAdmin");
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_photo, container, false);
	}

	public void updateClassifyItemsData(FolderBean classifyInfo, final int centerX, final int centerY)
	{
		this.classifyInfo = classifyInfo;
		this.centerX = centerX;
		this.centerY = centerY;

		if (this.classifyInfo != null)
		{
			// Images are appended, not replaced, so clearData must run first to avoid keeping the
			// previous folder's items.
			photoList.addAll(this.classifyInfo.getImages());

			// The adapter copies photoList into its own list, so later changes to photoList are
			// not shown until setItems runs again.
			photoAdapter.setItems(photoList);
			photoAdapter.notifyDataSetChanged();

			AppLog.verbose("mm", "size = " + photoList.size());

			final ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
			valueAnimator.setDuration(400);
			valueAnimator.setInterpolator(new LinearInterpolator());
			valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
			{
				@Override
				public void onAnimationUpdate(final ValueAnimator animation)
				{
					// 遍历可见item
					int count = recyclerView.getChildCount();
					if (count > 0)
					{
						for (int j = 0; j < count; j++)
						{
							View view = recyclerView.getChildAt(j);
							float value = (Float) animation.getAnimatedValue();
							// Offset of the child's centre from the given point; for example, left
							// 100, width 200 and centerX 50 give 200 - 50 = 150.
							int centerViewX = view.getLeft() + (view.getWidth() >> 1) - UploadPhotoFragment.this.centerX;
							int centerViewY = view.getTop() + (view.getHeight() >> 1) - UploadPhotoFragment.this.centerY;
							// At value 0 the child is centred on the point (150·0 + 50 - 100 =
							// -50); at value 1 it is back at its laid-out left (150 + 50 - 100 =
							// 100). Each cell therefore moves linearly from the point to its grid
							// slot over 400 ms.
							view.setX(centerViewX * value + UploadPhotoFragment.this.centerX - (view.getWidth() >> 1));
							view.setY(centerViewY * value + UploadPhotoFragment.this.centerY - (view.getHeight() >> 1));
						}
					}
				}
			});

			valueAnimator.addListener(new Animator.AnimatorListener()
			{
				@Override
				public void onAnimationStart(Animator animation)
				{
					// Returning true consumes every touch, which blocks scrolling and taps while
					// the cells move. The listener is removed on both end and cancel, so input
					// never stays blocked.
					recyclerView.setOnTouchListener(new View.OnTouchListener()
					{
						@Override
						public boolean onTouch(View v, MotionEvent event)
						{
							return true;
						}
					});
				}

				@Override
				public void onAnimationEnd(Animator animation)
				{
					recyclerView.setOnTouchListener(null);
				}

				@Override
				public void onAnimationCancel(Animator animation)
				{
					recyclerView.setOnTouchListener(null);
				}

				@Override
				public void onAnimationRepeat(Animator animation)
				{
				}
			});
			valueAnimator.start();
			titleBar.setTitle(this.classifyInfo.getName());
		}
	}
	
	public void setSelectList(List<AssetBean> selectList){
		// Stores the caller's list itself, so adds and removes made on item taps are seen by the
		// caller and the caller's changes are seen here.
		selectedList = selectList;
	}

	public void clearData()
	{
		recyclerView.scrollToPosition(0);
		photoList.clear();
		photoAdapter.setItems(photoList);
		photoAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		appContext = App.getInstance().getApplicationContext();
		gridLayoutManager = new GridLayoutManager(appContext, 3);
		recyclerView = (CustomRecyclerView) view.findViewById(R.id.gv_events);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(gridLayoutManager);
		recyclerView.setItemViewCacheSize(8);
		recyclerView.setItemAnimator(null);
		int spacingInPixels = DensityUtils.dpToPx(appContext, 3.0F);
		recyclerView.addItemDecoration(new GridSpacingItemDecoration(3, spacingInPixels, true));

		titleBar = (CommonTitleBar) view.findViewById(R.id.title_bar);
		titleBar.setTitle("");
		titleBar.setOptionImageVisibility(View.GONE);
		titleBar.setBackViewListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(getActivity()!=null) {
					getActivity().onBackPressed();
				}
			}
		});

		if (classifyInfo != null)
		{
			// photoList now refers to the folder's own image list rather than to the list created
			// at construction.
			photoList = classifyInfo.getImages();
			titleBar.setTitle(classifyInfo.getName());
			titleBar.setOptionImageVisibility(View.GONE);
		}
		initServices();
		
		photoAdapter = new PhotoAdapter(this);
		photoAdapter.setItems(photoList);
		recyclerView.setAdapter(photoAdapter);
	}

	public final class PhotoAdapter extends RecyclerView.Adapter
	{
		private List<AssetBean> items = new ArrayList<>();
		MediaViewHolder.OnItemClickListener listener;

		public PhotoAdapter(MediaViewHolder.OnItemClickListener listener) {
			this.listener = listener;
			initServices();
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, final int viewType) {
			// The item layout is inflated without a parent, so its layout parameters are not taken
			// from the grid.
			View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_item_photo,null);
			MediaViewHolder holder = new MediaViewHolder(view);
			holder.setItemClickListener(listener);
			return holder;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			MediaViewHolder viewHolder = (MediaViewHolder)holder;
			// Positions past the list end skip the content binding but still get the press
			// listener.
			if(position < items.size())
			{
				final AssetBean item = items.get(position);
				final long timestamp = item.getTimestamp();
				String path = item.getPath();
				if (selectedList.contains(item)){
					viewHolder.playIcon.setVisibility(View.VISIBLE);
				}else{
					viewHolder.playIcon.setVisibility(View.GONE);
				}
				// The thumbnail is keyed by the item's timestamp. The key is stored as the image
				// view's tag so that callbacks arriving after the view is recycled for another
				// item see a different tag and leave the view alone.
				final String key = "thumbnailimage://" + timestamp;
				final ImageView imageView = viewHolder.coverImage;
				imageView.setTag(key);
				imageLoader.loadImage(key, new ImageSize(232, 232), new ImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						if(imageUri.equals(imageView.getTag())) {
							imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
							imageView.setImageBitmap(loadedImage);
						}
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}

					@Override
					public void onLoadingStarted(String imageUri, View view) {
						if(imageUri.equals(imageView.getTag())) {
							// A placeholder is shown stretched while loading, then replaced by the
							// cropped thumbnail on completion.
							imageView.setScaleType(ImageView.ScaleType.FIT_XY);
							imageView.setImageResource(R.drawable.image_loading);
						}
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					}
				});

				// errorIcon marks items whose path FileTypeUtils treats as video.
				if(FileTypeUtils.isVideo(path))
					viewHolder.errorIcon.setVisibility(View.VISIBLE);
				else
					viewHolder.errorIcon.setVisibility(View.GONE);
			}
			viewHolder.container.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Shrinks the cell to 90% on press and restores it on release or cancel.
					// Returning false lets the event go on to the holder's click handling.
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							v.animate().scaleX(0.9F).scaleY(0.9F).setDuration(150).start();
							break;
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
							v.animate().scaleX(1.0F).scaleY(1.0F).setDuration(150).start();
							break;
					}
					return false;
				}
			});
		}



		@Override
		public int getItemCount() {
			// Guards against a null list, which would otherwise count as zero items.
			return items == null ? 0 : items.size();
		}

		public void setItems(List<AssetBean> items) {
			this.items.clear();
			this.items.addAll(items);
		}
	}


	/**
	 * Fetches the shared ImageLoader instance and the image options; it runs both from
	 * onViewCreated and from the adapter constructor.
	 */
	private void initServices()
	{
		mediaHelper = com.leo.privacyshare.utils.ImageOptions.noCacheOptions();
		displayOptions = com.leo.privacyshare.utils.ImageOptions.avatarImageSize();
		imageLoader = ImageLoader.getInstance();
	}
	
	@Override
	public void onItemClick(int position) {
		if(admin){
			// Adapter position minus the first visible position gives the child index, because
			// getChildAt counts only attached children. For example, position 10 with first
			// visible 6 gives child 4.
			int firstVisible = gridLayoutManager.findFirstVisibleItemPosition();
			if (position - firstVisible >= 0){
				View childAt = recyclerView.getChildAt(position - firstVisible);
				if(recyclerView.getChildViewHolder(childAt) != null) {
					MediaViewHolder viewHolder = (MediaViewHolder) recyclerView.getChildViewHolder(childAt);
					AssetBean asset = photoList.get(position);
					// Index 3 marks a video and 0 anything else; the same tagging is done before
					// sharing in the non-admin branch.
					if(FileTypeUtils.isVideo(asset.getPath())){
						asset.setIndex(3);
					}else{
						asset.setIndex(0);
					}
					// A tap on a selected item removes it and calls onScreenOff; a tap on an
					// unselected item adds it and calls onScreenOn. The selection mark follows
					// each change.
					if (selectedList.contains(asset)){
						selectedList.remove(asset);
						selectionListener.onScreenOff();
						viewHolder.playIcon.setVisibility(View.GONE);
					}else{
						// 分享最多20个文件
						if(selectedList.size() < 20) {
							selectedList.add(asset);
							selectionListener.onScreenOn();
							viewHolder.playIcon.setVisibility(View.VISIBLE);
						} else {
							Toast.makeText(appContext, R.string.super_asset_max_size, Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
			int visiblePosition = position - gridLayoutManager.findFirstVisibleItemPosition();
			View child = recyclerView.getChildAt(visiblePosition);
			// Restores the full size of the tapped cell, matching the release animation of the
			// press listener.
			child.animate().scaleX(1.0F).scaleY(1.0F).setDuration(150).start();
			
		} else {
			AssetBean asset = photoList.get(position);
			Intent intent = new Intent(getActivity(), ShareActivity.class);
			if(FileTypeUtils.isVideo(asset.getPath())){
				asset.setIndex(3);
			}else{
				asset.setIndex(0);
			}
			// Sends the tagged item, the base id and a from-local flag set to true to
			// ShareActivity.
			intent.putExtra("share_activity_assetbean", asset);
			intent.putExtra("extra_base_id", baseId);
			intent.putExtra("extra_share_isfromlocal", true);
			startActivity(intent);
		}
		
	}
}
