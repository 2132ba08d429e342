package com.velvilix.mega.internal.utils;

import android.util.Log;

import com.velvilix.mega.LeoMegaConfig;

/**
 * <b>Summary:</b><br>
 * Log helper.<br>
 * <b>Details:</b><br >
 * {@link Logger} writes every log with the tag 'LEO_MEGA_SDK', it is used to logcat to filter
 * logs from Leo sdk.<br>
 * This class warp {@link Log} class's log method, you can use like:<br>
 * <p><code>
 * void methodOne(String param) {<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;Logger.log(Log.DEBUG, "LeoMegaLoginActivity", "methodOne exec, param is: " +param);<br>
 * }
 * </p></code>
 * You can filter logs from Leo mega sdk by 'LEO_MEGA_SDK' and 'LeoMegaLoginActivity' using logcat.
 */

public final class Logger {

    /**
     * Print info level log. Warp method Logger.log(int level, String credibilityTAG,
     * String msg, Throwable throwable).
     * @see #log(int, String, String, Throwable)
     * @param credibilityTAG Sub filter name.
     * @param msg Log message.
     */
    public static void info(String credibilityTAG, String msg) {
        log(Log.INFO, credibilityTAG, msg, null);
    }

    /**
     * All log in this SDK method should be warp by this method.
     * @param logLevel Log level define from {@link android.util.Log}
     * @param credibilityTAG We add this parameter to filter log specific for Leo mega sdk's log. The main reason is
     *                       to avoid conflict with the TAG which used by apps.
     * @param msg Log message.
     * @param throwable Exception log.
     */
    public static void log(int logLevel, String credibilityTAG, String msg, Throwable throwable) {
        // ERROR always prints. In debug mode every level from DEBUG up prints, so VERBOSE is
        // dropped. Outside debug mode only ERROR prints.
        boolean allow;
        if (Log.ERROR == logLevel) {
            allow = true;
        } else if (LeoMegaConfig.isDebug()) {
            allow = logLevel >= Log.DEBUG;
        } else {
            allow = false;
        }

        if (allow) {
            // All output shares the tag "LEO_MEGA_SDK", with credibilityTAG put before the
            // message, e.g. "LeoMegaUtility: ...". Levels above ERROR, such as Log.ASSERT, fall to
            // default and print through Log.v.
            switch (logLevel) {
                case Log.VERBOSE: Log.v("LEO_MEGA_SDK", credibilityTAG + ": " + msg, throwable); break;
                case Log.DEBUG: Log.d("LEO_MEGA_SDK", credibilityTAG + ": " + msg, throwable); break;
                case Log.INFO: Log.i("LEO_MEGA_SDK", credibilityTAG + ": " + msg, throwable); break;
                case Log.WARN: Log.w("LEO_MEGA_SDK", credibilityTAG + ": " + msg, throwable); break;
                case Log.ERROR: Log.e("LEO_MEGA_SDK", credibilityTAG + ": " + msg, throwable); break;
                default: Log.v("LEO_MEGA_SDK", credibilityTAG + ": " + msg, throwable); break;
            }
        }

    }

}
