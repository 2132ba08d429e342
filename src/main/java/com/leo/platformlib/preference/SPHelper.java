/*
 * Holds the ad platform's private preferences file "leo_ad_platform" and writes string values to
 * it. init must run before putString.
 */
package com.leo.platformlib.preference;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The ad platform's preferences file.
 */
public final class SPHelper {

    private static SharedPreferences sPrefs;

    public static void init(Context context) {
        sPrefs = context.getSharedPreferences("leo_ad_platform", Context.MODE_PRIVATE);
    }

    public static void putString(String key, String value) {
        // apply commits to memory at once and writes to disk in the background.
        sPrefs.edit().putString(key, value).apply();
    }
}
