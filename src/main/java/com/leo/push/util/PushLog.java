/*
 * Gates the push client's logging by one static level; lower levels let more through.
 */
package com.leo.push.util;

import android.util.Log;

/**
 * Log helper of the push client; the level comes from PushManager.setDebugLevel.
 */
public final class PushLog {

    /**
     * Starts at ERROR, so debug messages are dropped until the level is lowered to DEBUG or below.
     */
    private static int sLevel = Log.ERROR;

    public static void setLevel(int level) {
        sLevel = level;
    }

    public static void debug(String tag, String msg) {
        if (sLevel <= Log.DEBUG) Log.d(tag, msg);
    }

    public static void error(String tag, String msg) {
        if (sLevel <= Log.ERROR) Log.e(tag, msg);
    }

    public static void errorWithCause(String tag, String msg, Throwable cause) {
        if (sLevel <= Log.ERROR) Log.e(tag, msg, cause);
    }

    /**
     * Behaves like errorWithCause, with the throwable as the first argument.
     */
    public static void exception(Throwable e, String tag, String msg) {
        if (sLevel <= Log.ERROR) Log.e(tag, msg, e);
    }
}
