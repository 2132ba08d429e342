package com.leo.analytics.internal.util;

import android.util.Log;

/**
 * Log helper of the analytics SDK; prints only at or above the level set by LeoAgent.setDebugLevel.
 */
public final class Debug {

    private static int sLevel = Log.ERROR;

    public static void setLevel(int level) {
        sLevel = level;
    }

    public static void v(String tag, String msg) {
        if (sLevel <= Log.VERBOSE) Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        if (sLevel <= Log.DEBUG) Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (sLevel <= Log.INFO) Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (sLevel <= Log.ERROR) Log.e(tag, msg);
    }
}
