/*
 * Lists the device's video albums in a grid and opens one in VideoGridActivity when tapped.
 * Creation posts message 28 to the handler, which loads the albums from the local privacy manager
 * on a background task and then posts 29 back to bind the adapter and switch between the grid, the
 * empty view and the loading image. The child screen's result either closes this screen or removes
 * returned video paths from the loaded folders. A Tracker event on RxBus also closes it, and
 * onDestroy drops pending messages, the folder list, the image memory cache and the subscription.
 */
package com.leo.privacyshare.addhide;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

import com.leo.imageloader.ImageLoader;
import com.leo.imageloader.listener.FailReason;
import com.leo.imageloader.listener.ImageLoadingListener;
import com.leo.imageloader.listener.ImageSize;
import com.leo.privacyshare.R;
import com.leo.privacyshare.TaskExecutor;
import com.leo.privacyshare.asset.AssetBean;
import com.leo.privacyshare.asset.FolderInfo;
import com.leo.privacyshare.base.MyBaseBean;
import com.leo.privacyshare.manager.HiddenAssetManager;
import com.leo.privacyshare.manager.ManagerFactory;
import com.leo.privacyshare.ui.activity.BaseActivity;
import com.leo.privacyshare.widget.CommonTitleBar;
import com.leo.rx.RxBus;
import com.leo.rx.model.Tracker;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

@SuppressLint("NewApi")
public class VideoFolderActivity extends BaseActivity implements
		android.widget.AdapterView.OnItemClickListener {

	private final static String TAG = VideoFolderActivity.class.getSimpleName();
	private GridView gridView;
	private TextView emptyText;
	private RelativeLayout emptyView;
	private ImageLoader imageLoader;
	private ImageView placeholderView;
	List<FolderInfo> folders;
	private FolderAdapter adapter;
	private String classifyName = "";

	private MyBaseBean shareBean;

	private String baseId;

	private boolean isAdmin;

	private boolean isCreate;

	private CommonTitleBar titleBar;

	private int fromType = 0;

	/**
	 * Created on the main thread, so its messages run there: 28 starts the background load, and 29
	 * updates the views once the folders field has been assigned.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 28:
				TaskExecutor.execute(new Runnable() {
					@Override
					public void run() {
						HiddenAssetManager privacyManager = (HiddenAssetManager)ManagerFactory.get("mgr_local_privacy");
						folders = privacyManager.loadVideoAlbums();
						// onDestroy nulls the field, so reading it into a local and checking it
						// keeps 29 from being sent after the screen is gone.
						Handler current = handler;
						if (current != null)
							current.sendEmptyMessage(29);
					}
				});
				break;
			case 29:
				// Binding here rather than in onCreate makes the grid read the freshly loaded
				// list. If folders came back null, nothing is switched and the loading image stays
				// visible.
				gridView.setAdapter(adapter);
				if (folders != null) {
					if (folders.size() > 0) {
						emptyView.setVisibility(View.GONE);
						gridView.setVisibility(View.VISIBLE);
						placeholderView.setVisibility(View.GONE);
					} else {
						emptyView.setVisibility(View.VISIBLE);
						gridView.setVisibility(View.GONE);
						placeholderView.setVisibility(View.GONE);
						emptyText.setText(getString(
								R.string.hint_no_video_file));
					}
				}
				break;
			default:
				break;
			}
		}
	};

	private Subscription subscription;

	/** (根据修改时间的)降序 */
	public Comparator<FolderInfo> dateComparator = new Comparator() {
		@Override
		public int compare(Object lhs, Object rhs) {
			FolderInfo f1 = (FolderInfo) lhs;
			FolderInfo f2 = (FolderInfo) rhs;
			if (f1.getLastModified().before(f2.getLastModified())) {
				return 1;
			} else if (f1.getLastModified().after(f2.getLastModified())) {
				return -1;
			} else {
				return 0;
			}
		}
	};

	/** (根据修改时间的)降序 */
	public Comparator<FolderInfo> modifiedComparator = new Comparator() {

		@Override
		public int compare(Object lhs, Object rhs) {
			FolderInfo f1 = (FolderInfo) lhs;
			FolderInfo f2 = (FolderInfo) rhs;
			File file1 = new File(f1.getPath());
			File file2 = new File(f2.getPath());

			Date date1 = new Date(file1.lastModified());
			Date date2 = new Date(file2.lastModified());
			if (date1.before(date2)) {
				return 1;
			} else if (date1.after(date2)) {
				return -1;
			} else {
				return 0;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_folder_grid);
		imageLoader = ImageLoader.getInstance();
		titleBar = (CommonTitleBar) findViewById(R.id.title_bar);
		titleBar.setTitle(R.string.add_hide_video);
		emptyView = (RelativeLayout) findViewById(R.id.empty_content_layout);
		emptyText = (TextView) findViewById(R.id.text_no_content);
		gridView = (GridView) findViewById(R.id.image_grid);
		gridView.setOnItemClickListener(this);
		adapter = new FolderAdapter(this);
		placeholderView = (ImageView) findViewById(R.id.layout_loading);
		placeholderView.setVisibility(View.VISIBLE);

		Intent getIntent = this.getIntent();
		classifyName = getIntent.getStringExtra("classify_name");

		fromType = getIntent.getIntExtra("from", 0);
		// The admin, create, base id and share bean extras are read only when from is 30.
		// Otherwise they keep their defaults of false and null.
		if (fromType == 30) {
			isAdmin = getIntent.getBooleanExtra("isAdmin", false);
			isCreate = getIntent.getBooleanExtra("isCreate", false);
			baseId = getIntent.getStringExtra("base_id");
			if (getIntent.getSerializableExtra("shareBean") != null) {
				shareBean = (MyBaseBean) getIntent
						.getSerializableExtra("shareBean");
			}
		}

		// The loading image stays visible until message 29 arrives with a non-null list.
		handler.sendEmptyMessage(28);
		// close this screen when the event arrives on the main thread
		subscription = RxBus.getInstance().observe(Tracker.class).observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Action1() {
					@Override
					public void call(Object arg0) {
						finish();
					}
				});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-applies the empty or grid state on return, because onActivityResult may have emptied
		// the list. The loading image is left as it is.
		if (folders != null) {
			if (folders.size() > 0) {
				emptyView.setVisibility(View.GONE);
				gridView.setVisibility(View.VISIBLE);
			} else {
				emptyView.setVisibility(View.VISIBLE);
				gridView.setVisibility(View.GONE);
				emptyText.setText(getString(R.string.hint_no_video_file));
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (handler != null) {
			// Removing queued messages stops a pending 28 or 29 from touching views after
			// destruction.
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
		if (folders != null) {
			folders.clear();
		}
		if (imageLoader != null) {
			imageLoader.clearMemoryCache();
		}

		RxBus.getInstance().unsubscribeAll(new Subscription[] { subscription });
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Grid positions map one-to-one onto the folders list, the same index the adapter uses.
		FolderInfo folder = folders.get(position);
		Intent intent = new Intent(VideoFolderActivity.this,
				VideoGridActivity.class);
		Bundle mBundle = new Bundle();
		mBundle.putSerializable("data", folder);
		intent.putExtra("classify_name", classifyName);
		intent.putExtra("position", position);

		intent.putExtras(mBundle);

		// getChildAt indexes only the visible children, so the adapter position is shifted by the
		// first visible one. For example, position 7 with first visible 4 gives child 3.
		int curPosition = position - gridView.getFirstVisiblePosition();
		int width = gridView.getChildAt(curPosition).getWidth();
		int height = gridView.getChildAt(curPosition).getHeight();
		// Center of the tapped cell in grid coordinates, using half the size by shift: left 10 and
		// width 240 give 130.
		int itemCenterX = gridView.getChildAt(curPosition).getLeft() + (width >> 1);
		int itemCenterY = gridView.getChildAt(curPosition).getTop() + (height >> 1);
		intent.putExtra("posX", itemCenterX);
		intent.putExtra("posY", itemCenterY);

		intent.setClass(this, VideoGridActivity.class);
		intent.putExtra("mode", 1);

		// Request code 1 is matched in onActivityResult.
		startActivityForResult(intent, 1);

		// Zero animations suppress the default window transition.
		overridePendingTransition(0, 0);
	}

	final class FolderAdapter extends BaseAdapter {
		Context context;
		LayoutInflater inflater;

		public FolderAdapter(Context context) {
			super();
			this.context = context;
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Reports 0 until the background load has assigned the list.
			return folders != null ? folders.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return folders != null ? folders.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.image_grid_folder, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.thumbnail = (ImageView) convertView
						.findViewById(R.id.grid_folder_image);
				viewHolder.nameView = (TextView) convertView
						.findViewById(R.id.folder_name);
				viewHolder.countView = (TextView) convertView
						.findViewById(R.id.image_count);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// The thumbnail key comes from the first asset, so every folder shown must hold at
			// least one. onActivityResult removes folders that become empty.
			FolderInfo folder = folders.get(position);

			viewHolder.nameView.setText(folder.getName());
			viewHolder.countView.setText(String.valueOf(folder.getImageCount()));

			final String tag = "thumbnail://"
					+ folder.getImages().get(0).getTimestamp();
			final ImageView thumbnail = viewHolder.thumbnail;
			// The key stored on the recycled ImageView lets each callback check that the view
			// still shows this folder before changing its image.
			thumbnail.setTag(tag);
			imageLoader.loadImage(tag, new ImageSize(232, 232), new ImageLoadingListener() {

				@Override
				public void onLoadingStarted(String uri, View view) {
					// Shows the default picture, stretched, while loading, but only if the view
					// has not since been rebound to another folder.
					if (uri.equals(thumbnail.getTag())) {
						thumbnail.setScaleType(ImageView.ScaleType.FIT_XY);
						thumbnail.setImageResource(R.drawable.defalt_pic);
					}
				}

				@Override
				public void onLoadingFailed(String uri, View view, FailReason failReason) {
				}

				@Override
				public void onLoadingComplete(String uri, View view, Bitmap loadedImage) {
					// The loaded bitmap replaces the default picture and is cropped to fill the
					// cell.
					if (uri.equals(thumbnail.getTag())) {
						thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
						thumbnail.setImageBitmap(loadedImage);
					}
				}

				@Override
				public void onLoadingCancelled(String uri, View view) {
				}
			});
			return convertView;
		}

		final class ViewHolder {
			ImageView thumbnail;
			TextView nameView, countView;
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any other result that carries a path list prunes those videos from every folder. The
		// list is matched by exact path string.
		if (resultCode == RESULT_OK && requestCode == 1) {
			finish();
		} else if (data != null && folders != null) {
			Bundle bundle = data.getExtras();
			if (bundle != null) {
				ArrayList<String> listPath = (ArrayList<String>) bundle
						.get("path");
				if (listPath != null && listPath.size() > 0) {
					for (int i = 0; i < folders.size(); i++) {
						FolderInfo preItem = folders.get(i);
						ArrayList<AssetBean> removeItems = new ArrayList<AssetBean>();
						for (AssetBean basePre : preItem.getImages()) {
							if (listPath.contains(basePre.getPath())) {
								removeItems.add(basePre);
							}
						}
						preItem.getImages().removeAll(removeItems);
						try {
							if (preItem.getImages().size() <= 0) {
								// Removing at index i shifts the next folder into i. With folders
								// A, B, C and B emptied at i = 1, i drops to 0 and the loop then
								// checks C at 1.
								folders.remove(preItem);
								// stay on this index, the next folder moved into it
								i--;
							}
						} catch (Exception e) {
						}
					}

					// The list is re-sorted newest first by directory timestamp, and the adapter
					// is notified so the grid redraws the pruned list.
					Collections.sort(folders, modifiedComparator);
					if (null != adapter)
						adapter.notifyDataSetChanged();
				}
			}

		}

	}
}
