/*
 * Shows a grid of folders of hidden images and opens an image grid screen for the folder that is
 * tapped. On resume, onResume clears the album cache and posts message 22 to the handler. The
 * handler loads the folders from the "mgr_local_privacy" manager on an io thread and stores them
 * in the shared folders field. Back on the main thread it hides the loading overlay and either
 * fills the adapter or shows an empty-state view. A tap sends the folder and the centre of its
 * cell to ImageGridActivity with request 10004; an OK result from that screen, or any Tracker
 * event on the RxBus, finishes this one.
 */
package com.leo.privacyshare.addhide;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import com.leo.imageloader.ImageLoader;
import com.leo.imageloader.ImageOptions;
import com.leo.imageloader.listener.FailReason;
import com.leo.imageloader.listener.ImageLoadingListener;
import com.leo.imageloader.listener.ImageSize;
import com.leo.privacyshare.R;
import com.leo.privacyshare.asset.FolderBean;
import com.leo.privacyshare.base.MyBaseBean;
import com.leo.privacyshare.manager.HiddenAssetManager;
import com.leo.privacyshare.manager.ManagerFactory;
import com.leo.privacyshare.ui.activity.BaseActivity;
import com.leo.privacyshare.utils.MediaFileUtils;
import com.leo.privacyshare.widget.CommonTitleBar;
import com.leo.privacyshare.widget.dialog.LoadingOverlay;
import com.leo.rx.RxBus;
import com.leo.rx.model.Tracker;

import java.util.ArrayList;
import java.util.List;

public class ImageFolderActivity extends BaseActivity implements AdapterView.OnItemClickListener{

	LoadingOverlay loadingDialog;
	private CommonTitleBar titleBar;
	GridView gridView;
	private static final String TAG = ImageFolderActivity.class.getSimpleName();
	private ImageOptions cacheManager;
	private ImageSize displayOptions;
	private ImageLoader imageLoader;
	List<FolderBean> folders = null;
	/**
	 * Built at field initialisation with this activity as context; it only inflates views later in
	 * getView, by which time the activity is set up.
	 */
	ImageFolderAdapter adapter = new ImageFolderAdapter(this);
	private String classifyName = "";
	/**
	 * When false, the next onResume skips the reload and sets the flag back to true, so only one
	 * resume is skipped.
	 */
	private boolean reloadOnResume = true;
    private int from = 0;

    private boolean isCreate;
    private String baseId;
    private boolean isAdmin;
    private MyBaseBean shareBean;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_folder);
		cacheManager = com.leo.privacyshare.utils.ImageOptions.defaultOptions();
		displayOptions = com.leo.privacyshare.utils.ImageOptions.avatarImageSize();
        imageLoader = ImageLoader.getInstance();
		titleBar = (CommonTitleBar) findViewById(R.id.title_common);
		titleBar.setTitle(R.string.tread_moments);
		gridView = (GridView) findViewById(R.id.gv_select);
		gridView.setOnItemClickListener(this);
		gridView.setAdapter(adapter);
		loadingDialog = new LoadingOverlay(this);
		loadingDialog.show();

        Intent intent = getIntent();
        classifyName = intent.getStringExtra("classify_name");

        from = intent.getIntExtra("from",0);
        // The admin, create, base id and share bean extras are read only when the caller passed
        // from = 10005; otherwise they keep their defaults.
        if (from == 10005){
            isAdmin = intent.getBooleanExtra("isAdmin",false);
            isCreate = intent.getBooleanExtra("isCreate",false);
            baseId = intent.getStringExtra("base_id");
            if (intent.getSerializableExtra("shareBean") != null){
                shareBean = (MyBaseBean)intent.getSerializableExtra("shareBean");
            }
        }

        // Any Tracker posted on the bus closes this screen on the main thread; the subscription is
        // released in onDestroy.
        subscription = RxBus.getInstance().observe(Tracker.class).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Object>() {
            @Override
            public final void call(Object tracker) {
                finish();
            }
        });
	}

    private Subscription subscription;
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pending reload messages are dropped so no message 22 runs after destruction.
		if(null != handler){
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
        if (imageLoader != null) {
            imageLoader.stop();
            imageLoader.clearMemoryCache();
        }
        MediaFileUtils.clearAlbumCache();

        RxBus.getInstance().unsubscribeAll(subscription);
	}
	
	@Override
	public void finish() {
		super.finish();
		// Stopping the loader here halts pending thumbnail loads as soon as the screen starts
		// closing, before onDestroy runs.
		if (imageLoader != null) {
		    imageLoader.stop();
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	@Override
	protected void onResume() {
		// The album cache is cleared before each reload so that getFolders reads fresh data.
		if (reloadOnResume) {
			MediaFileUtils.clearAlbumCache();
			handler.sendEmptyMessage(22);	
		}else {
			reloadOnResume = true;
		}
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Created on the main thread at field initialisation, so handleMessage and the Observable
	 * chain it starts are set up on the UI thread.
	 */
	private Handler handler = new Handler(){
		@Override
		public final void handleMessage(Message msg) {
			switch (msg.what) {
			case 22:
                // 在后台线程加载图片文件夹数据
                Observable.create(new Observable.OnSubscribe() {
                    @Override
                    public final void call(Object subscriber) {
                        Subscriber<Object> sub = (Subscriber<Object>) subscriber;
                        HiddenAssetManager manager = (HiddenAssetManager) ManagerFactory.get("mgr_local_privacy");
                        // Written on the io thread; onNext reads it on the main thread only after
                        // observeOn hands the signal over, so the write comes first.
                        folders = manager.getFolders("check_apart");
                        sub.onNext(null);
                        sub.onCompleted();
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Object>() {
                    @Override
                    public final void onCompleted() {
                        // Releases the subscriber once the single value has been delivered.
                        unsubscribe();
                    }

                    @Override
                    public final void onError(Throwable throwable) {
                    }

                    @Override
                    public final void onNext(Object o) {
                        // A null result changes nothing on screen, and the overlay stays visible.
                        if (folders != null){
                            // The overlay is nulled after hiding, so later reloads skip this step.
                            if(null != loadingDialog){
                                loadingDialog.hide();
                                loadingDialog = null;
                            }
                            if (folders.size() > 0) {
                                gridView.setVisibility(View.VISIBLE);
                                adapter.updateData(folders);
                                adapter.notifyDataSetChanged();
                            } else {
                                // Only the first empty result finds the stub; once inflated, the
                                // stub leaves the hierarchy, so later lookups return null and are
                                // skipped.
                                ViewStub stub = (ViewStub)findViewById(R.id.no_media_item_vs);
                                if (stub != null) {
                                    stub.inflate();
                                }
                                gridView.setVisibility(View.GONE);
                            }
                        }
                    }
                });
				break;
			default:
				break;
			}
		}
	};


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && requestCode == 10004) {
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private static final class ViewHolder {
		private TextView nameView;
		private TextView countView;
		private ImageView imageView;
	}

	final class ImageFolderAdapter extends BaseAdapter {
		
		Context context;
		List<FolderBean> items = new ArrayList<FolderBean>();
		
		public ImageFolderAdapter(Context context){
			this.context = context;
		}
		
		/**
		 * Copies into the adapter's own list, so later reassignment of the folders field has no
		 * effect until the next update.
		 */
		void updateData(List<FolderBean> folders) {
			items.clear();
			items.addAll(folders);
		}
		
		@Override
		public final int getCount() {
			return items.size();
		}

		@Override
		public final Object getItem(int position) {
			// Returns the position, not the FolderBean; callers index folders themselves.
			return position;
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.grid_child_folder, parent, false);
				holder = new ViewHolder();
				holder.imageView = (ImageView) convertView.findViewById(R.id.gridview_item_image);
				holder.nameView = (TextView)convertView.findViewById(R.id.tv_folder_name);
				holder.countView = (TextView) convertView.findViewById(R.id.tv_gridview_item);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The thumbnail is keyed on the first image's timestamp, so every folder passed in
			// must hold at least one image.
			long id = items.get(position).getImages().get(0).getTimestamp();
			holder.nameView.setText(items.get(position).getName());
			holder.countView.setText(String.valueOf(items.get(position).getImageCount()));
            final String path = "thumbnailimage://"+id;
            final ImageView imageView = holder.imageView;
            // Tagging the view with its key lets the callbacks ignore results meant for an earlier
            // position when a recycled view is reused.
            imageView.setTag(path);
            imageLoader.loadImage(path, new ImageSize(232, 232), new ImageLoadingListener() {

                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            // Shows a stretched placeholder only if the view still belongs to this
                            // key.
                            if (imageUri.equals(imageView.getTag())) {
                                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                                imageView.setImageResource(R.drawable.default_content_pic);
                            }
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view,
                                                    FailReason failReason) {
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view,
                                                      Bitmap loadedImage) {
                            // The loaded bitmap replaces the placeholder and is cropped to fill
                            // the cell.
                            if (imageUri.equals(imageView.getTag())) {
                                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                imageView.setImageBitmap(loadedImage);
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                        }
                    }
            );

			return convertView;
		}
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Guards against taps that land beyond the loaded list.
		if (position >= folders.size()) {
			return;
		}
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		FolderBean folderBean = folders.get(position);
		// Only folders with fewer than 800 images travel in the bundle; for larger ones, only pos,
		// classify_name and the layout extras are sent.
		if (folderBean.getImages().size() < 800) {
			bundle.putSerializable("data", folderBean);
		}
		intent.putExtra("pos", position);
        intent.putExtra("classify_name", classifyName);
		intent.putExtras(bundle);

		// Converts the adapter position into a child index among visible cells; for example,
		// position 7 with first visible 4 gives child 3.
		int indexSize = position - gridView.getFirstVisiblePosition();
		int wh = gridView.getChildAt(indexSize).getWidth();
		int hig = gridView.getChildAt(indexSize).getHeight();
		// Halving by shift gives the cell's centre; a cell 240 wide with left 10 gives posX = 10 +
		// 120 = 130.
		int wSize = wh >> 1;
		int hSize = hig >> 1;
		int posY = gridView.getChildAt(indexSize).getTop() + hSize;
		int posX = gridView.getChildAt(indexSize).getLeft() + wSize;
		intent.putExtra("posX", posX);
		intent.putExtra("posY", posY);
        intent.setClass(this, ImageGridActivity.class);
        intent.putExtra("mode", 1);
        // The request code 10004 matches the check in onActivityResult, so an OK result from the
        // grid finishes this screen too.
        startActivityForResult(intent, 10004);
        // Zero animations let the new screen start from the posX/posY point without the default
        // transition.
        overridePendingTransition(0, 0);
	}

}
