/*
 * Runs the app's self-update as a single shared state machine. A check sends an HTTP GET built
 * from the installed version code, language and market id, parses the JSON reply into an update
 * record, and posts the result as a message that moves the machine among init, check, update,
 * download and download-failed states. The public on* and check methods only post messages, so
 * every transition happens in the machine's own message handling; replies arrive on worker threads
 * and enter through the synchronized processUpdateResp and onUpdate. The bound IUIHelper is told
 * of each step, so bindUI should run before checks. A confirmed download either opens a store link
 * or fetches the APK to external storage, confirms it is this app's package and starts the
 * installer.
 */
package com.leo.analytics.update;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.text.TextUtils;

import com.leo.analytics.LeoTracker;
import com.leo.analytics.internal.data.NewUpdateMsgParser;
import com.leo.analytics.internal.http.HttpCallback;
import com.leo.analytics.internal.http.SDKHttpUtil;
import com.leo.analytics.internal.util.CommonUtil;
import com.leo.analytics.internal.util.Debug;
import com.leo.analytics.update.internal.Downloader;
import com.leo.analytics.update.internal.UpdateHelper;
import com.leo.analytics.update.internal.sm.State;
import com.leo.analytics.update.internal.sm.StateMachine;

import java.io.File;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateManager extends StateMachine {
	/**
	 * Created once by getInstance; later calls return it unchanged and ignore their tracker
	 * argument.
	 */
	private static UpdateManager mManager = null;
	private Context mContext;
	private UpdateHelper mHelper;

	private static final String TAG = UpdateManager.class.getSimpleName();
	/**
	 * Last parsed update record. Several getters reload it from the helper's stored record
	 * (getLatestUmp) when it is null, so it survives across restarts through the helper.
	 */
	private NewUpdateMsgParser mCurrentUpdate = null;

	/**
	 * Message codes for the machine. MSG_CHECK_UPDATE carries fromUser in arg1 and forceCheck in
	 * arg2 as 1 or 0; progress and done messages carry the two byte counts in arg1 and arg2.
	 */
	private static final int MSG_CHECK_UPDATE = 1;
	private static final int MSG_CHECK_NEED_UPDATE = 2;
	private static final int MSG_USER_CONFIRM_DOWNLOAD = 3;
	private static final int MSG_USER_CANCEL_UPDATE = 4;
	private static final int MSG_CHECK_NO_UPDATE = 5;
	private static final int MSG_CHECK_NO_NETWORK = 6;
	private static final int MSG_CHECK_FAILED = 7;
	private static final int MSG_DOWNLOAD_PROGRESS = 8;
	private static final int MSG_USER_CANCEL_DOWNLOAD = 9;
	private static final int MSG_USER_RETRY_DOWNLOAD = 10;
	private static final int MSG_USER_CANCEL_DOWNLOAD_DONE = 11;
	private static final int MSG_DOWNLOAD_DONE = 12;
	private static final int MSG_DOWNLOAD_FAILED = 13;
	private static final int MSG_JUMP_TO_MARKET = 14;
	private static final int MSG_USER_CANCEL_CHECK = 15;

	/**
	 * Check outcomes passed to onUpdate and stored through setLastCheckResult.
	 */
	public static final int RESULT_CHECK_FAILED = -1;
	public static final int RESULT_NO_UPDATE = 0;
	public static final int RESULT_NEED_UPDATE = 1;

	/**
	 * Release types sent to the UI helper as its second argument; getReleaseType only produces
	 * NO_UPDATE, NORMAL_UPDATE or FORCE_UPDATE.
	 */
	public static final int NO_UPDATE = 0;
	public static final int NORMAL_UPDATE = 1;
	public static final int SUGGEST_UPDATE = 2;
	public static final int FORCE_UPDATE = 3;
	public static final int BACKGROUND_UPDATE = 4;

	private String mCurrentFeature = "";
	/**
	 * Download folder on external storage; each APK lands here under mFilePrefix.
	 */
	private String mFilePath = Environment.getExternalStorageDirectory()
			.getPath() + File.separator + ".leosdk" + File.separator + "update"
			+ File.separator;
	/**
	 * Set in the constructor to the folder plus the app id and "_"; doUpdate appends the version
	 * and ".apk", so app id "42" and version "2.1" give ".../update/42_2.1.apk".
	 */
	private String mFilePrefix = "";
	private String mFileAbsName = ""; // 包含文件路径的完整文件名称
	private IUIHelper mUIHelper = null;
	private Downloader mDownloader = null;
	private LeoTracker mTracker = null;

	private boolean isUserCheck = false; // 是否是用户检查
	private boolean isSilenceCheck = false; // 檢查详细的升级信息
	private boolean isUserCancelCheck = false; // 用户在询问期内取消了check操作

	private String mTestDomain = null;
	public boolean isBootUp = true;
	private int isLoaded = 0;
	/**
	 * Set at the start of doDownload and cleared on done, failure or cancel; checkUpdate and
	 * DownloadState.enter read it to stop a running download before starting over.
	 */
	public boolean isDownloading = false; // 是否正在下载

	private State mDefaultState;
	private State mInitState;
	private State mCheckState;
	private State mUpdateState;
	private State mDownloadState;
	private State mDownloadFailedState;

	/**
	 * The file prefix depends on the tracker's app id, so the tracker must already know it when
	 * the singleton is built.
	 */
	private UpdateManager(LeoTracker tracker) {
		super(TAG);
		mDefaultState = new DefaultState();
		mInitState = new InitState();
		mCheckState = new CheckState();
		mUpdateState = new UpdateState();
		mDownloadState = new DownloadState();
		mDownloadFailedState = new DownloadFailedState();

		mTracker = tracker;
		mContext = mTracker.getContext();
		mFilePrefix = mFilePath + mTracker.getAppId() + "_";
		mHelper = new UpdateHelper(mContext);
		mDownloader = new Downloader(this, mHelper);

		// DefaultState is the root and the other five states are its children, so a message a
		// child does not handle falls to DefaultState.
		addState(mDefaultState, null);
		addState(mInitState, mDefaultState);
		addState(mCheckState, mDefaultState);
		addState(mUpdateState, mDefaultState);
		addState(mDownloadState, mDefaultState);
		addState(mDownloadFailedState, mDefaultState);

		// Every run begins in InitState, which only reacts to check and need-update messages.
		setInitialState(mInitState);
	}

	/**
	 * Synchronized so that two threads calling first at once still get one instance.
	 */
	public static synchronized UpdateManager getInstance(LeoTracker tracker) {
		if (mManager == null) {
			mManager = new UpdateManager(tracker);
		}
		return mManager;
	}

	public boolean isFromUser() {
		return isUserCheck;
	}

	public boolean isSilenceCheck() {
		return isSilenceCheck;
	}

	/**
	 * Unlike getSize, this reads mCurrentUpdate without reloading it, so an update record must
	 * already be loaded.
	 */
	public int getTotalSize() {
		return mCurrentUpdate.getSize();
	}
	
	/**
     * Get the app unique id.
     */
    public String getAppId() {
    	return mTracker.getAppId();
    }

	public String getVersion() {
		if (mCurrentUpdate == null) {
			mCurrentUpdate = mHelper.getLatestUmp();
		}
		return (mCurrentUpdate != null) ? (mCurrentUpdate.getVer()) : "";
	}

	public int getCurrentCompleteSize() {
		return mDownloader.getCurrentCompleteSize();
	}

	/**
	 * Maps the server's type string: "yes" gives NORMAL_UPDATE, "force" gives FORCE_UPDATE, and
	 * "no", any other value or a missing record leave NO_UPDATE.
	 */
	public int getReleaseType() {
		int type = NO_UPDATE;
		if (mCurrentUpdate == null) {
			mCurrentUpdate = mHelper.getLatestUmp();
		}
		if (mCurrentUpdate != null) {
			if (V_NORMAL_UPDATE.equals(mCurrentUpdate.getUpdateType())) {
				type = NORMAL_UPDATE;
			} else if (V_FORCE_UPDATE.equals(mCurrentUpdate.getUpdateType())) {
				type = FORCE_UPDATE;
			} else if (V_NO_UPDATE.equals(mCurrentUpdate.getUpdateType())) {

			}
		}

		return type;
	}

	public String getFeatureString() {
		return mCurrentFeature;
	}

	/**
	 * Returns 0 when no stored record exists.
	 */
	public int getSize() {
		if (mCurrentUpdate == null) {
			mCurrentUpdate = mHelper.getLatestUmp();
		}
		return (mCurrentUpdate != null) ? (mCurrentUpdate.getSize()) : 0;
	}

	/**
	 * Reloads the stored record each call and returns true only when it is newer than the
	 * installed build and marked "force". It then posts MSG_CHECK_NEED_UPDATE, which InitState or
	 * DefaultState turns into doUpdate and the update prompt.
	 */
	public boolean checkForceUpdate() {
		boolean needForceUpdate = false;
		mCurrentUpdate = mHelper.getLatestUmp();
		if (mCurrentUpdate != null && isUpdateAvailable()
				&& V_FORCE_UPDATE.equals(mCurrentUpdate.getUpdateType())) {
			mCurrentFeature = mHelper.getLatestFeatureContent();
			Debug.d(TAG, "sendMessage(MSG_CHECK_NEED_UPDATE)");
			sendMessage(MSG_CHECK_NEED_UPDATE);
			needForceUpdate = true;
		}
		return needForceUpdate;
	}

	/**
	 * Strictly newer only: installed code 120 with stored code 120 gives false, with 121 gives
	 * true.
	 */
	public boolean isUpdateAvailable() {
		int currentVersionCode = mTracker.getAppVersionCode();
		int availableVersionCode = mHelper.getLatestVersionCode();

		Debug.d(TAG, "currentVersionCode =" + currentVersionCode
				+ "; availableVersionCode=" + availableVersionCode);

		boolean isUpdateAvailable = hasNewVersion(currentVersionCode,
				availableVersionCode);

		if (isUpdateAvailable) {
			Debug.d(TAG, "isUpdateAvailable==true");
		}

		return isUpdateAvailable;
	}

	private boolean hasNewVersion(int currentVersionCode,
			int availableVersionCode) {
		boolean hasNewVersion = availableVersionCode > currentVersionCode;
		return hasNewVersion;
	}

	/**
	 * Returns the archive's versionName only when the file parses as a package with this app's
	 * package name. A parse failure, another package or any exception gives null, and callers
	 * treat null or empty as a broken download.
	 */
	public String checkApkIsGood(String path) {
		PackageInfo info = null;
		String version = null; // 当前版本
		try {
			info = mContext.getPackageManager().getPackageArchiveInfo(path,
					PackageManager.GET_ACTIVITIES);
			Debug.d(TAG, "mFileAbsName2 : " + path);
			// Only a package of this app: the installer then refuses one signed by another key.
			if (info != null && mContext.getPackageName().equals(info.packageName)) {
				ApplicationInfo appInfo = info.applicationInfo;
				version = info.versionName;
				Debug.d(TAG, " version:" + version);
			} else {
				version = null;
				Debug.d(TAG, "apk is not available");
			}
		} catch (Exception e) {
			version = null;
		}
		return version;
	}

	/**
	 * Update type strings sent by the server in the reply's data object.
	 */
	private static final String V_NORMAL_UPDATE = "yes";
	private static final String V_FORCE_UPDATE = "force";
	private static final String V_NO_UPDATE = "no";

	/**
	 * Thread of the current check request; a new doCheck interrupts and replaces it, and
	 * CheckState clears it on cancel.
	 */
	private Thread mCheckThread = null;

	/**
	 * Synchronized with onUpdate so replies from the check and silence threads are handled one at
	 * a time.
	 */
	private synchronized void processUpdateResp(String resp) {
		try {
			Debug.d(TAG, "check-update-response=" + resp);

			JSONObject json_resp = new JSONObject(resp);
			int status_code = json_resp.getInt("code");
			// Returns silently only when the code is nonzero and data is null. A nonzero code with
			// data is still parsed, and code 0 without data makes getJSONObject throw, which posts
			// MSG_CHECK_FAILED.
			if (status_code != 0 && json_resp.isNull("data")) {
				return;
			}

			JSONObject reqData = json_resp.getJSONObject("data");
			NewUpdateMsgParser tmp_update = new NewUpdateMsgParser(reqData);
			// An empty or "no" type counts as no update; any other type, including "yes" and
			// "force", counts as an update.
			if (TextUtils.isEmpty(tmp_update.getUpdateType())||  V_NO_UPDATE.equals(tmp_update.getUpdateType())) {
				onUpdate(RESULT_NO_UPDATE, tmp_update);
				return;
			} else {
				Debug.d(TAG, "release type not 0");
				onUpdate(RESULT_NEED_UPDATE, tmp_update);
			}
		} catch (JSONException jex) {
			Debug.e(TAG, "onReqSuccessed got JSONException");
			sendMessage(MSG_CHECK_FAILED);
		} catch (Exception e) {
			Debug.e(TAG, "Exception=" + e.toString());
			sendMessage(MSG_CHECK_FAILED);
		}
	}

	/**
	 * For a user check, the UI helper gets type 0 first, and with no network the request is
	 * skipped and MSG_CHECK_NO_NETWORK is posted instead. The mustUpdate argument is not read
	 * here.
	 */
	public void doCheck(final boolean fromUser, boolean mustUpdate) {
		Debug.d(TAG, "fromUser=" + fromUser);
		isUserCancelCheck = false;
		isUserCheck = fromUser;
		Debug.d(TAG, "checkUpdate with fromUser = " + fromUser);
		if (fromUser) {
			try {
				notifyUIHelper(0);
				
				if (!CommonUtil.hasInternet(mTracker.getContext())) {
					sendMessage(MSG_CHECK_NO_NETWORK);
					return;
				}
			} catch (NullPointerException npe) {
				Debug.e(TAG, "NullPointerException when doCheck!");
				sendMessage(MSG_CHECK_FAILED);
				return;
			}
		}

		try {
			String url = compileUpdateUrl();

			Debug.d(TAG, "check update with url = " + url);

			// Interrupting the old thread makes its callbacks drop a late reply, provided they run
			// on that thread and see its interrupt flag.
			if (mCheckThread != null) {
				mCheckThread.interrupt();
				mCheckThread = null;
			}
			final String _url = url;
			mCheckThread = new Thread(new Runnable() {
				@Override
				public void run() {
					SDKHttpUtil.sendGetHttpReq(_url, new HttpCallback() {
						public void onReqSuccessed(String resp) {
							Debug.i(TAG, "onReqSuccessed runs on thread: "
									+ Thread.currentThread().getName());
							// Clears the field only if it still points at this thread, so a newer
							// check's reference is kept.
							if (mCheckThread == Thread.currentThread()) {
								mCheckThread = null;
							}
							if (Thread.currentThread().isInterrupted()) {
								Debug.i(TAG, "onReqSuccessed: thread has been interrupt, do nothing");
								return;
							}

							processUpdateResp(resp);
						}
	
						public void onReqFailed(int code, final String xs) {
							Debug.i(TAG, "onReqFailed runs on thread: "
									+ Thread.currentThread().getName());
							if (mCheckThread == Thread.currentThread()) {
								mCheckThread = null;
							}
							if (Thread.currentThread().isInterrupted()) {
								Debug.i(TAG, "onReqFailed: thread has been interrupt, do nothing");
								return;
							}
							Debug.e(TAG, "check-update-failed: code=" + code
									+ "; resp=" + xs);
							sendMessage(MSG_CHECK_FAILED);
						}
					});
				}
			});
			mCheckThread.start();
		} catch (NullPointerException npe) {
			Debug.e(TAG,
					"NullPointerException when sending check update request!");
			sendMessage(MSG_CHECK_FAILED);
		}
	}
	
	/**
	 * 获取更新包拉取地址
	 */
	private String compileUpdateUrl() {
		String domain = (mTestDomain != null) ? mTestDomain : "api.vendor.example/app";
		int ver_code = mTracker.getAppVersionCode();
        String market = mTracker.getMarketId();
        String lang = CommonUtil.getLanguage();
        CommonUtil.getCountryID(mContext);
        
        String url = String.format(Locale.ENGLISH, "https://%s/upgrade/%d/%s/%s.html", 
        		domain, ver_code, lang, market);
		return url;
		
	}
	
	private Thread mSilenceCheckThread;
	/**
	 * Repeats the check request on its own thread field, used from UpdateState during a silent
	 * check. A failure here is only logged and posts no MSG_CHECK_FAILED, so the machine stays
	 * where it is.
	 */
	private void doUpdateInfoSilenceCheck() {
		String url = compileUpdateUrl();
		Debug.d(TAG, "doUpdateInfoSilenceCheck with url = " + url);
		try {
			if (mSilenceCheckThread != null && !mSilenceCheckThread.isInterrupted()) {
				mSilenceCheckThread.interrupt();
				mSilenceCheckThread = null;
			}
			final String _url = url;
			mSilenceCheckThread = new Thread(new Runnable() {
				@Override
				public void run() {
					SDKHttpUtil.sendGetHttpReq(_url, new HttpCallback() {
						public void onReqSuccessed(String resp) {
							Debug.i(TAG, "onReqSuccessed runs on thread: "
									+ Thread.currentThread().getName());
							if (mSilenceCheckThread == Thread.currentThread()) {
								mSilenceCheckThread = null;
							}
							if (Thread.currentThread().isInterrupted()) {
								Debug.i(TAG, "onReqSuccessed: thread has been interrupt, do nothing");
								return;
							}

							processUpdateResp(resp);
						}
	
						public void onReqFailed(int code, final String xs) {
							Debug.i(TAG, "onReqFailed runs on thread: "
									+ Thread.currentThread().getName());
							if (mSilenceCheckThread == Thread.currentThread()) {
								mSilenceCheckThread = null;
							}
							if (Thread.currentThread().isInterrupted()) {
								Debug.i(TAG, "onReqFailed: thread has been interrupt, do nothing");
								return;
							}
							Debug.e(TAG, "check-update-failed: code=" + code
									+ "; resp=" + xs);
						}
					});
				}
			});
			mSilenceCheckThread.start();
			Debug.d(TAG, "start silence update info check");
		} catch (Exception e) {
			Debug.e(TAG, "error when silence update info check");
		}
	}

	/**
	 * Loads the record if needed, builds the APK path, tells the UI to show the update prompt with
	 * its release type, and enters UpdateState.
	 */
	private void doUpdate() {
		if (mCurrentUpdate == null) {
			mCurrentUpdate = mHelper.getLatestUmp();
			if (mCurrentUpdate == null) {
				// something wired happens !!!
				Debug.e(TAG,
						"doUpdate with null mCurrentUpdate, something wired happened!");
				// With no record at all, only a user check gets the UI failure notice (type 5, the
				// same code used for failed checks); every check returns to InitState.
				if (isUserCheck) {
					notifyUIHelper(5);
				}
				transitionTo(mInitState);
				return;
			} else {
				// 版本号相同
				if (mCurrentUpdate.getVerCode() == mTracker.getAppVersionCode()) {
					if (!isFromUser()) {
						onCancelUpdate();
						return;
					}
				}
			}
		}
		mFileAbsName = mFilePrefix + mCurrentUpdate.getVer() + ".apk";
		Debug.d(TAG, "mFileAbsName Path : " + mFilePrefix
				+ mCurrentUpdate.getVer() + ".apk");
		Debug.d(TAG, "feature=" + mCurrentFeature);
		notifyUIHelper(4, getReleaseType());
		transitionTo(mUpdateState);
	}

	private void gpAndgpShowTip() {
		notifyUIHelper(4, getReleaseType());
	}

	/**
	 * The flag is needed because the activity is started from a Context, which Android requires
	 * for non-activity contexts.
	 */
	private void doInstallApk() {
		Debug.d(TAG, "download done, installing ....");
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse("file://" + mFileAbsName),
				"application/vnd.android.package-archive");
		mContext.startActivity(intent);
	}

	private void doUpdateProcess(int completeSize, int total) {
		if (mUIHelper != null) {
			mUIHelper.onProgress(completeSize, total);
		}
	}

	private void doCancelDownload() {
		mDownloader.cancelDownload();
	}

	/**
	 * Does the same size and completeness checks as doDownload without starting a transfer; a
	 * finished, valid file posts MSG_DOWNLOAD_DONE.
	 */
	private void doDownloadingNotify() {
		if (mUIHelper != null) {
			int size = mCurrentUpdate.getSize();
			if (size <= 0) {
				// apk包大小小于0，出错，下载失败
				Debug.d(TAG, "下载包大小<=0，下载失败！！");
				sendMessage(MSG_DOWNLOAD_FAILED);
			} else {
				mUIHelper.onUpdateChannel(1);
				int completeSize = mHelper.getCompleteSize(mFileAbsName, size);
				if(completeSize >= size) {
	 	    		final String version = checkApkIsGood(mFileAbsName); 
					if(version == null || version.isEmpty()) {
						Debug.d(TAG, "mFileAbsName + " + mFileAbsName +"----下载的apk包不能用，无法获取versionName，删除apk");
		 	    		//删除这个apk,代表下载失败
		 	    		mHelper.cleanApk(mFileAbsName);
		 	    		mHelper.setCompleteSize(0);
		 	    		completeSize = 0;
					} else {
						Debug.d(TAG, "send MSG_DOWNLOAD_DONE in  doDownload");
						Debug.d(TAG, "已经下载好包了！！");
						sendMessage(MSG_DOWNLOAD_DONE);
						return;
					}
		 	    }
				notifyUIHelper(2,getReleaseType());
				mUIHelper.onProgress(completeSize, size);
			}
		}
	}

	/**
	 * Called with true from DownloadState.enter. It tries a store link first and otherwise
	 * downloads from the update server, resuming from the helper's saved byte count.
	 */
	private void doDownload(boolean forceDownload) {
		isDownloading = true;
		Debug.d(TAG, "来到doDownload！准备开始下载！");

		boolean playStoreInstalled = false;
		PackageManager pm = mContext.getPackageManager();
		List<PackageInfo> packages = pm.getInstalledPackages(0);
		// The whole installed package list is scanned for the Play Store package.
		for (PackageInfo p : packages) {
			if (p.packageName.equals("com.android.vending")) { //$NON-NLS-1$
				playStoreInstalled = true;
			}
		}

		String gp = mCurrentUpdate.getGp();
		boolean marketLink = gp.startsWith("market");
		// 格式: 市场链接;;市场包名
		if (playStoreInstalled && marketLink && gp.contains(";;")) {
			String[] mr = gp.split(";;");
			if (mr.length != 2 || mr[0].length() <= 0 || mr[1].length() <= 0) {
			} else {
				try {
					Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mr[0]));
					marketIntent.setPackage(mr[1]);
					marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					
					Debug.d(TAG, "get a market URL ,ready to jump");
					mContext.startActivity(marketIntent);
					Debug.d(TAG, "jump to market done");
					
					// A successful store launch posts MSG_JUMP_TO_MARKET, which DownloadState uses
					// to close the UI and go back to UpdateState.
					sendMessage(MSG_JUMP_TO_MARKET);
					return;
				} catch (ActivityNotFoundException e) {
					// 跳转失败，走服务器流程
					Debug.e(TAG, "market[" + mr[1] + "] not found, download from our server");
				}
			}
		}
		String url = mCurrentUpdate.getApk();
		int total = mCurrentUpdate.getSize();
		if (total <= 0) {
			// apk包大小小于0，出错，下载失败
			Debug.d(TAG, "下载包大小<=0，下载失败！！");
			sendMessage(MSG_DOWNLOAD_FAILED);
		} else {
			if (mUIHelper != null) {
				mUIHelper.onUpdateChannel(1);
			}
			// Bytes already on disk for this file, given the expected total, so an interrupted
			// download can resume.
			int completeSize = mHelper.getCompleteSize(mFileAbsName, total);

	 	    // A file that looks complete is still parsed. If it fails, it is deleted and the count
	 	    // reset to 0 so the download restarts from scratch; if it passes, MSG_DOWNLOAD_DONE is
	 	    // posted with no new transfer.
	 	    if(completeSize >= total) {
	 	    	final String version = checkApkIsGood(mFileAbsName); 
		    	if(version == null || version.isEmpty()) {
		    		Debug.d(TAG, "mFileAbsName + " + mFileAbsName + "----下载的apk包不能用，无法获取versionName，删除apk");
	 	    		//删除这个apk,代表下载失败
	 	    		mHelper.cleanApk(mFileAbsName);
	 	    		mHelper.setCompleteSize(0);
	 	    		completeSize = 0;
		    	} else {
		    		Debug.d(TAG, "send MSG_DOWNLOAD_DONE in  doDownload");
					Debug.d(TAG, "已经下载好包了！！");
					sendMessage(MSG_DOWNLOAD_DONE);
					return;
		    	}
	 	    }
			
			if (forceDownload) {
				notifyUIHelper(2,getReleaseType());
				mUIHelper.onProgress(completeSize, total);
			}

			// Saves the starting offset before the transfer begins, so it reflects the reset to 0
			// after a deleted file.
			mHelper.setCompleteSize(completeSize);

			// A nonzero return from startDownload is treated as failure and posts
			// MSG_DOWNLOAD_FAILED; progress and completion later arrive through onProgress and
			// onDownloadDone.
			if (mDownloader.startDownload(url, mFileAbsName, total, completeSize) != 0) {
				// 下载不成功，则返回失败信息
				Debug.d(TAG, "下载不成功，下载失败！！");
				sendMessage(MSG_DOWNLOAD_FAILED);
			} else {
				isDownloading = false;
			}
		}
	}

	/**
	 * Also gives the helper a back-reference so its buttons can call onConfirmDownload,
	 * onCancelDownload and the other on* methods.
	 */
	public void bindUI(IUIHelper helper) {
		mUIHelper = helper;
		mUIHelper.setManager(this);
	}

	private void notifyUIHelper(int type) {
		notifyUIHelper(type, NO_UPDATE);
	}

	/**
	 * Without a bound helper the notice is dropped and only logged.
	 */
	private void notifyUIHelper(int type, int rtype) {
		if (mUIHelper != null) {
			mUIHelper.onNewState(type, rtype);
		} else {
			Debug.e(TAG, "null UI helper!");
		}
	}

	public void checkUpdateFromUser() {
		checkUpdate(true, false, false);
	}

	public void checkUpdateSilence() {
		checkUpdate(false, false, true);
	}

	/**
	 * A user check first cancels any running download. The flags are set before the message is
	 * posted, so every state handler reads the new values; for example, a user check posts
	 * MSG_CHECK_UPDATE with arg1 1 and arg2 0.
	 */
	private void checkUpdate(boolean fromUser, boolean forceCheck, boolean isSilenceCheck) {
		if (fromUser) {
			Debug.d(TAG, "fromUser");
			if (isDownloading) {
				Debug.d(TAG, "isDownloading , CancelUpdate");
				doCancelDownload();
				isDownloading = false;
			}
		}
		isUserCheck = fromUser;
		this.isSilenceCheck = isSilenceCheck;
		sendMessage(obtainMessage(MSG_CHECK_UPDATE, (fromUser) ? 1 : 0, (forceCheck) ? 1 : 0));
	}

	/**
	 * invoked by downloader
	 * @param completeSize
	 * @param total
	 */
	public void onProgress(int completeSize, int total) {
		// Posted rather than handled directly so UI progress updates run in the machine; only
		// DownloadState acts on MSG_DOWNLOAD_PROGRESS.
		sendMessage(obtainMessage(MSG_DOWNLOAD_PROGRESS, completeSize, total));
	}

	/**
	 * 取消下载完成
	 */
	public void onCancelDownloadDone() {
		Debug.d(TAG, "update log, get onCancelDownloadDone callback");
		
		sendMessage(MSG_USER_CANCEL_DOWNLOAD_DONE);
	}
	
	/**
	 * invoked by downloader
	 * @param total
	 * @param completeSize
	 */
	public void onDownloadDone(int total, int completeSize) {
		// Carries total in arg1 and completeSize in arg2 on the message.
		sendMessage(obtainMessage(MSG_DOWNLOAD_DONE, total, completeSize));
	}

	/**
	 * invoked by downloader
	 */
	public void onDownloadFailed() {
		sendMessage(MSG_DOWNLOAD_FAILED);
	}
	
	/**
	 * 下载流程里面出现了自动重试的情况
	 * @param retryCount
	 * @param downloadedSize
	 */
	public void onInternalRetryDownload(int retryCount, int downloadedSize, String url, int delayTime) {
		Debug.d(TAG, "[onInternalRetryDownload] retryCount = " + retryCount);
		int total = mCurrentUpdate.getSize();
		mDownloader.startDownload(url, mFileAbsName, total, downloadedSize, false, delayTime);
	}

	public void onConfirmDownload() {
		sendMessage(MSG_USER_CONFIRM_DOWNLOAD);
	}

	public void onCancelDownload() {
		Debug.d(TAG, "update log, get onCancelDownload callback");
		sendMessage(MSG_USER_CANCEL_DOWNLOAD);
	}
	
	public void onRetryDownload() {
		sendMessage(MSG_USER_RETRY_DOWNLOAD);
	}
	
	public void onCancelCheck() {
		sendMessage(MSG_USER_CANCEL_CHECK);
	}

	public void onCancelUpdate() {
		sendMessage(MSG_USER_CANCEL_UPDATE);
	}

	/**
	 * The reply is dropped with MSG_USER_CANCEL_CHECK when a user check was cancelled. Otherwise
	 * the result and record are stored through the helper before the outcome message is posted.
	 */
	private synchronized void onUpdate(int result, final NewUpdateMsgParser updMsg) {
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			Debug.e(TAG, "onUpdate sleep 1 second got exception");
		}

		if (isUserCheck && isUserCancelCheck) {
			sendMessage(MSG_USER_CANCEL_CHECK);
			return;
		}

		mHelper.setLastCheckResult(result);

		if (updMsg != null) {
			Debug.v(TAG, "update_msg=" + updMsg.toString());
		}
		mCurrentUpdate = updMsg;
		mHelper.checkUmp(updMsg);

		switch (result) {
		case RESULT_NO_UPDATE:
			sendMessage(MSG_CHECK_NO_UPDATE);
			break;
		case RESULT_NEED_UPDATE:
			mCurrentFeature = mHelper.getLatestFeatureContent();
			Debug.d(TAG, "original feature=" + mCurrentFeature);
			// Only user and silent checks post MSG_CHECK_NEED_UPDATE. A plain automatic check that
			// finds an update posts MSG_CHECK_NO_UPDATE, so CheckState returns to InitState
			// without a prompt while the record stays stored.
			if (isUserCheck || isSilenceCheck) {
				sendMessage(MSG_CHECK_NEED_UPDATE);
			} else {
				sendMessage(MSG_CHECK_NO_UPDATE);
			}
			break;
		case RESULT_CHECK_FAILED:
			sendMessage(MSG_CHECK_FAILED);
			break;
		default:
			break;
		}
	}

	/** 检查当前的包是否存在 */
	protected boolean checkIsApkAvailable() {
		int total = mHelper.getApkSize();
		String versionName = mHelper.getLatestVersion();
		String fileName = mFilePrefix + versionName + ".apk";
		File file = new File(fileName);
		
		if(file.exists()){
			int localCompleteSize = mHelper.getCompleteSize(fileName, total);
			if(localCompleteSize == total){
	 	    	Debug.d(TAG, "包已经存在！");
	 	    	Debug.d(TAG, "mFileName : " + fileName + "---total : " + total + "--file.length() : " + file.length());
	 	    	return true;
			}
		} 
		return false;
	}

	/**
	 * Root state that takes whatever a child leaves. It returns true for every message, so none is
	 * passed further up.
	 */
	private class DefaultState extends State {
		@Override
		public boolean processMessage(Message message) {
			Debug.d(TAG, "DefaultState unhandled message[" + message.what + "]");
			switch (message.what) {
			case MSG_DOWNLOAD_DONE:
				isDownloading = false;
				int releaseType = getReleaseType();
				notifyUIHelper(4, releaseType);
				break;
			case MSG_CHECK_UPDATE:
				// Automatic checks that reach here are dropped; user and silent checks make the UI
				// helper show it is busy.
				if (!isUserCheck && !isSilenceCheck) {
					return true;
				}
				mUIHelper.onBusy();
				break;
			case MSG_CHECK_NEED_UPDATE:
				Debug.d(TAG, "receive MSG_CHECK_NEED_UPDATE");
				doUpdate();
				break;
			case MSG_USER_CONFIRM_DOWNLOAD:
				transitionTo(mDownloadState);
				break;
			case MSG_USER_CANCEL_DOWNLOAD:
				isDownloading = false;
				transitionTo(mInitState);
				break;
			case MSG_CHECK_NO_NETWORK:
				if (isUserCheck) {
					notifyUIHelper(7);
					transitionTo(mInitState);
				}
				break;
			case MSG_DOWNLOAD_FAILED:
				isDownloading = false;
				if (isUserCheck) {
					notifyUIHelper(5);
					transitionTo(mInitState);
				}
				break;
			}
			return true;
		}
	}

	/**
	 * Idle state; any message other than a check or need-update goes to DefaultState.
	 */
	private class InitState extends State {
		@Override
		public void enter() {
			Debug.d(TAG, "enter " + getName());
		}

		@Override
		public boolean processMessage(Message message) {
			boolean hasDone = true;
			switch (message.what) {
			case MSG_CHECK_UPDATE:
				isUserCheck = (message.arg1 == 1) ? true : false;
				doCheck((message.arg1 == 1) ? true : false, (message.arg2 == 1) ? true : false);
				transitionTo(mCheckState);
				break;
			// A need-update here, for example from checkForceUpdate, reloads the stored record and
			// opens the prompt through doUpdate.
			case MSG_CHECK_NEED_UPDATE:
				// something wrong!
				Debug.d(TAG, "receive MSG_CHECK_NEED_UPDATE - something wrong?");
				mCurrentUpdate = mHelper.getLatestUmp();
				doUpdate();
				break;
			default:
				hasDone = false;
				break;
			}
			return hasDone;
		}
	}

	/**
	 * Waits for the outcome of the request started by doCheck and returns to InitState on every
	 * outcome except a needed update.
	 */
	private class CheckState extends State {
		@Override
		public void enter() {
			Debug.d(TAG, "enter " + getName());
		}

		@Override
		public boolean processMessage(Message message) {
			boolean hasDone = true;
			switch (message.what) {
			case MSG_CHECK_NO_NETWORK:
				if (isUserCheck) {
					notifyUIHelper(7);
				}
				transitionTo(mInitState);
				break;
			case MSG_CHECK_UPDATE:
				boolean fromUser = (message.arg1 == 1) ? true : false;
				// A user check during a running check only raises the user flag, so the pending
				// reply is shown in the UI; an automatic one restarts the request.
				if (fromUser) {
					isUserCheck = fromUser;
				} else {
					Debug.d(TAG, "dumplicated auto-check");
					doCheck(false, false);
				}
				break;
			case MSG_CHECK_NO_UPDATE:
				if (isUserCheck) {
					notifyUIHelper(3);
				}
				transitionTo(mInitState);
				break;
			case MSG_CHECK_NEED_UPDATE:
				Debug.d(TAG, "receive MSG_CHECK_NEED_UPDATE");
				doUpdate();
				break;
			case MSG_USER_CANCEL_CHECK:				
                if (mCheckThread != null) {
                	Debug.i(TAG, "interrupt the checking thread");
                    mCheckThread.interrupt();
                    Debug.d(TAG, "cancel mCheckThread: " + mCheckThread.getName());
                    mCheckThread = null;
                }
				transitionTo(mInitState);
				break;
			case MSG_CHECK_FAILED:
				if (isUserCheck) {
					notifyUIHelper(5);
				}
				transitionTo(mInitState);
				break;
			default:
				hasDone = false;
				break;
			}
			return hasDone;
		}
	}

	/**
	 * Prompt is shown and the user's choice is pending. hasDone starts false, so messages not
	 * listed, such as MSG_DOWNLOAD_DONE, go to DefaultState.
	 */
	private class UpdateState extends State {
		@Override
		public void enter() {
			Debug.d(TAG, "enter " + getName());
		}

		@Override
		public boolean processMessage(Message message) {
			boolean hasDone = false;
			switch (message.what) {
			case MSG_USER_CANCEL_UPDATE:
				isDownloading = false;
				// The helper records that the user declined this update before the machine returns
				// to InitState.
				mHelper.markIgnore();

				transitionTo(mInitState);
				hasDone = true;
				break;
			case MSG_USER_CONFIRM_DOWNLOAD:
				transitionTo(mDownloadState);
				hasDone = true;
				break;
			case MSG_CHECK_UPDATE:
				// A silent check shows the prompt again and refreshes the update info in the
				// background; the reply comes back as the NO_UPDATE or NEED_UPDATE cases below.
				if (isSilenceCheck) {
					Debug.d(TAG, "update log, get MSG_CHECK_UPDATE in update state by silence check, just notify on busy");
					doUpdate();
					doUpdateInfoSilenceCheck();
				} else {
					Debug.d(TAG, "update log, get MSG_CHECK_UPDATE in update state by user check, reset to check state");
					isUserCheck = (message.arg1 == 1) ? true : false;
					doCheck((message.arg1 == 1) ? true : false, (message.arg2 == 1) ? true : false);
					transitionTo(mCheckState);
				}
				hasDone = true;
				break;
			case MSG_CHECK_NO_UPDATE:
				// Only a silent check ends the prompt on no update; other checks leave the machine
				// in UpdateState.
				if (isSilenceCheck) {
					Debug.d(TAG, "receive MSG_CHECK_NO_UPDATE, silence check no update exist, just cancel the notify dialog");
					if (isUserCheck) {
						notifyUIHelper(3);
					}
					transitionTo(mInitState);
				}
				hasDone = true;
				break;
			case MSG_CHECK_NEED_UPDATE:
				if (isSilenceCheck) {
					Debug.d(TAG, "receive MSG_CHECK_NEED_UPDATE, " +
						"We are in NEED_UPDATE state already, but get a silence check, just do update again");
					
					doUpdate();
				}
				hasDone = true;
				break;
			}

			return hasDone;
		}
	}

	/**
	 * Entering always stops any transfer still marked running, then calls doDownload(true), so
	 * retries and confirmations restart from the saved offset.
	 */
	private class DownloadState extends State {
		@Override
		public void enter() {
			Debug.d(TAG, "enter " + getName());
			if (isDownloading) {
				doCancelDownload();
			}
			doDownload(true);
		}

		@Override
		public boolean processMessage(Message message) {
			// 收到MSG_CHECK_UPDATE等消息后，不做任何处理
			boolean hasDone = true;
			switch (message.what) {
			case MSG_CHECK_UPDATE:
				Debug.d(TAG, "get MSG_CHECK_UPDATE in Download state, but we already in downloading, ignore it");
				break;
			case MSG_CHECK_NEED_UPDATE:
				Debug.d(TAG, "get MSG_CHECK_NEED_UPDATE in Download state, but we already in downloading, ignore it");
				break;
			case MSG_DOWNLOAD_PROGRESS:
				doUpdateProcess(message.arg1, message.arg2);
				break;
			case MSG_DOWNLOAD_DONE:
				isDownloading = false;
				
				// Checks the finished file again. A broken file is deleted and MSG_DOWNLOAD_FAILED
				// is posted, which moves the machine to DownloadFailedState instead of installing.
				final String version = checkApkIsGood(mFileAbsName);
				if(version == null || version.isEmpty()) {
					Debug.d(TAG, "mFileAbsName + " + mFileAbsName + "----下载的apk包不能用，无法获取versionName，删除apk");
		    		//删除这个apk,代表下载失败
		    		mHelper.cleanApk(mFileAbsName);
		    		sendMessage(MSG_DOWNLOAD_FAILED);
		    		break;
				}
				
				Debug.d(TAG, "MSG_DOWNLOAD_DONE   + + +  doInstallApk!!");
				doUpdateProcess(message.arg1, message.arg2);
				doInstallApk();
				transitionTo(mInitState);
				break;
			case MSG_DOWNLOAD_FAILED:
				notifyUIHelper(8, getReleaseType());
				transitionTo(mDownloadFailedState);
				break;
			// Cancelling only asks the downloader to stop; the move back to UpdateState waits for
			// its onCancelDownloadDone callback.
			case MSG_USER_CANCEL_DOWNLOAD:
				isDownloading = false;
				doCancelDownload();
				break;
			case MSG_USER_CANCEL_DOWNLOAD_DONE:
				transitionTo(mUpdateState);
				break;
			case MSG_JUMP_TO_MARKET:
				if (mUIHelper != null) {
					Debug.d(TAG, "market will take care of this update, dismiss UI");
					mUIHelper.onUpdateChannel(0);
				}
				transitionTo(mUpdateState);
				break;
			default:
				hasDone = false;
				break;
			}
			return hasDone;
		}
	}
	
	/**
	 * Waits for the user to retry, which re-enters DownloadState, or to cancel, which goes back to
	 * the prompt.
	 */
	private class DownloadFailedState extends State {
		@Override
		public void enter() {
			Debug.d(TAG, "enter " + getName());
		}
		
		@Override
		public boolean processMessage(Message message) {
			boolean hasDone = true;
			switch (message.what) {
			case MSG_CHECK_UPDATE:
				Debug.d(TAG, "get MSG_CHECK_UPDATE in Download state, but we already in download failed, ignore it");
				break;
			case MSG_USER_RETRY_DOWNLOAD:
				transitionTo(mDownloadState);
				break;
			case MSG_USER_CANCEL_DOWNLOAD:
				transitionTo(mUpdateState);
				break;
			default:
				hasDone = false;
				break;
			}
			return hasDone;
		}
	}
}
