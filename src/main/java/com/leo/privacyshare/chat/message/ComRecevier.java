/*
 * Handles the two broadcasts of the app's self-update flow. A broadcast whose action comes from
 * the action_download_apk string resource and carries a "url" extra enqueues that URL with
 * DownloadManager and saves the returned id in SettingsStore. The later download-complete
 * broadcast reads that id back, queries the download's status, and either starts the package
 * installer (below Android M, and only after the archive matches this app's package and
 * signatures) or shows a toast. The saved id is the only link between the two steps, so a newer
 * enqueue replaces the id the completion branch looks up.
 */
package com.leo.privacyshare.chat.message;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.leo.privacyshare.R;
import com.leo.privacyshare.SettingsStore;
import com.leo.privacyshare.utils.AppLog;
import com.leo.privacyshare.utils.ToastUtils;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Download Complete receiver
 */
public class ComRecevier extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
			// start install the apk
			long downId = SettingsStore.getInstance().getDownId();
			DownloadManager downloadManager= (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
			// The download to inspect is always the saved id; the broadcast's own extras are not
			// read.
			DownloadManager.Query query = new DownloadManager.Query().setFilterById(downId);
			Cursor c = downloadManager.query(query);
			if(c!=null) {
				// An empty cursor means no download matches the saved id, so the cursor is closed
				// and no toast is shown.
				if (!c.moveToFirst()) {
					c.close();
					return;
				}
				int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
				if(DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)){
					// The installer is launched only below Android M; on M and later the user just
					// sees a "completed" toast.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
						String localUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
						// COLUMN_LOCAL_URI holds a file URI string, and PackageManager needs only
						// its path part to parse the archive.
						String path = localUri == null ? null : Uri.parse(localUri).getPath();
						if (isSameAppAndSigner(context, path)) {
							Intent i = new Intent(Intent.ACTION_VIEW);
							// The installer gets DownloadManager's own URI for the file plus the
							// APK MIME type, and NEW_TASK is needed because a receiver's context
							// is not an activity.
							i.setDataAndType(downloadManager.getUriForDownloadedFile(downId),"application/vnd.android.package-archive");  
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);       
							context.startActivity(i);
						} else {
							ToastUtils.showToast(R.string.download_failed);
						}
					} else {
						ToastUtils.showToast(R.string.download_completed);
					}

				} else {
					ToastUtils.showToast(R.string.download_failed);
				}
				c.close();
			}

		} else if (intent.getAction().equals(context.getResources().getString(R.string.action_download_apk))) {
			String url = intent.getStringExtra("url");
			AppLog.verbose("uri","url = " + url);
			if(TextUtils.isEmpty(url)) {
				return;
			}
			DownloadManager downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
			// Every request uses the same folder and file name under the app's external files
			// directory.
			request.setDestinationInExternalFilesDir(context, "secretapk","secretbase.apk");//save to dir
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
			long downId = downloadManager.enqueue(request);
			// Saving the id here is what lets the completion branch find this download later.
			SettingsStore.getInstance().setDownId(downId);
		}
	}

	/**
	 * Returns true only when the file parses as an archive for this app's own package and its
	 * signature set equals the installed app's set. Sets make order irrelevant, so {A,B} matches
	 * {B,A}. An empty path, an unparsable archive, no signatures or a failed lookup all give
	 * false.
	 */
	private static boolean isSameAppAndSigner(Context context, String apkPath) {
		if (TextUtils.isEmpty(apkPath)) {
			return false;
		}
		PackageManager pm = context.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0
				|| !context.getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			if (installed.signatures == null) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(installed.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
