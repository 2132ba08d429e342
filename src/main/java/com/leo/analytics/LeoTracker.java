/*
 * Keeps one process-wide tracker that holds the promotion channel ID, the app ID and the
 * application context, and builds the preference helper and event generator as soon as it is
 * created. Update features are attached later through initUpdateManager. Until that has run,
 * checkForceUpdate and isUpdateAvailable return false, the two check methods only log an error,
 * and getUpdateManager throws. Version name and code are read fresh from the package manager on
 * every call.
 */
package com.leo.analytics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.leo.analytics.internal.module.EventGenerator;
import com.leo.analytics.internal.util.Debug;
import com.leo.analytics.internal.util.PreferenceHelper;
import com.leo.analytics.update.IUIHelper;
import com.leo.analytics.update.UpdateManager;

/**
 * <p>
 * 类说明：SDK 入口类，封装了统计和更新的入口函数
 */
public class LeoTracker {

    private final static String TAG = "LeoTracker";
    /**
     * Set by the first getInstance call and returned from then on, so the context and IDs passed
     * to later calls are ignored.
     */
    private static LeoTracker sTracker = null;
    /**
     * 推广渠道ID
     */
    private String mMarketId = "";
    /**
     * 推广APPID
     */
    private String mAppId = "";
    private Context mContext = null;
    private PreferenceHelper mPrefHelper;
    private EventGenerator mGenerator;
    private UpdateManager mUpdateManager;

    private LeoTracker(Context context, String marketId, String appId) {
        // The singleton keeps the application context rather than the caller's context, so a
        // static reference does not hold on to a short-lived component such as an Activity.
        mContext = context.getApplicationContext();
        mMarketId = marketId;
        mAppId = appId;

        Debug.d("INIT_TIME", "[PreferenceHelper]" + System.currentTimeMillis());
        // Both helpers receive this tracker while the constructor is still running; the context
        // and IDs are already assigned at that point, and mPrefHelper is assigned before the
        // generator is created.
        mPrefHelper = PreferenceHelper.getInstance(this);
        Debug.d("INIT_TIME", "[EventGenerator]" + System.currentTimeMillis());
        mGenerator = EventGenerator.getInstance(this, context, marketId, appId);
        Debug.d("INIT_TIME", "[Tracker Done]" + System.currentTimeMillis());
        Debug.d(TAG, "Initiate LeoTracker done, ready to roll: market=" + marketId + "; app=" + appId);

    }

    /**
     * 初始化SDK Update模块，绑定UI并启动 UpdateManager
     */
    public void initUpdateManager(IUIHelper uiHelper, boolean feedback, boolean flag) {
        // Any failure while getting, binding or starting the manager is logged and swallowed. If
        // getInstance itself throws, mUpdateManager stays null and the guarded methods below
        // behave as if this was never called.
        try {
            long temp = System.currentTimeMillis();
            mUpdateManager = UpdateManager.getInstance(this);
            mUpdateManager.bindUI(uiHelper);
            mUpdateManager.start();
            Debug.d("INIT_TIME", "UpdateManager time cost = "
                    + (System.currentTimeMillis() - temp));
        } catch (Exception e) {
            Debug.e(TAG, "exception in initUpdateEngine()");
            e.printStackTrace();
        }
    }

    public String getEncodedDeviceInfo() {
        return mGenerator.getEncodedDeviceInfoStr();
    }

    /**
     * 检查服务器是否需要强更
     */
    boolean checkForceUpdate() {
        // Answers false when initUpdateManager has not run, so a caller cannot tell "no forced
        // update" apart from "not initialised".
        return mUpdateManager != null ? mUpdateManager.checkForceUpdate()
                : false;
    }

    boolean isUpdateAvailable() {
        return mUpdateManager != null ? mUpdateManager.isUpdateAvailable()
                : false;
    }

    public String getAppVersionName() {
        String versionName = "";
        try {
            PackageManager manager = mContext.getPackageManager();
            // If the package is not found, the catch below leaves versionName as an empty string.
            PackageInfo info = manager.getPackageInfo(mContext.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Debug.e(TAG, "no app version found in AndroidManifest.xml, please check!");
        }
        return versionName;
    }

    public int getAppVersionCode() {
        int versionCode = 0;
        try {
            PackageManager manager = mContext.getPackageManager();
            PackageInfo info = manager.getPackageInfo(mContext.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            // If the package is not found, the catch below leaves versionCode at 0.
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Debug.e(TAG, "no app version code found in AndroidManifest.xml, please check!");
        }

        return versionCode;
    }

    public String getAppId() {
        return mAppId;
    }

    public String getMarketId() {
        return mMarketId;
    }

    /**
     * 由用户触发的更新检查
     */
    void checkUpdateFromUser() {
        try {
            // This exception is thrown only to reach the catch below, where it is logged and
            // dropped, so the caller gets no signal that nothing was checked.
            if (mUpdateManager == null) {
                throw new RuntimeException("mUpdateManager is null, did you call initUpdateManager()?");
            }
            mUpdateManager.checkUpdateFromUser();
        } catch (Exception e) {
            Debug.e(TAG, "exception in checkUpdate()");
        }
    }

    /**
     * 在后台静默检查升级
     */
    void checkUpdateSilence() {
        try {
            if (mUpdateManager == null) {
                throw new RuntimeException("mUpdateManager is null, did you call initUpdateManager()?");
            }

            mUpdateManager.checkUpdateSilence();
        } catch (Exception e) {
            Debug.e(TAG, "exception in checkUpdateSilence()");
        }
    }

    /**
     * 返回 Update Manager
     */
    UpdateManager getUpdateManager() {
        // Unlike the check methods, this lets the exception reach the caller.
        if (mUpdateManager == null) {
            throw new RuntimeException("mUpdateManager is null, did you call initUpdateManager()?");
        }

        return mUpdateManager;
    }

    public PreferenceHelper getPrefHelper() {
        return mPrefHelper;
    }

    public Context getContext() {
        return mContext;
    }

    public static LeoTracker getInstance(Context context, String marketId, String appId) {
        // Only the first call's context, marketId and appId are used.
        if (sTracker == null) {
            sTracker = new LeoTracker(context, marketId, appId);
        }
        return sTracker;
    }

}
