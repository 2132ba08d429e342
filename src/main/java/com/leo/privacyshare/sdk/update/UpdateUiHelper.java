/*
 * Turns update-flow events into what the user sees. One app-wide instance takes state and progress
 * callbacks from the UpdateManager. Each callback becomes either a status-bar notification or a
 * launch of, or a layout change in, UpdateActivity. Taps on and dismissals of those notifications
 * come back as package-scoped broadcasts that carry a random token made per instance, and the
 * registered receiver checks that token before it acts on the UpdateManager and the lock manager.
 * The last state type and parameter are kept so that onBusy and the remind path can show that
 * state again.
 */
package com.leo.privacyshare.sdk.update;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.NotificationCompat;

import com.leo.analytics.update.IUIHelper;
import com.leo.analytics.update.UpdateManager;
import com.leo.privacyshare.App;
import com.leo.privacyshare.manager.LockManager;
import com.leo.privacyshare.manager.ManagerFactory;
import com.leo.privacyshare.utils.AppCommonUtils;
import com.leo.privacyshare.utils.AppLog;
import com.leo.privacyshare.utils.NotificationUtils;
import com.leo.privacyshare.utils.PrefsUtils;

import java.security.SecureRandom;
import java.util.Date;

import com.leo.privacyshare.R;

/**
 * Update UI Helper
 */
@SuppressLint("Instantiatable")
public final class UpdateUiHelper implements IUIHelper {

    /**
     * Created lazily by getInstance under the class lock, so the broadcast receivers below are
     * registered once per process.
     */
    private static UpdateUiHelper instance = null;
    /**
     * Always the application context, because getInstance passes getApplicationContext; the
     * long-lived singleton therefore holds no Activity.
     */
    private Context context = null;

    private UpdateManager updateManager = null;
    /**
     * Receives layout changes and progress. isUpdateActivityOnTop treats it as visible only when
     * it is an UpdateActivity.
     */
    private UpdateCallback listener = null;

    /**
     * 通知栏消息
     */
    private NotificationManager notificationManager = null;
    /**
     * Shared by two builders: both the failure notification (id 1003) and the new-version
     * notification (id 1002) are stored here.
     */
    private Notification failedNotification = null;
    private Notification downloadNotification = null;

    /**
     * The last type and param accepted by onNewState. getLayoutType and getLayoutParam read them
     * back, and onBusy and showRemindNotification replay them.
     */
    private int layoutType = 0;
    private int layoutParam = 0;
    /**
     * Download percentage from 0 to 100, recomputed on every onProgress call.
     */
    private int progress = 0;

    /**
     * Random 64-bit value in hex that broadcast() puts into every PendingIntent. The receiver
     * ignores intents without it, and because a new process makes a new value, taps on
     * notifications posted by an earlier process are ignored.
     */
    private final String token = Long.toHexString(new SecureRandom().nextLong());

    private UpdateUiHelper(Context context) {
        this.context = context;

        // All six actions go to the same receiver, which tells them apart by action string.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.leo.privacay.update");
        this.context.registerReceiver(receiver, filter);

        IntentFilter filter1 = new IntentFilter();
        filter1.addAction("com.leo.privacay.update.cancel");
        this.context.registerReceiver(receiver, filter1);

        IntentFilter filter2 = new IntentFilter();
        filter2.addAction("com.leo.privacay.download");
        this.context.registerReceiver(receiver, filter2);

        IntentFilter filter3 = new IntentFilter();
        filter3.addAction("com.leo.privacay.download.cancel");
        this.context.registerReceiver(receiver, filter3);

        IntentFilter filter4 = new IntentFilter();
        filter4.addAction("com.leo.privacay.download.failed");
        this.context.registerReceiver(receiver, filter4);

        IntentFilter filter5 = new IntentFilter();
        filter5.addAction("com.leo.privacay.download.failed.dismiss");
        this.context.registerReceiver(receiver, filter5);
    }

    /**
     * The package restriction keeps the broadcast inside this app. Intent equality includes the
     * action, so with request code 0 each action still gets its own PendingIntent, and
     * FLAG_UPDATE_CURRENT refreshes the token extra on reuse.
     */
    private PendingIntent broadcast(String action) {
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        intent.putExtra("_token_", token);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Synchronized so that concurrent first calls create a single instance. Once it exists, the
     * context argument of later calls is ignored.
     */
    public static synchronized UpdateUiHelper getInstance(Context context) {
        if(instance == null) {
            instance = new UpdateUiHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Must run before any notification method, because notificationManager and
     * downloadNotification stay null until then. sendDownloadNotification builds its own content
     * intent with the same action.
     */
    @Override
    public void setManager(UpdateManager manager) {
        this.updateManager = manager;
        this.notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);

        final String appName = context.getString(R.string.app_name);
        final String ticker = context.getString(2131099841, appName);
        final PendingIntent downloadPendingIntent = broadcast("com.leo.privacay.download");
        // Initial progress notification, posted nowhere here; sendDownloadNotification rebuilds
        // and posts it under id 1001 on every progress tick.
        this.downloadNotification = new NotificationCompat.Builder(context)
                .setContentTitle(appName)
                .setContentText(ticker)
                .setContentIntent(downloadPendingIntent)
                .setSmallIcon(2130837785)
                .setWhen(System.currentTimeMillis())
                .build();
        NotificationUtils.setIcon(this.downloadNotification, 2130837786);
        // Assigning flags replaces any flags the builder set, leaving only ongoing plus
        // auto-cancel.
        this.downloadNotification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_AUTO_CANCEL;
    }

    public void setListener(UpdateCallback listener) {
        this.listener = listener;
    }

    public void clearListener(Activity activity) {
        // Activity keeps Object identity equality, so only the same instance that registered
        // clears the listener; a newer listener set by another activity survives.
        if(activity.equals(this.listener)) {
            this.listener = null;
        }
    }

    /**
     * 发送下载通知
     */
    public  void sendDownloadNotification(int progress) {
        AppLog.debug("UIHelper", "sendDownloadNotification called ");
        String appName = context.getString(R.string.app_name);
        String ticker = context.getString(2131099841, appName);
        // For example, progress 42 gives the text "42%".
        String text = String.valueOf(progress) + "%";
        // Rebuilt on each call so the text and timestamp are current. Posting under the fixed id
        // 1001 updates one entry instead of adding new ones.
        downloadNotification = new NotificationCompat.Builder(context)
                .setContentTitle(ticker)
                .setContentText(text)
                .setContentIntent(broadcast("com.leo.privacay.download"))
                .setSmallIcon(2130837785)
                .setWhen(System.currentTimeMillis())
                .build();
        NotificationUtils.setIcon(downloadNotification, 2130837786);
        notificationManager.notify(1001, downloadNotification);
    }

    /**
     * 取消下载通知
     */
    public void cancelDownloadNotification() {
        // Id 1001 is the progress notification posted by sendDownloadNotification.
        notificationManager.cancel(1001);
    }

    /**
     * 取消更新通知
     */
    public void cancelUpdateNotification() {
        // Id 1002 is the new-version notification posted by sendUpdateNotification.
        notificationManager.cancel(1002);
    }

    /**
     * 发送下载失败通知
     */
    protected void showDownloadFailedNotification() {
        String appName = context.getString(R.string.app_name);
        String text = context.getString(2131099837);
        PendingIntent downloadPendingIntent = broadcast("com.leo.privacay.download.failed");
        failedNotification = new Notification(2130837785, text, System.currentTimeMillis());
        // 清除消失动作
        PendingIntent deletePendingIntent = broadcast("com.leo.privacay.download.failed.dismiss");
        failedNotification.deleteIntent = deletePendingIntent;
        String newVersion = context.getString(2131100067, updateManager.getVersion());
        // Tapping sends download.failed, which relaunches UpdateActivity in state 8. Swiping it
        // away sends download.failed.dismiss, which cancels the download.
        failedNotification = new NotificationCompat.Builder(context)
                .setContentTitle(appName)
                .setContentText(text)
                .setTicker(text)
                .setDeleteIntent(deletePendingIntent)
                .setContentIntent(downloadPendingIntent)
                .setSmallIcon(2130837785)
                .setWhen(System.currentTimeMillis())
                .build();
        NotificationUtils.setIcon(failedNotification, 2130837786);
        failedNotification.flags = Notification.FLAG_AUTO_CANCEL;
        // The progress entry is removed first so the progress and failure notifications are never
        // shown together.
        notificationManager.cancel(1001);
        notificationManager.notify(1003, failedNotification);
    }

    /**
     * 取消下载失败通知
     */
    public void cancelDownloadFailedNotification() {
        AppLog.verbose("UIHelper", "cancelDownloadFailedNotification called ...........");
        // Clears both the progress entry and the failure entry. relaunchActivity calls this when
        // it opens state 8.
        notificationManager.cancel(1001);
        notificationManager.cancel(1003);
    }

    @Override
    public void onNewState(int type, int param) {
        AppLog.debug("UIHelper", "onNewState, type=" + type + "; param=" + param);
        // An automatic check that offers the version already installed is dropped. For example,
        // current "3.2" and offered "3.2" compare equal ignoring case, so onCancelUpdate runs and
        // the method returns before layoutType is updated.
        if(type == 4 && !updateManager.isFromUser()) {
            String currentVersionName = AppCommonUtils.getVersionName(context);
            String newVersionName = updateManager.getVersion();
            AppLog.debug("UIHelper", "currentVersionName=" + currentVersionName + "; newVersionName=" + newVersionName);
            if(currentVersionName.equalsIgnoreCase(newVersionName)) {
                AppLog.debug("UIHelper", "ignore this auto-check update");
                updateManager.onCancelUpdate();
                return;
            }
        }
        
        // Stored before the throttle check, so getLayoutType and onBusy see the newest accepted
        // state even when nothing is shown now.
        this.layoutType = type;
        this.layoutParam = param;
        // Throttle: the state is shown if the check came from the user, or if more than 43,200,000
        // ms (12 hours) have passed since the last recorded show, or if param is 3. For example,
        // an automatic check 10 hours after the last show with param 1 falls to the else branch.
        if((updateManager.isFromUser()
                || new Date().getTime() - PrefsUtils.getLong("update.show.time") > 12 * 3600 * 1000
                || param == 3)) {
            // An automatic new-version state while the lock UI is not in the foreground goes to
            // the status bar; every other case lets showUI decide.
            if(type == 4 && !isLockActive() && !updateManager.isFromUser()) {
                sendUpdateNotification();
            } else {
                showUI(type, param);
            }
            // Recorded on every path that shows something, which restarts the 12-hour window.
            PrefsUtils.putLong("update.show.time", new Date().getTime());
        } else {
            // Type 0 bypasses the throttle and still reaches showUI.
            if(type == 0) {
                showUI(type, param);
            }
        }
    }

    /**
     * 发送新版本通知到通知栏
     */
    private void sendUpdateNotification() {
    	if(!updateManager.isFromUser()) AppLog.debug("UIHelper", "sendUpdateNotification");
    	
        String appName = context.getString(R.string.app_name);
        String ticker = context.getString(2131100058, appName);
        String text = context.getString(2131100067, updateManager.getVersion());
        // 点击更新
        PendingIntent updatePendingIntent = broadcast("com.leo.privacay.update");
        // 取消更新
        PendingIntent cancelPendingIntent = broadcast("com.leo.privacay.update.cancel");
        // Posted under 1002. A tap auto-cancels it and sends the update action, which relaunches
        // in state 4. A swipe sends update.cancel, which calls onCancelUpdate and tells the
        // listener 100.
        failedNotification = new NotificationCompat.Builder(context)
                .setContentTitle(ticker)
                .setContentText(text)
                .setSmallIcon(2130837785)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true) 
                .setOngoing(false) //是否是正在运行的程序
                .setDeleteIntent(cancelPendingIntent)
                .setContentIntent(updatePendingIntent)
                .build();
        downloadNotification = new NotificationCompat.Builder(context)
                .setContentTitle(ticker)
                .setContentText(text)
                .setContentIntent(updatePendingIntent)
                .setSmallIcon(2130837785)
                .setWhen(System.currentTimeMillis())
                .build();
        notificationManager.notify(1002, failedNotification);
    }

    /**
     * Reopens UpdateActivity with the last stored state. The remind argument affects only logging.
     */
    private void showRemindNotification() {
        AppLog.debug("UIHelper", "checkShowRemindNotification");
        relaunchActivity(layoutType, layoutParam, true);
    }

    @SuppressLint("NewApi")
    private boolean isUpdateActivityOnTop() {
        // True only when the lock UI is in the foreground, the listener is an UpdateActivity, and
        // the app's last recorded activity name equals that listener's class name.
        if(isLockActive() && listener != null && listener instanceof UpdateActivity) {
            UpdateActivity upa = (UpdateActivity)listener;
            
            String topActivity = App.getInstance().getLastActivityName();
            AppLog.debug("UIHelper", "lastActivityName = " + topActivity);
            return topActivity.equals(upa.getClass().getName());
        }
        return false;
    }

    private static boolean isLockActive() {
        // The foreground flag of the lock manager registered as "mgr_lock" decides between in-app
        // UI and notifications throughout this class.
        LockManager pm = (LockManager) ManagerFactory.get("mgr_lock");
        return pm.isInForeground();
    }

    public int getProgress() {
        return progress;
    }

    public int getTotalSize() {
        // Delegates to the manager, so it needs setManager to have run.
        return updateManager.getTotalSize();
    }
    
    @Override
    public void onProgress(int downloadedSize, int totalSize) {
        // The product is computed as a long because an int would overflow past 21,474,836 bytes.
        // For example, 30,000,000 of 60,000,000 gives 3,000,000,000 / 60,000,000 = 50. A zero
        // total yields 0 instead of dividing by zero.
        progress = totalSize == 0 ? 0 : (int)(((long)downloadedSize * 100) / totalSize);
        if(progress == 100) {
            // At 100 the progress entry is removed and the listener gets layout 100, the same
            // value the receiver sends on cancellation.
            cancelDownloadNotification();
            if(listener != null) {
                listener.onLayoutChanged(100, 0);
            }
        } else {
            // When UpdateActivity is not visible, progress goes to the notification. When it is
            // visible, the notification is cleared. The listener receives onProgress in both
            // cases.
            if(!isUpdateActivityOnTop()) {
                AppLog.debug("UIHelper", "sendDownloadNotification in onProgress of UIHelper");
                sendDownloadNotification(progress);
                if(listener != null) {
                    listener.onFinish();
                }
            } else {
                cancelDownloadNotification();
            }
            if(listener != null) {
                listener.onProgress(downloadedSize, totalSize);
            }
        }
    }

    @Override
    public void onUpdateChannel(int channel) {

    }

    private void showUI(int type, int param) {
        AppLog.debug("UIHelper", "showUI, type=" + type + "; param=" + param + "; listener=" + listener);
        // A visible UpdateActivity is changed in place, except that user-initiated type 0
        // relaunches the activity instead.
        if(isUpdateActivityOnTop() && listener != null) {
            AppLog.debug("UIHelper", "activity on top");
            if(type == 0 && updateManager.isFromUser()) {
                showRemindNotification();
            } else {
                listener.onLayoutChanged(type, param);
            }
        } else {
            // Lock UI in front or a user-initiated check: open the activity. Otherwise only types
            // 4 and 8 produce a notification and other types show nothing.
            if(isLockActive() || updateManager.isFromUser()) {
                showRemindNotification();
            } else {
                switch(type) {
                case 4:
                    sendUpdateNotification();
                    break;
                case 8:
                    showDownloadFailedNotification();
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * 启动UpdateActivity
     */
    private void relaunchActivity(int type, int param, boolean remind) {
        AppLog.debug("UIHelper", "relaunchActivity type=" + type + "; param=" + param);
        
        if(!updateManager.isFromUser() && remind) AppLog.debug("UIHelper", "relaunchActivity");
        
        Intent upIntent = new Intent();
        upIntent.setClass(context, UpdateActivity.class);
        // NEW_TASK is required because the context is the application context. SINGLE_TOP plus
        // CLEAR_TOP reuse an existing UpdateActivity instead of stacking another.
        upIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        upIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // These extras carry the state into the launched activity.
        upIntent.putExtra("_layout_type_", type);
        upIntent.putExtra("_layout_param_", param);
        // Opening the failure state clears the failure and progress notifications it replaces.
        if(type == 8) {
            cancelDownloadFailedNotification();
        }
        context.startActivity(upIntent);
    }

    @Override
    public int getLayoutType() {
        return layoutType;
    }

    @Override
    public int getLayoutParam() {
        return layoutParam;
    }

    /**
     * UpdateManager busy.
     */
    @Override
    public void onBusy() {
        // Shows the last accepted state again through the same routing as onNewState, without the
        // throttle.
        showUI(layoutType, layoutParam);
    }
 
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            AppLog.debug("UIHelper", "onReceive action =" + action);
            // Checked first, so any broadcast without the matching token does nothing.
            if (!token.equals(intent.getStringExtra("_token_"))) {
                return;
            }
            LockManager mgr = (LockManager) ManagerFactory.get("mgr_lock");
            // A NullPointerException from any branch is caught and printed, so the receiver
            // returns normally.
            try {
                if(action.equals("com.leo.privacay.update")) {
                    notificationManager.cancel(1002);
                    AppLog.debug("UIHelper", "recevie UPDATE_NOTIFICATION_ID");
                    // The lock manager records the same state and release type that are passed to
                    // the relaunch.
                    mgr.markPendingUpdate(4, updateManager.getReleaseType());
                    relaunchActivity(4, updateManager.getReleaseType(), false);
                } else if(action.equals("com.leo.privacay.update.cancel")) {
                    updateManager.onCancelUpdate();
                    if(listener != null) {
                        listener.onLayoutChanged(100, 0);
                    }
                } else if (action.equals("com.leo.privacay.download")) {
                	AppLog.debug("UIHelper", "recevie UPDATE_NOTIFICATION_ID");
                	mgr.markPendingUpdate(2, updateManager.getReleaseType());
                    relaunchActivity(2, updateManager.getReleaseType(), false);
                } else if (action.equals("com.leo.privacay.download.cancel")) {
                	updateManager.onCancelDownload();
                	if(listener != null) {
                        listener.onLayoutChanged(100, 0);
                    }
                } else if (action.equals("com.leo.privacay.download.failed")) {
                    // A failure tap opens state 8 with param 0, and relaunchActivity then clears
                    // notifications 1001 and 1003.
                    mgr.markPendingUpdate(8, 0);
	                relaunchActivity(8, 0, false);
	            } else if (action.equals("com.leo.privacay.download.failed.dismiss")) {
	                // Dismissing the failure notification cancels the download, the same as
	                // download.cancel.
	                updateManager.onCancelDownload();
	                if (listener != null) {
	                    listener.onLayoutChanged(100, 0);
	                }
	            }
            } catch(NullPointerException ex) {
                ex.printStackTrace();
            }
        }
    };
}
