package com.velvilix.mega;

import android.content.Context;

import com.velvilix.mega.internal.Configuration2;

/**
 * Entry point of the login SDK. init keeps the application context, the app key and the mode
 * (0 normal, any other value test mode with debug logging) and starts loading the SNS config.
 */
public final class LeoMegaConfig {
    private static Context context;
    private static String appKey;
    private static int mode;

    private LeoMegaConfig() {
    }

    public static void init(Context ctx, String key, int initMode) {
        context = ctx.getApplicationContext();
        appKey = key;
        mode = initMode;
        Configuration2.getInstance(context).loadConfig();
    }

    public static AccountManager getAccountManager() {
        return AccountManager.getInstance(context);
    }

    public static Context getContext() {
        return context;
    }

    /**
     * The app is known to the server by its package name.
     */
    public static String getAppId() {
        return context.getPackageName();
    }

    public static String getAppKey() {
        return appKey;
    }

    public static boolean isTestMode() {
        return mode != 0;
    }

    public static boolean isDebug() {
        return mode != 0;
    }
}
