/*
 * Divides by 1024 until the value is below 1024 or the unit reaches TB.
 */
package com.leo.privacyshare.utils;

import java.util.Locale;

/**
 * Byte counts as short text: "512B", "1.5KB", "2.3MB", "1.1GB".
 */
public final class FileSizeFormatter {

    private FileSizeFormatter() {
    }

    public static String format(long bytes) {
        if (bytes < 1024) {
            return bytes + "B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes;
        // Starts at -1 so that the first division selects "KB"; 1536 bytes becomes 1.5 with unit
        // 0, "1.5KB".
        int unit = -1;
        // Stops at TB, so larger sizes stay in TB with values of 1024 or more.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f%s", value, units[unit]);
    }
}
