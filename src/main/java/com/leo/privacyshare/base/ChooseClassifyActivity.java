/*
 * Lets the user pick a local album and then puts one or more files into it, in a way that depends
 * on the "extra_from" mode the caller passes. onCreate reads the intent, builds the album list
 * with the preferred album first, and sets currentClassify. Row taps and the title bar's add
 * button change that selection, and the bottom bar's onClick acts on it. Copy modes (3, 4) run
 * ClassifyTask on a worker and finish through ResultHandler. Hide and retrieve modes (1, 2) probe
 * writability, then call runClassifyTask. Base mode (0) stores the shared resource locally, asks
 * the server to save it, and finishes with an intent. currentClassify is shared state read by the
 * worker tasks, dialog listeners and the download callback.
 */
package com.leo.privacyshare.base;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import com.leo.imageloader.ImageLoader;
import com.leo.appmaster.cloud.crypto.ImageCryptor;
import com.leo.network.OkJson;
import com.leo.network.XbaseSubscriber;
import com.leo.network.model.MessageContent;
import com.leo.network.param.SendMessageParam;
import com.leo.privacyshare.R;
import com.leo.privacyshare.TaskExecutor;
import com.leo.privacyshare.account.protocol.AccountClient;
import com.leo.privacyshare.asset.AssetBean;
import com.leo.privacyshare.basedetail.BaseItem;
import com.leo.privacyshare.chat.message.MessageApi;
import com.leo.privacyshare.fileclassify.AlbumChooseAdapter;
import com.leo.privacyshare.fileclassify.ClassifyItem;
import com.leo.privacyshare.fileclassify.ClassifyManager;
import com.leo.privacyshare.manager.HiddenAssetManager;
import com.leo.privacyshare.manager.ManagerFactory;
import com.leo.privacyshare.sdk.SdkWrapper;
import com.leo.privacyshare.ui.activity.BaseActivity;
import com.leo.privacyshare.ui.activity.DividerItemDecoration;
import com.leo.privacyshare.utils.AppLog;
import com.leo.privacyshare.utils.DensityUtils;
import com.leo.privacyshare.utils.DownloadTask;
import com.leo.privacyshare.utils.MediaFileUtils;
import com.leo.privacyshare.utils.NetworkUtil;
import com.leo.privacyshare.utils.ToastUtils;
import com.leo.privacyshare.widget.CommonTitleBar;
import com.leo.privacyshare.widget.CustomRecyclerView;
import com.leo.privacyshare.widget.ItemListener;
import com.leo.privacyshare.widget.dialog.ConfirmDialog;
import com.leo.privacyshare.widget.dialog.InputDialog;
import com.leo.privacyshare.widget.dialog.SimpleDialog;
import com.leo.rx.RxBus;
import com.leo.rx.model.Message2;
import com.leo.rx.model.Poller;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Serves as click listener for the bottom bar (its only handled view id) and as the ItemListener
 * that the adapter calls on row taps.
 */
public class ChooseClassifyActivity extends BaseActivity implements View.OnClickListener, ItemListener{
    
	private static final String TAG = ChooseClassifyActivity.class.getSimpleName();
	
	//标题栏
	private CommonTitleBar titleBar;
	
	//中间列表
	private CustomRecyclerView recyclerView;
	
	//底部按钮
	private RelativeLayout bottomBar;
	
	//底部按钮的文本
	private TextView bottomText;
	
	//分类列表
	private List<ClassifyItem> classifyList = new ArrayList<ClassifyItem>();
	
	//分类列表的item数组
	private List<View> itemViews = new ArrayList<>();
	
	//所有分类列表
	private List<ClassifyItem> allClassifies = new ArrayList<ClassifyItem>();

	//分类名称列表
	private List<String> classifyNames = new ArrayList<String>();
	
	//传入的base名称
	private String baseName = "";
	/**
	 * Filled from the intent only in mode 0; baseId and baseName are sent with saveFile2 and in
	 * the notification message content.
	 */
	private String baseId = "";
	private boolean isOwner = false;

	//分类选择适配器
	AlbumChooseAdapter adapter;
	
	//SD卡错误提示框
	private ConfirmDialog actionDialog;
	/**
	 * Album that every hide, copy, move and save targets by name; chosen in onCreate, then
	 * replaced by selectItem.
	 */
	private ClassifyItem currentClassify;
	
	//是否已经初始化
	private boolean initialized = false;
	
	//在数组中的位置
	private int position = -1;
	
	/**
	 * Snapshot of the detail items taken in onCreate when no "base_resource" extra is given;
	 * getBaseResource indexes it with position.
	 */
	private List<BaseItem> baseList = new ArrayList<BaseItem>();
	
	//下载文件的名字
	private String downloadName = "";
	
	/**
	 * Package-visible so ResultHandler can dismiss it and set it to null; showProgress recreates
	 * it on the next call.
	 */
	SimpleDialog progressDialog;
	private InputDialog inputDialog;
	
	/**
	 * Index in allClassifies of the album whose name equals baseName, found in onCreate so that
	 * album can be moved to the head of the list.
	 */
	private int baseIndex = -1;
	//0: 来自base, 1: 隐藏, 2: 取回, 3: 复制单个, 4: 复制多个
	private int fromType = 0;
	/**
	 * Set true by runClassifyTask and cleared by the progress dialog's cancel listener; each file
	 * loop checks it before the next file, so a cancel stops only after the file in progress.
	 */
	private boolean working = false;
	private String tempName = "";
	/**
	 * Records the last hide attempt: "3" at start, "4" once the copy fallback is tried, then
	 * whatever copyFileWithSuffix returns, where "-1" and "-2" are treated as failure.
	 */
	private String status = "";
	private ArrayList<AssetBean> beanList = new ArrayList<AssetBean>();
	private AssetBean chosenBean;
	private ArrayList<AssetBean> chosenList;
	/**
	 * Created in onCreate; ClassifyTask posts to it from a worker thread so the toast, dialog
	 * dismissal and finish happen on the main thread.
	 */
	private ResultHandler handler;
	private Subscription subscription;
	private long fileSize;
	
	/*是否来自base中的图片*/
	private boolean fromResource = false;
	
	/*是否来自于base中的私秘相册 */
	private boolean isPrivate = false;

	BaseItem baseResource;
	private LinearLayoutManager layoutManager;
	
	
	/**
	 * Serves the SD card error dialog: the value 1 starts the hide or retrieve task into the
	 * current album if it has a name, while any other value only closes the dialog.
	 */
	private DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface arg0, int arg1) {
			switch (arg1) {
			case 1:
				if(!TextUtils.isEmpty(currentClassify.name)){
					showProgress(getString(R.string.progress_title), getString(R.string.privacy_infocenter_hiding) + "...", true);
					runClassifyTask(currentClassify.name);
				}
				actionDialog.dismiss();
				break;
			default:
				actionDialog.dismiss();
				break;
			
			}
		}
	};
	
	/**
	 * Handles the new-album dialog, where which 0 cancels and 1 confirms; any other value is
	 * ignored and the dialog stays open.
	 */
	private InputDialog.OnInputListener inputListener = new InputDialog.OnInputListener() {
		
		@Override
		public void onButtonClick(int which) {
			//0: 取消, 1: 确定
			if(which == 0){
				inputDialog.dismiss();
			}
			if(which == 1){
				String content = inputDialog.getInput().getText().toString().trim();
				// Checked against every name the manager knows, not just the shown list, so a name
				// hidden from this screen (the removed first album or "Private Album") is still
				// rejected as a duplicate.
				if(ClassifyManager.getInstance().getClassifyNames().contains(content)) {
					ToastUtils.showToast(R.string.toast_input_title_exists);
				} else if(content.length() > 0){
					// Re-enables the bottom bar, which onCreate disables when no album was listed.
					bottomBar.setEnabled(true);
					// Inserts at index 0 of classifyList and returns the row index, so the scroll
					// to the top below brings the new row into view as child 0.
					int position = ClassifyManager.getInstance().insertClassify(content, classifyList, 0);
					// 分类数据更新后，通知回调监听器
					RxBus.getInstance().post(new Poller());
					adapter.notifyItemInserted(position);
					recyclerView.scrollToPosition(0);
					inputDialog.dismiss();
					// Passing true makes selectItem style child 0 directly, which matches only
					// because the insert was at index 0 and the list was scrolled there.
					selectItem(position, true); // 选中当前分类
				} else {
					ToastUtils.showToast(R.string.toast_input_title_empty);
				}
			}
		}
	};
	
	/**
	 * Opens the new-album input dialog; the dialog is created once and reused, so its text is
	 * cleared and its listeners are set again on every open.
	 */
	private View.OnClickListener createListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			AppLog.verbose(TAG, "Create");
			SdkWrapper.onEvent("glry_crt");
			if(inputDialog == null){
				inputDialog = new InputDialog(ChooseClassifyActivity.this);
				inputDialog.setTitleText(getString(R.string.private_album_input_title));
			}
			final EditText editText = inputDialog.getInput();
			editText.setText("");
			editText.setHint(R.string.toast_input_title_length);
			inputDialog.setCanceledOnTouchOutside(true);
			inputDialog.setOnInputListener(inputListener);
			inputDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				
				@Override
				public void onShow(DialogInterface arg0) {
					// Asks for the soft keyboard only once the dialog is showing, when the edit
					// field belongs to a visible window.
					InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
					imm.showSoftInput(editText, 0);
				}
			});
			inputDialog.show();
		}
	};
	boolean isSdCard = false;
	/**
	 * When the save succeeds and the resource owner is not the signed-in user, sends that owner a
	 * type 2 message describing the file; failures are only logged.
	 */
	private BaseManager.BaseOperationCallback uploadListener = new BaseManager.BaseOperationCallback() {

		@Override
		public void onResult(boolean isSuccess) {
			/*资源不属于当前用户时，发送消息*/
			BaseItem itemData = getBaseResource();
			if (isSuccess && !itemData.ownerId.equals(AccountClient.getInstance().getAccount().getUserId())) {
				SendMessageParam param = new SendMessageParam();
				param.mUid = itemData.ownerId;
				param.mTs = new Date().getTime();
				param.mMessageType = 2;
				MessageContent content = new com.leo.network.model.MessageContent();
				content.mUid = AccountClient.getInstance().getAccount().getUserId();
				content.mName = AccountClient.getInstance().getAccount().getNickName();
				content.mAvatar = AccountClient.getInstance().getAccount().getAvatar();
				content.mThumb = itemData.thumb;
				content.mBaseId = baseId;
				content.mBaseName = baseName;
				// Maps the item type to an asset code: VIDEO gives 0, PHOTO gives 1, and any other
				// type, such as DOCUMENT, gives 3.
				content.mAssetType = itemData.type == BaseItem.ItemType.VIDEO ? 0 : itemData.type == BaseItem.ItemType.PHOTO ? 1 : 3;

				content.mFileId = itemData.id;
				param.mContent = content;
				MessageApi.sendMessage2(param, new XbaseSubscriber<OkJson<String>>());
			}
		}


		@Override
		public void onError4(int code) {
			AppLog.verbose(TAG, "save upload fail");
		}
	};

	/**
	 * Holds the activity weakly, so a message still queued after the screen is gone is dropped
	 * instead of keeping the activity alive.
	 */
	private static final class ResultHandler extends Handler {
		private WeakReference<ChooseClassifyActivity> activityRef = null;

		public ResultHandler(ChooseClassifyActivity activity) {
			activityRef = new WeakReference<ChooseClassifyActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ChooseClassifyActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			// Completion of ClassifyTask: shows the done toast, closes any progress dialog
			// (ignoring errors if its window is already gone), returns RESULT_OK and closes the
			// screen.
			case 4097:
				Toast.makeText(activity, R.string.classify_done, Toast.LENGTH_SHORT).show();
				// also finish classification activity
				try {
					if(activity.progressDialog != null){
						activity.progressDialog.dismiss();
						activity.progressDialog = null;
					}
				} catch (Exception e) {
				}
				activity.setResult(Activity.RESULT_OK);
				activity.finish();
				break;
			}
		}
	}


	/**
	 * Background job for the copy modes; it takes its own copy of the beans, so later changes to
	 * the caller's list do not affect it.
	 */
	private static final class ClassifyTask implements Runnable {
		private WeakReference<ChooseClassifyActivity> activityRef = null;
		private List<AssetBean> beans = null;

		public ClassifyTask(ChooseClassifyActivity activity, AssetBean bean) {
			activityRef = new WeakReference<ChooseClassifyActivity>(activity);
			beans = new ArrayList<AssetBean>(1);
			beans.add(bean);
		}
		public ClassifyTask(ChooseClassifyActivity activity, List<AssetBean> list) {
			activityRef = new WeakReference<ChooseClassifyActivity>(activity);
			beans = new ArrayList<AssetBean>();
			beans.addAll(list);
		}

		@Override
		public void run() {
			// With an empty list or a collected activity, nothing is posted, so no toast appears
			// and the screen stays open.
			if (beans != null && beans.size() > 0) {
				ChooseClassifyActivity activity = activityRef.get();
				if (activity != null) {
					// Reads currentClassify when the job runs, not when it was created, so it uses
					// whichever album is selected at that moment.
					ClassifyManager.getInstance().moveFiles(beans, activity.currentClassify.name);
					((HiddenAssetManager) ManagerFactory.get("mgr_local_privacy")).notifyHiddenAssetsChange();
					// Only after the move and change notice finish is the done message posted, so
					// the result is returned after the files are in place.
					activity.handler.sendEmptyMessage(4097);
				}
			}
		}
	}



	/**
	 * On COMPLETED, registers the downloaded file in the current album and shows the hidden toast;
	 * on ERROR, shows the slow-network toast.
	 */
	private DownloadTask.DownloadListener downloadListener = new DownloadTask.DownloadListener() {
		
		@Override
		public void onStateChanged(DownloadTask task) {
			AppLog.verbose(TAG, "status :"+task.getState());
			if (task.getState()==DownloadTask.DownloadState.COMPLETED) {
				File file = new File(task.getFilePath());
				saveToClassify(file,currentClassify.name);
				ToastUtils.showToast(R.string.have_hide);
			}else if (task.getState() ==DownloadTask.DownloadState.DOWNLOADING) {
				// Logs whole percent done: 512 of 2048 bytes gives 51200 / 2048 = 25.
				AppLog.info("dltrace", "downloadlistener progress:"+(task.getDownloaded()*100L) /(task.getFileSize()));
				
			}else if (task.getState() == DownloadTask.DownloadState.ERROR) {
				ToastUtils.showToast(R.string.net_slow);
			}
		}
		

		

		@Override
		public void onProgress(long downloaded, long fileSize) {

		}
	};

	/**
	 * Reads the mode and its extras, builds the album list with the chosen album at index 0, and
	 * wires up the adapter and the album-update subscription.
	 */
	@Override
	public void onCreate(Bundle arg0) {
		 super.onCreate(arg0);
		 setContentView(R.layout.activity_choose_classify);
		 // 获取本地分类列表
		 allClassifies.addAll(ClassifyManager.getInstance().getClassifyList());
		 bottomBar = (RelativeLayout) findViewById(R.id.classify_btn_layout);
		 bottomBar.setOnClickListener(this);
		 bottomText = (TextView) findViewById(R.id.classify_btn_text);
		 titleBar = (CommonTitleBar) findViewById(R.id.title_bar);
		 titleBar.setTitle(R.string.title_choose_classify);
		 titleBar.setOptionImage(R.drawable.ic_add);
		 titleBar.setOptionImageVisibility(View.VISIBLE);
		 titleBar.setOptionListener(createListener);
		 titleBar.setBackViewListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Leaving by the back arrow returns result code 2003 with no data, the same as the
				// system back key in onBackPressed.
				setResult(2003);
				finish();
			}
		});
		 layoutManager = new LinearLayoutManager(this);
		 recyclerView = (CustomRecyclerView) findViewById(R.id.classify_list);
		 recyclerView.setHasFixedSize(true);
		 recyclerView.setLayoutManager(layoutManager);
		 recyclerView.setItemViewCacheSize(8);
		 recyclerView.setItemAnimator(null);
		 int dividerHeight = DensityUtils.dpToPx(this, 4f);
		 recyclerView.addItemDecoration(new DividerItemDecoration(getApplicationContext(),
				0, dividerHeight, Color.WHITE));
		 Intent intent = getIntent();
		 // Modes per the field comment: 0 from base, 1 hide, 2 retrieve, 3 copy one, 4 copy many.
		 fromType = intent.getIntExtra("extra_from", 0);
		 if (fromType == 3) {
			chosenBean = (AssetBean) getIntent().getSerializableExtra("extra_choose_bean");
			titleBar.setTitle(R.string.recycle_copy_select_album);
			bottomText.setText(R.string.recycle_copy_btn_txt);
		 } else if (fromType == 4) {
			chosenList = (ArrayList<AssetBean>) getIntent().getSerializableExtra("extra_choose_list");
			titleBar.setTitle(R.string.recycle_copy_select_album);
			bottomText.setText(R.string.recycle_copy_btn_txt);
		 } else if (fromType != 0) {
			// Modes 1 and 2 take the file list from the same "extra_choose_list" key that mode 4
			// uses.
			beanList = (ArrayList<AssetBean>) getIntent().getSerializableExtra("extra_choose_list");
		 }else {
			 baseName = intent.getStringExtra("base_name");
			 baseId = intent.getStringExtra("base_id");
			 isOwner = intent.getBooleanExtra("isOwner",false);
			 isPrivate = intent.getBooleanExtra("isPrivate",false);
			 
			// With "base_resource" the item is used directly and the screen is locked to
			// landscape; otherwise the item is looked up by "pos" in the detail list, with
			// "resource" still preferred if present.
			if (intent.hasExtra("base_resource")) {
				fromResource = true;
				/*从base的list中直接共享选中的item图片 */
				baseResource = (BaseItem) intent.getSerializableExtra("base_resource");
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			} else {
				position = intent.getIntExtra("pos", -1);
				baseResource = (BaseItem) intent.getSerializableExtra("resource");
				baseList.addAll(BaseManager.getInstance().getDetailItemsDirect());
			}
			
			// A missing resource is only logged here; the mode 0 branch of onClick later skips the
			// save and does not finish.
			if (getBaseResource() == null) {
				AppLog.verbose(TAG, String.format("getBaseResource is null, "
						+ "base id=%s, name=%s, intent has base_resource=%s", 
						baseId, baseName, intent.hasExtra("base_resource") ? "true" : "false"));
			} else {
				// The hash becomes downloadName, which the photo path in onClick overwrites before
				// use.
				downloadName = getBaseResource().hash;
			}
		}
		
		// The first album from the manager is never offered here.
		if (allClassifies.size() > 0 ) {
			//去掉第一个分类
			allClassifies.remove(0);
		}
		
		ClassifyItem privateAlbumItem = null;
		for (ClassifyItem item : allClassifies) {
			// In the copy modes, an album named "Private Album" is left out of both the names and
			// the list; it is removed after the loop so the list is not changed while iterating.
			if ((fromType == 3 || fromType == 4) && item.name.equals("Private Album")) {
				privateAlbumItem = item;
				continue;
			}
			classifyNames.add(item.name);
		}
		if (privateAlbumItem != null) {
			allClassifies.remove(privateAlbumItem);
		}
		
		// Non-base modes and private-album callers preselect the first remaining album, or none if
		// the list is empty. Otherwise an existing album with the base's name is moved to the top,
		// or a new unsaved ClassifyItem with that name is put first.
		if (fromType != 0 || isPrivate) {
			//not from base, or from a private album
			if (allClassifies.size() > 0 ) {
				//use the first album
				currentClassify = allClassifies.get(0);
			}
		} else if (classifyNames.contains(baseName)) {
			// Example: remaining albums [A, B, C] and baseName "B" give baseIndex 1, so
			// classifyList becomes [B] and allClassifies becomes [A, C].
			for (int i=0; i < allClassifies.size(); i++) {
				if (allClassifies.get(i).name.equals(baseName)) {
					baseIndex = i;
					break;
				}
			}
			classifyList.add(allClassifies.get(baseIndex));
			currentClassify = allClassifies.get(baseIndex);
			allClassifies.remove(baseIndex);
		} else {
			// create new album
			ClassifyItem item = new ClassifyItem(baseName);
			classifyList.add(item);
			currentClassify = item;
		}
		
		
		initialized = true;
		// Appends the rest after any head item, so the example ends as [B, A, C] with B selected.
		classifyList.addAll(allClassifies);
		
		// With no album to choose, the bottom bar stays disabled until the user creates one.
		if(classifyList.isEmpty()){
			bottomBar.setEnabled(false);
		}

		// init adapter
		adapter = new AlbumChooseAdapter(this, classifyList, true, this);
		recyclerView.setAdapter(adapter);
		AppLog.debug(TAG, "onViewCreated -> call asyncLoad");
		handler = new ResultHandler(this);

		// 监听分类更新通知
		subscription = RxBus.getInstance().observe(Message2.class)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Action1<Message2>() {
					@Override
					public void call(Message2 message2) {
						int index = -1;
						for (int i = 0; i < classifyList.size(); i++) {
							if (classifyList.get(i).name.equals(message2.message)) {
								index = i;
								break;
							}
						}
						if (index >= 0) {
							adapter.notifyItemChanged(index);
						}
					}
				});
	}

	public final ClassifyItem getCurrentClassify() {
		return currentClassify;
	}

	@Override
	public void onBackPressed() {
		setResult(2003);
		super.onBackPressed();
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the bus subscription so the callback does not touch the adapter after the screen
        // is destroyed.
        RxBus.getInstance().unsubscribeAll(new Subscription[]{subscription});
    }

    /**
     * Prefers the item passed in the intent and otherwise uses position in baseList, returning
     * null when position is past the end, for example position 5 with 3 items.
     */
    private BaseItem getBaseResource() {
		BaseItem resource = null;
		if (baseResource != null) {
			resource = baseResource;
		} else if (position >= baseList.size()){
			resource = null;
			AppLog.verbose(TAG, String.format("getBaseResource error, mPosition=%d, mBaseList.size()=%d", position, baseList.size()));
			return null;
		} else {
			resource = baseList.get(position);
		}
		return resource;
	}
	/**
	 * Makes sure the download directory exists, then renames oldFile to path; returns the new
	 * absolute path, or "" when the rename fails.
	 */
	private static String moveFile(File oldFile, String path) {
		String downloadDir = MediaFileUtils.getExternalStoragePath()+"/.XBaseGallery/Download/";
		File file = new File(downloadDir);
		if (!file.exists()) {
			file.mkdirs();
		}
		File newFile = new File(path);
		boolean success = oldFile.renameTo(newFile);
		AppLog.verbose(TAG, "renameTo success :"+success);
		return success ? newFile.getAbsolutePath() : "";
	}
	
	/**
	 * Builds download dir + hash + suffix + ".xtmi"; suffix ".png" with hash "abc" gives
	 * ".../Download/abc.png.xtmi".
	 */
	private static String buildDownloadPath(String suffix, String hash) {
		String name = suffix + ".xtmi";
		String downloadDir = MediaFileUtils.getExternalStoragePath()+"/.XBaseGallery/Download/";
		return downloadDir + hash + name;
	}
	/**
	 * Finds a local copy of the resource, files it into the current album, and returns an intent
	 * telling the caller whether it still has to download; returns null when there is no resource.
	 */
	private Intent buildOpenIntent(String suffix) {
		BaseItem resource = getBaseResource();
		if (resource == null) {
			return null;
		}
		Intent intent = new Intent();
		String url = resource.file;
		String key = "networkcrypto" + url.substring(url.indexOf(':'));
		File imgFile = ImageLoader.getInstance().getDiskCache().get(key);

		//图片缓存不存在时
		if (imgFile == null || !imgFile.exists()) {
			String filePath = buildDownloadPath(suffix,resource.hash);
			File downloadFile = new File(filePath);
			// A file already at the download path is filed at once and need_download is false; if
			// not, with a network, the intent asks the caller to download the resource, and with
			// no network it only shows a toast and carries no extras.
			if (downloadFile.exists()) {
				TaskExecutor.runOnMainThread(new ToastTask());
				saveToClassify(downloadFile, currentClassify.name);
				intent.putExtra("need_download", false);
			}else {	
				if(NetworkUtil.isNetworkConnected()) {
					intent.putExtra("need_download", true);
					intent.putExtra("base_resource", resource);	
				}else {
					ToastUtils.showToast(R.string.net_slow);
				}
			}
		} else {
			String filePath = buildDownloadPath(suffix,resource.hash);
			
			File downloadFile = new File(filePath);
			// A cached image is preferred only when nothing sits at the download path yet; in that
			// case it is moved there, encrypted in place, and filed.
			if (downloadFile.exists()) {
				TaskExecutor.runOnMainThread(new ToastTask());
				saveToClassify(downloadFile, currentClassify.name);
				intent.putExtra("need_download", false);
				return intent;
			} else {
				String newPath = moveFile(imgFile, filePath);
				if(!TextUtils.isEmpty(newPath)){
					(new ImageCryptor()).encrypt(filePath);
					saveToClassify(new File(newPath), currentClassify.name);
					TaskExecutor.runOnMainThread(new ToastTask());
				} else {
					// If the move fails, the caller is told to download the resource instead.
					intent.putExtra("need_download", true);
					intent.putExtra("base_resource", resource);	
				}
			}
		}
		return intent;
	}
	/**
	 * Shows the hidden toast; posted with TaskExecutor.runOnMainThread so it can be queued from
	 * any thread.
	 */
	final class ToastTask implements Runnable {

		@Override
		public void run() {
			ToastUtils.showToast(R.string.have_hide);
		}
	}

	/**
	 * Adds a media entry for the file under the album name, then notifies the hidden-asset manager
	 * so its observers reload.
	 */
	private void saveToClassify(File file, String classifyName) {
		AppLog.verbose(TAG, "classifyName : "+classifyName);
		MediaFileUtils.insertMediaEntry(file.getPath(), classifyName,this,null);
		HiddenAssetManager manager = (HiddenAssetManager)ManagerFactory.get("mgr_local_privacy");
		manager.notifyHiddenAssetsChange();
	}
	
	@Override
	public void onClick(View v) {
		AppLog.verbose(TAG, "onClick");
		Intent intent = null;
		switch (v.getId()) {
			case R.id.classify_btn_layout:
				// Mode 3 shows no progress dialog, while mode 4 shows one only for more than one
				// file; ResultHandler closes it in either case.
				if (fromType == 3){
					TaskExecutor.execute(new ClassifyTask(this, chosenBean));
				} else if (fromType == 4){
					if (chosenList.size() > 1) {
						showProgress(getString(R.string.progress_title), getString(R.string.recycle_copying) + "...", true);
					}
					TaskExecutor.execute(new ClassifyTask(this, chosenList));
				} else if (fromType == 0) {
					BaseItem resource = getBaseResource();
					if (resource != null) {
						if (resource.type == BaseItem.ItemType.DOCUMENT) {
							intent = buildOpenIntent(".gif");
						} else if (getBaseResource().type == BaseItem.ItemType.PHOTO) {
							// Photos are looked for first as the hash in the cache dir, then as
							// hash + ".mp4.xtmv" in the download dir.
							String localPath = MediaFileUtils.getExternalStoragePath()+"/.XBaseGallery/cache/"; 
							downloadName = resource.hash + ".mp4.xtmv";
							File imgFile = new File(localPath + resource.hash);
							if (!imgFile.exists()) {
								String downloadDir = MediaFileUtils.getExternalStoragePath()+"/.XBaseGallery/Download/";
								imgFile = new File(downloadDir + downloadName);
							}
							// indexOf is above 0 only when the path lies under the storage root's
							// download folder, so a cache-dir file is moved there first; a failed
							// move yields new File(""), which does not exist, so the download
							// branch is taken.
							if (imgFile.getAbsolutePath().indexOf("/.XBaseGallery/Download/") <= 0) {
								String downloadDir = MediaFileUtils.getExternalStoragePath()+"/.XBaseGallery/Download/";
								String newPath = moveFile(imgFile,downloadDir + downloadName);
								imgFile = new File(newPath);
							}
							AppLog.info("dltrace", "local path:"+imgFile.getAbsolutePath());
							if (imgFile.exists()) {
								TaskExecutor.runOnMainThread(new ToastTask());
								saveToClassify(imgFile, currentClassify.name);
								intent = new Intent();
								intent.putExtra("have_hide", true);
							}else {
								intent = new Intent();
								intent.putExtra("need_download", true);
								intent.putExtra("position", position);
								intent.putExtra("base_resource",resource);
								intent.putExtra("classify_name", currentClassify.name);
							}
						} else if (resource.type == BaseItem.ItemType.VIDEO) {
							intent = buildOpenIntent(".png");
						}
						// Any intent built above also gets the list position and the chosen album
						// name.
						if (intent != null) {
							intent.putExtra("position", position);
							intent.putExtra("classify_name", currentClassify.name);
						}
					}

					BaseItem resource2 = getBaseResource();
					if (resource2 == null) {
						AppLog.verbose(TAG, "getBaseResource null,baseid="+baseId);
					} else {
						// The callback fires after the request returns, usually after this screen
						// has finished; it only reads fields, so getBaseResource still works from
						// the stored data.
						BaseManager.getInstance().saveFile2(resource2.id, baseId, resource2.ownerId, new XbaseSubscriber() {

							@Override
							public void onNext(Object o) {
								OkJson oKJson = (OkJson) o;
								super.onNext(oKJson);
								// On success with a resource owned by another user, it sends the
								// same type 2 notice as uploadListener.
								if (oKJson.ok) {
									/*资源不属于当前用户时，发送消息*/
									BaseItem itemData = getBaseResource();
									if (!itemData.ownerId.equals(AccountClient.getInstance().getAccount().getUserId())) {
										SendMessageParam param = new SendMessageParam();
										param.mUid = itemData.ownerId;
										param.mTs = new Date().getTime();
										param.mMessageType = 2;
										MessageContent content = new com.leo.network.model.MessageContent();
										content.mUid = AccountClient.getInstance().getAccount().getUserId();
										content.mName = AccountClient.getInstance().getAccount().getNickName();
										content.mAvatar = AccountClient.getInstance().getAccount().getAvatar();
										content.mThumb = itemData.thumb;
										content.mBaseId = baseId;
										content.mBaseName = baseName;
										content.mAssetType = itemData.type == BaseItem.ItemType.VIDEO ? 0 : itemData.type == BaseItem.ItemType.PHOTO ? 1 : 3;

										content.mFileId = itemData.id;
										param.mContent = content;
										MessageApi.sendMessage2(param, new XbaseSubscriber<OkJson<String>>());
									}
								} else {
									// A failure whose reason is "404" shows no toast; any other
									// failure shows the slow-network toast.
									if (!oKJson.reason.equals("404")) {
										ToastUtils.showToast(R.string.net_slow);
									}
								}
							}
						});
						
						// Finishes without waiting for the server, returning 2003 with the intent
						// built above, which can be null for an unmatched type.
						setResult(2003, intent);
						finish();
					}
				} else {
					//通过重命名检查文件是否可写
					File oldFile = new File(beanList.get(0).getPath());
					File newFile = new File(beanList.get(0).getPath()+".xtmi");
					boolean isSuccess = oldFile.renameTo(newFile);
					if (isSuccess) {
						newFile.renameTo(oldFile);
						showProgress(getString(R.string.progress_title), getString(R.string.privacy_infocenter_hiding) + "...", true);
						runClassifyTask(currentClassify.name);
					} else {
						// Marks the SD card case, which the finished task returns as the "isSd"
						// extra; confirming the dialog still runs the same task.
						isSdCard = true;
						actionDialog = new ConfirmDialog(this);
						((ConfirmDialog) actionDialog).setHeading(getString(R.string.main_sdcard_err_title));
						((ConfirmDialog) actionDialog).setContent(getString(R.string.main_sdcard_err_content));
						((ConfirmDialog) actionDialog).setFooter(getString(R.string.btn_confirm));
						((ConfirmDialog) actionDialog).setExtra(getString(R.string.btn_cancel));
						((ConfirmDialog) actionDialog).setCanceledOnTouchOutside(false);
						((ConfirmDialog) actionDialog).setPrimaryListener(dialogListener);
						((ConfirmDialog) actionDialog).setSecondaryListener(dialogListener);
						// The dialog is not shown while the activity is finishing, because a
						// finishing activity's window may not host a new dialog.
						if(!isFinishing()){
							actionDialog.show();
						}
					}
				}
		}
	}

	@Override
	public void onItemClick(int position) {
		AppLog.verbose(TAG, "onItemClick  position == "+position);
		selectItem(position, false);
	}

	/**
	 * Makes the row at position the current album and marks it by hand on the visible child views,
	 * not through the adapter.
	 */
	private void selectItem(int position, boolean newAlbum) {
		currentClassify = classifyList.get(position);
		
		if (newAlbum) {
			// For a new album the full rebind comes first, then child 0 is styled, which assumes
			// the list was just scrolled to the top.
			adapter.notifyDataSetChanged();
			View view = recyclerView.getChildAt(0);
			ImageView check = (ImageView) view.findViewById(R.id.item_right_check);
			TextView name = (TextView) view.findViewById(R.id.item_name);
			TextView count = (TextView) view.findViewById(R.id.item_count);
			check.setVisibility(View.VISIBLE);
			name.setSelected(true);
			count.setSelected(true);
		} else {
			//clear the old element layout
			int count = recyclerView.getChildCount();
			for(int i = 0;i < count;i++){
				View item = recyclerView.getChildAt(i);
				item.findViewById(R.id.item_right_check).setVisibility(View.GONE);
				item.findViewById(R.id.item_name).setSelected(false);
				item.findViewById(R.id.item_count).setSelected(false);
			}
			
			// Converts the adapter position to a child index among the visible rows: position 7
			// with first visible 5 gives child 2.
			int temPos = position - layoutManager.findFirstVisibleItemPosition();
			AppLog.error(TAG, "temPos = "+temPos+" position = "+position+" first = "+layoutManager.findFirstVisibleItemPosition());
			View view = recyclerView.getChildAt(temPos);
			AppLog.verbose(TAG, "temPos : "+temPos);
			ImageView check = (ImageView) view.findViewById(R.id.item_right_check);
			TextView name = (TextView) view.findViewById(R.id.item_name);
			TextView countText = (TextView) view.findViewById(R.id.item_count);
			check.setVisibility(View.VISIBLE);
			name.setSelected(true);
			countText.setSelected(true);
			
			//refresh the showed elements in reycleview
			int firstPos = layoutManager.findFirstVisibleItemPosition();
			if (firstPos > 0) {
				adapter.notifyItemRangeChanged(0, firstPos);
			}
			int lastPos= layoutManager.findLastVisibleItemPosition();
			if (lastPos < adapter.getItemCount()) {
				adapter.notifyItemRangeChanged(lastPos + 1, adapter.getItemCount() - 1 - lastPos);
			}
		} 
	}

	@Override
	public void onItemLongClick(int position, View itemView) {
		
	}
	/**
	 * Shows one shared progress dialog, created on first use; its cancel listener, added only
	 * then, clears working to stop runClassifyTask's loop.
	 */
	private void showProgress(String bodyText, String returnText, boolean cancelable) {
		if (progressDialog == null) {
			progressDialog = new SimpleDialog(this);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface arg0) {
					working = false;
				}
			});
    	}
        progressDialog.setCancelable(cancelable);
        progressDialog.setCancelVisible(cancelable);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setBody(bodyText);
        progressDialog.setHeading(returnText);
        progressDialog.show();

	}

	/**
	 * Runs the hide (mode 1) or retrieve (mode 2) loop on a worker thread and then returns
	 * RESULT_OK with the "isSd" flag on the UI thread; for any other mode the job does nothing.
	 */
	private void runClassifyTask(final String classifyName) {
		working = true;
		
		TaskExecutor.execute(new Runnable() {

			@Override
			public void run() {
				if(fromType==1) {
					HiddenAssetManager manager = (HiddenAssetManager) ManagerFactory.get("mgr_local_privacy");
					status = "3";
					String file = "";
					try {
						// Mode -1 is set before the loop and 0 after a hide succeeds; retrieve
						// later reads the mode to judge its copy fallback.
						MediaFileUtils.setMode(-1);
						Iterator<AssetBean> iterator = beanList.iterator();
						ArrayList<AssetBean> checkList = new ArrayList<AssetBean>();
						// The media observer is off while files are renamed and registered, so
						// these changes do not trigger it mid-loop; it is registered again after
						// the loop.
						manager.unregisterMediaObserver();
						while (iterator.hasNext()) {
							if(!working){
								break;
							}
							AssetBean entry = iterator.next();
							fileSize = new File(entry.getPath()).length();
							tempName = MediaFileUtils.getFileName(entry.getPath());
							tempName = tempName + ".xtmi";
							// Tries to hide the file under name + ".xtmi"; an empty result falls
							// back to a copy with that suffix, but only when the first volume
							// reports enough space for the file's size.
							file = MediaFileUtils.hideFile(ChooseClassifyActivity.this, entry.getPath(), tempName);
							if(TextUtils.isEmpty(file)){
								String name = entry.getName();
								String[] paths = MediaFileUtils.getVolumePaths(ChooseClassifyActivity.this);
								if (paths != null) {
									boolean enough = MediaFileUtils.hasEnoughSpace(
											fileSize, paths[0], 10);
									status = "4";
									if (enough) {
										status = MediaFileUtils.copyFileWithSuffix(ChooseClassifyActivity.this, entry.getPath(), ".xtmi");
										if(!"-1".equals(status) && !"-2".equals(status)){
											MediaFileUtils.insertMediaEntry(status, classifyName, ChooseClassifyActivity.this,name);
											String copiedPath = status;
										}
									}
								}
							}else{
								MediaFileUtils.setMode(0);
								MediaFileUtils.insertMediaEntry(file, classifyName,ChooseClassifyActivity.this,entry.getName());
								File old = new File(entry.getPath());
								// The old media entry is removed only when the original file is
								// really gone, so a source left in place keeps its entry.
								if(!old.exists()){
									MediaFileUtils.removeMediaEntry(entry.getPath(),ChooseClassifyActivity.this);
								}
								checkList.add(entry);
							}
						}
						AppLog.verbose(TAG, ""+checkList.size());
						manager.registerMediaObserver();
					} catch (Exception e) {
						e.printStackTrace();
					}

					// Runs after the loop whether it finished, was cancelled or threw, so the
					// screen always closes with RESULT_OK.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								if(progressDialog != null){
									progressDialog.dismiss();
									progressDialog = null;
								}
							} catch (Exception e) {
							}

							Intent intent = new Intent();
							intent.putExtra("isSd", isSdCard);
							setResult(RESULT_OK,intent);
							finish();
						}
					});
				}else if(fromType == 2) {

					AppLog.verbose(TAG, "startDoingBack");
					HiddenAssetManager manager = (HiddenAssetManager) ManagerFactory.get("mgr_local_privacy");
					// Works on beanList itself; an empty or null list skips the loop, but the
					// observer is still re-registered below.
					ArrayList<AssetBean> checkList = beanList;
					boolean isSuccess = true;
					MediaFileUtils.setMode(-1);
					if (checkList != null && checkList.size() > 0) {
						manager.unregisterMediaObserver();
						for (AssetBean bean : checkList) {
							if(!working){
								break;
							}
							String name = MediaFileUtils.getFileName(bean.getPath());
							try {
								String dest = name + ".xtmv";
								HiddenAssetManager hiddenAssetManager = (HiddenAssetManager) ManagerFactory.get("mgr_local_privacy");

								// A successful rename to ".xtmv" swaps the media entry: it adds
								// the parent path joined with name + ".xtmv" under the album and
								// removes the old path's entry.
								isSuccess = hiddenAssetManager.renameToXtmv(bean.getPath());
								if (isSuccess) {
									String parentPath = MediaFileUtils.getParentPath(bean.getPath());
									dest = MediaFileUtils.joinPath(parentPath, dest);
									MediaFileUtils.insertMediaEntry(dest,classifyName,ChooseClassifyActivity.this,bean.getName());
									MediaFileUtils.removeMediaEntry(bean.getPath(),ChooseClassifyActivity.this);
								}
							} catch (Exception e) {
								isSuccess = false;
							}
							AppLog.verbose(TAG, "isSuccess : "+isSuccess);

							String result ;
							// Both a rename that returned false and one that threw lead to a copy
							// with the ".xtmv" suffix, which counts as done only when it returns a
							// path and the mode is 1.
							if(!isSuccess) {
								//重命名失败时改为复制
								result = MediaFileUtils.copyFileWithSuffix(ChooseClassifyActivity.this, bean.getPath(),".xtmv");
								AppLog.verbose(TAG, "result :"+result);
								if(null != result && MediaFileUtils.getMode() == 1){
									isSuccess = true;
									MediaFileUtils.insertMediaEntry(result,classifyName,ChooseClassifyActivity.this,bean.getName());
								}else{
									AppLog.verbose("testHidePic", "file is empy");
								}
							}
						}
					}

					manager.registerMediaObserver();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								if(progressDialog != null){
									progressDialog.dismiss();
									progressDialog = null;
								}
							} catch (Exception e) {
							}
							Intent intent = new Intent();
							intent.putExtra("isSd", isSdCard);
							setResult(RESULT_OK, intent);
							finish();
						}
					});
				}
			}
		});
	}
}
