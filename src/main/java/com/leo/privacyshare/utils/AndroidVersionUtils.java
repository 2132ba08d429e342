/*
 * True only when the device's SDK level is below Jelly Bean.
 */
package com.leo.privacyshare.utils;

import android.os.Build;

/**
 * Platform version checks.
 */
public final class AndroidVersionUtils {

    private AndroidVersionUtils() {
    }

    public static boolean isBelowJellyBean() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN;
    }
}
