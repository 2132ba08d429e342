/*
 * Formats counts as short labels with one decimal in US style, and reads the display width in
 * pixels from the application's resources.
 */
package com.leo.privacyshare.utils;

import com.leo.privacyshare.App;

import java.util.Locale;

/**
 * Counts as short text and the screen width.
 */
public final class NumberFormatUtils {

    private NumberFormatUtils() {
    }

    /** "999", "1.2k", "3.4m". */
    public static String formatCount(long count) {
        if (count < 1000) {
            return String.valueOf(count);
        } else if (count < 999950) {
            return String.format(Locale.US, "%.1fk", count / 1000.0);
        }
        return String.format(Locale.US, "%.1fm", count / 1000000.0);
    }

    public static int getScreenWidth() {
        return App.getInstance().getResources().getDisplayMetrics().widthPixels;
    }
}
