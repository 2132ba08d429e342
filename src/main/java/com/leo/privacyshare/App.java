/*
 * An Application subclass that runs all of its startup work only in the process named
 * "com.leo.x.base", and tracks activity lifecycles there. In that process onCreate registers an
 * ActivityTracker, broadcast receivers and an RxBus screen-on hook. It also starts the ad, image
 * loader, account, Facebook and Firebase components, and moves an old external directory to a new
 * name. The tracker keeps a weak list of created activities and a count of started ones. That
 * count drives the AppStateListener foreground and background callbacks, notification cancelling
 * and LockManager activation. instance is set in every process, but activities, lifecycleCallbacks
 * and lockManager are set only in the main process.
 */
package com.leo.privacyshare;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.multidex.MultiDexApplication;

import com.facebook.FacebookSdk;
import com.google.firebase.database.FirebaseDatabase;
import com.leo.ad.notification.AdEventReceiver;
import com.leo.imageloader.ImageLoader;
import com.leo.imageloader.ImageOptions;
import com.leo.imageloader.utils.ImageCacheUtils;
import com.leo.imageloader.config.ImageLoaderBuilder;
import com.leo.imageloader.support.ImageLoaderDefaults;
import com.leo.network.XbaseRequestClient;
import com.leo.platformlib.LeoAdPlatform;
import com.leo.privacyshare.account.protocol.AccountClient;
import com.leo.privacyshare.broadcast.BroadcastRegistrar;
import com.leo.privacyshare.manager.LockManager;
import com.leo.privacyshare.manager.ManagerFactory;
import com.leo.privacyshare.database.UploadCacheDao;
import com.leo.privacyshare.sdk.SdkWrapper;
import com.leo.privacyshare.utils.AppCommonUtils;
import com.leo.privacyshare.utils.AppLog;
import com.leo.privacyshare.utils.PrefsUtils;
import com.leo.rx.RxBus;
import com.leo.rx.model.ReceiverIntentHolder;
import com.velvilix.mega.LeoMegaConfig;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import rx.functions.Action1;

public class App extends MultiDexApplication {
    private static final String TAG = App.class.getSimpleName();
    /**
     * Set at the top of onCreate and returned by getInstance. It is null until onCreate runs.
     */
    private static App instance = null;

    private AppStateListener stateListener;
    // 可见的activity个数
    private int startedActivityCount = 0;
    // 屏幕旋转时保持数据不锁定
    private boolean changingConfiguration = false;
    /**
     * Class name of the activity resumed most recently. It stays empty until the first resume.
     */
    private String lastActivityName = "";

    private LockManager lockManager;
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        String processName = AppCommonUtils.getProcessName(this);
        // Other processes skip everything below, so activities, lifecycleCallbacks and lockManager
        // stay null in those processes.
        if (processName.equals("com.leo.x.base")) {//判断进程名，保证只有主进程运行
            // The list must exist before the tracker is registered, because onActivityCreated adds
            // to it.
            activities = new ArrayList<>();
            lifecycleCallbacks = new ActivityTracker();
            registerActivityLifecycleCallbacks(lifecycleCallbacks);
            // 注册广播监听
            BroadcastRegistrar.register();
            // On screen on, AdEventReceiver schedules the notification ad's screen-on task.
            RxBus.getInstance().observe(ReceiverIntentHolder.class).subscribe(new Action1<ReceiverIntentHolder>() {
                @Override
                public void call(ReceiverIntentHolder holder) {
                    // Only screen-on intents cause the broadcast. Any other ReceiverIntentHolder
                    // posted on the bus is ignored here.
                    if (Intent.ACTION_SCREEN_ON.equals(holder.intent.getAction())) {
                        sendBroadcast(new Intent(App.this, AdEventReceiver.class)
                                .setAction("com.leo.commonadimpl.action.SCHEDULE_SCREEN_ON_TASK")
                                .putExtra("key_screen_on_task_type", "type_notification_ad"));
                    }
                }
            });
            SdkWrapper.init(getApplicationContext());
            LeoAdPlatform.getInstance().start(getApplicationContext(), AppCommonUtils.isDebug(this));
            String adBlockKey = getString(R.string.adblock_key);
            LeoMegaConfig.init(getApplicationContext(), adBlockKey, 0);
            ImageOptions options = new ImageOptions.Builder().cacheOnDisk(true).build();

            //初始化ImageLoader
            ImageLoaderBuilder builder = new ImageLoaderBuilder(this);
            // Two ImageLoader instances are built with the same settings except for their task
            // executor. Both use the same image cache executor.
            builder.setTaskExecutor(TaskExecutor.getImageLoadExecutor());
            builder.setCachedTaskExecutor(TaskExecutor.getImageCacheExecutor());
            builder.setThreadPoolSize(3);
            builder.setThreadPriority(5);
            builder.setMemoryCachePercent(20);
            builder.setDefaultOptions(options);
            // 100 * 1024 * 1024 = 104,857,600 bytes, so each loader gets a 100 MB disk cache.
            builder.setDiskCacheSize(100 * 1024 * 1024);
            builder.applyDefaults();
            builder.setDefaults(new ImageLoaderDefaults());
            ImageLoader.getInstance().init(builder.build());
            ImageCacheUtils.init();

            ImageLoaderBuilder builder1 = new ImageLoaderBuilder(this);
            builder1.setTaskExecutor(TaskExecutor.getSecondaryImageLoadExecutor());
            builder1.setCachedTaskExecutor(TaskExecutor.getImageCacheExecutor());
            builder1.setThreadPoolSize(3);
            builder1.setThreadPriority(5);
            builder1.setMemoryCachePercent(20);
            builder1.setDefaultOptions(options);
            builder1.setDiskCacheSize(100 * 1024 * 1024);
            builder1.applyDefaults();
            builder1.setDefaults(new ImageLoaderDefaults());
            ImageLoader.getSecondInstance().init(builder1.build());

            // onActivityStopped calls this manager when the app goes to the background, so this
            // field must be set before any activity stops.
            lockManager = (LockManager) ManagerFactory.get("mgr_lock");

            AccountClient.getInstance().loadFromPreferences();

            // For a logged-in user, config syncing starts. Otherwise the upload cache table is
            // cleared.
            if (AccountClient.getInstance().isLoggedIn()) {
                ConfigSyncer.Instance.startSync();
            } else {
                UploadCacheDao.INSTANCE.deleteAll();
            }

            // 初始化facebook SDK
            FacebookSdk.sdkInitialize(getApplicationContext());

            // 判断旧目录是否存在，存在则迁移到新目录
            String sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            String oldPath = sdPath + File.separator + "SecretSpace";
            String newPath = sdPath + File.separator + "xBase";

            File oldDir = new File(oldPath);
            File newDir = new File(newPath);

            // The old directory is renamed only when it exists as a directory and the new path
            // does not exist, so existing xBase data is never overwritten. The result of renameTo
            // is ignored.
            if (oldDir.exists() && oldDir.isDirectory() && !newDir.exists()) {
                oldDir.renameTo(newDir);
            }

            // Firebase requires persistence to be enabled before any other use of the database
            // instance, which is why this call is made during startup.
            FirebaseDatabase.getInstance().setPersistenceEnabled(true);

            XbaseRequestClient.Instance.setDebug(AppCommonUtils.isDebug(this));
            XbaseRequestClient.Instance.setLogging(false);

            // 首次运行时记录安装时的版本号
            if (PrefsUtils.getInt("install.version.code") == 0) {
                PrefsUtils.putInt("install.version.code",AppCommonUtils.getVersionCode(this));
            }
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        BroadcastRegistrar.unregister();
    }

    public static App getInstance() {
        return instance;
    }

    public final void setStateListener(AppStateListener stateListener) {
        this.stateListener = stateListener;
    }

    public final String getLastActivityName() {
        return lastActivityName;
    }

    public interface AppStateListener {
        void onEnterForeground();

        void onEnterBackground();
    }

    private List<WeakReference<Activity>> activities;
    /**
     * Adds the activity once, comparing by identity. While it scans, it drops references whose
     * activity has been garbage-collected. The scan stops at the first match, so cleared
     * references after that point remain until a later scan.
     */
    public final synchronized void addActivity(Activity activity) {
        boolean exist = false;
        Iterator<WeakReference<Activity>> iterator = activities.iterator();
        while (iterator.hasNext()) {
            Activity tmp = iterator.next().get();
            if (tmp != null && tmp == activity) {
                exist = true;
                break;
            } else if (tmp == null) {
                iterator.remove();
            }
        }
        if (!exist) {
            activities.add(new WeakReference<>(activity));
        }
    }

    /**
     * Removes every entry for this activity, and every cleared reference, in a single pass.
     */
    public final synchronized void removeActivity(Activity activity) {
        Iterator<WeakReference<Activity>> iterator = activities.iterator();
        while (iterator.hasNext()) {
            Activity tmp = iterator.next().get();
            if (tmp == null || tmp == activity) {
                iterator.remove();
            }
        }
    }

    /**
     * Finishes each live activity and empties the list. The null check covers processes where the
     * list was never created.
     */
    public final synchronized void finishAllActivities() {
        if (activities != null) {
            Iterator<WeakReference<Activity>> iterator = activities.iterator();
            Activity item;
            while (iterator.hasNext()) {
                item = iterator.next().get();
                if (item != null) {
                    item.finish();
                }
                iterator.remove();
            }
        }
    }

    /**
     * True while at least one activity is between onStart and onStop.
     */
    public final boolean isForeground() {
        return startedActivityCount > 0;
    }

    public final void cancelNotifications() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // getNotificationIds returns null when no ids are stored, so nothing is cancelled.
        int[] ids = SettingsStore.getInstance().getNotificationIds();
        if (ids != null) {
            for (int id : ids) {
                manager.cancel(id);
            }
        }
    }
    private ActivityLifecycleCallbacks lifecycleCallbacks;
    /**
     * Written on every resume. It is not read anywhere in this class.
     */
    private long lastResumeTime;
    private final class ActivityTracker implements ActivityLifecycleCallbacks {
        @Override
        public final void onActivityCreated(Activity activity, Bundle bundle) {
            addActivity(activity);
        }

        @Override
        public final void onActivityStarted(Activity activity) {
            // Foreground is reported only when the count goes from 0 to 1 and the start is not the
            // recreation that follows a configuration change. The preceding onActivityStopped sets
            // that flag.
            if (startedActivityCount == 0) {
                if (!changingConfiguration) {
                    if (stateListener != null) {
                        stateListener.onEnterForeground();
                    }
                }
            }
            startedActivityCount++;
            AppLog.verbose("test_state_change", "[onActivityStarted] activities = " + startedActivityCount);
            // The flag is cleared after every start so that a later real trip to the background
            // and back is reported.
            changingConfiguration = false;

            // Notifications are cancelled on every change from 0 to 1, including the restart after
            // a rotation.
            if (startedActivityCount == 1) {
                cancelNotifications();
            }
        }

        @Override
        public final void onActivityResumed(Activity activity) {
            lastActivityName = activity.getClass().getName();
            AppLog.debug(TAG, "lastActivityName = " + lastActivityName);
            AppLog.debug(TAG, "onActivityResumed = " + activity.getClass().getName());
            lastResumeTime = System.currentTimeMillis();
        }

        @Override
        public final void onActivityPaused(Activity activity) {}

        @Override
        public final void onActivityStopped(Activity activity) {
            startedActivityCount--;
            // During a rotation the old activity stops and the recreated one starts. Recording
            // isChangingConfigurations here means the count briefly reaching 0 does not fire the
            // background callback or lock.
            changingConfiguration = activity.isChangingConfigurations();
            if (startedActivityCount == 0 && !changingConfiguration) { //App进入后台
                // When the app really goes to the background, the lock manager is activated before
                // the listener is told.
                lockManager.setActive(true);
                if (stateListener != null) {
                    stateListener.onEnterBackground();
                }
            }
            AppLog.verbose("test_state_change", "[onActivityStopped] activities = " + startedActivityCount);
            AppLog.debug(TAG, "onActivityStopped = " + activity.getClass().getName());
        }

        @Override
        public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

        @Override
        public final void onActivityDestroyed(Activity activity) {
            removeActivity(activity);
        }
    }
}
