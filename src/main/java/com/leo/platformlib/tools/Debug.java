package com.leo.platformlib.tools;

import android.util.Log;

import com.leo.platformlib.LeoAdPlatform;

/**
 * Log helper of the ad platform: debug and verbose lines only in debug mode.
 */
public final class Debug {

    public static void d(String tag, String msg) {
        if (LeoAdPlatform.isDebug()) Log.d(tag, msg);
    }

    public static void v(String tag, String msg) {
        if (LeoAdPlatform.isDebug()) Log.v(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
