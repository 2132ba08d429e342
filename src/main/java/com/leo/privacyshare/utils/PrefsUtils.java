/*
 * Wraps one private SharedPreferences file named "app_prefs", fetched from the application
 * instance on every call. Reads fall back to 0, false or an empty set, and writes go through
 * apply, so they are committed in the background. The put overloads pick the typed setter by
 * argument type.
 */
package com.leo.privacyshare.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.leo.privacyshare.App;

import java.util.HashSet;
import java.util.Set;

/**
 * Small key-value store kept apart from the settings: counters, timestamps and switches.
 */
public final class PrefsUtils {

    private static final String NAME = "app_prefs";

    private PrefsUtils() {
    }

    private static SharedPreferences prefs() {
        return App.getInstance().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static int getInt(String key) {
        return prefs().getInt(key, 0);
    }

    public static long getLong(String key) {
        return getLong(key, 0L);
    }

    public static long getLong(String key, long defValue) {
        return prefs().getLong(key, defValue);
    }

    public static boolean getBoolean(String key) {
        return prefs().getBoolean(key, false);
    }

    /** A copy the caller may change and put back. */
    public static Set<String> getStringSet(String key) {
        // The copy matters because the set SharedPreferences returns must not be changed; callers
        // can edit the copy and pass it to putStringSet.
        return new HashSet<>(prefs().getStringSet(key, new HashSet<String>()));
    }

    public static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public static void putStringSet(String key, Set<String> value) {
        // The stored set is a copy, so later changes to the caller's set do not reach the
        // preference.
        prefs().edit().putStringSet(key, new HashSet<>(value)).apply();
    }

    public static void put(String key, int value) {
        putInt(key, value);
    }

    public static void put(String key, long value) {
        putLong(key, value);
    }

    public static void put(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static void put(String key, Set<String> value) {
        putStringSet(key, value);
    }
}
