package com.velvilix.mega.internal.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * <b>Summary:</b><br>
 * Shared preferences helper.<br>
 * <b>Details:</b><br>
 * All values are kept in the shared preferences named 'leo_mega_sdk_preference'.
 */

public final class Preferences {

    /**
     * Store a value in the preferences for Leo user module.
     * @param context {@link Context}
     * @param key Used to store data.
     * @param value Used to store data.
     * @param <T> Data type.
     */
    public static <T> void put(Context context, String key, T value) {
        // Does nothing for an empty key or a null context. Only Integer, String, Boolean, Long and
        // Float are stored; any other type, or null, is dropped silently. commit writes
        // synchronously.
        SharedPreferences prefs;
        if (!TextUtils.isEmpty(key) && context != null) {
            prefs = context.getSharedPreferences("leo_mega_sdk_preference", Context.MODE_MULTI_PROCESS
                    | Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            if (value instanceof Integer) {
                editor.putInt(key, (Integer) value).commit();
            } else if (value instanceof String) {
                editor.putString(key, (String) value).commit();
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value).commit();
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value).commit();
            } else if (value instanceof Float) {
                editor.putFloat(key, (Float) value).commit();
            }
        }
    }

    /**
     * Get value from the preferences for Leo user module.
     * @param context {@link Context}
     * @param key Find data using this key.
     * @param defaultValue Returned when the key is missing; its type selects the stored type.
     * @return Key associated value, may be null.
     */
    public static <T> T get(Context context, String key, T defaultValue) {
        Object stored;
        if (context != null && !TextUtils.isEmpty(key)) {
            // The file name and mode flags match put, so both read and write the same store.
            SharedPreferences sp = context.getSharedPreferences("leo_mega_sdk_preference", Context.MODE_MULTI_PROCESS
                    | Context.MODE_PRIVATE);
            // The type of defaultValue picks the getter, so it must match the type used in put.
            // SharedPreferences throws ClassCastException when a key holds another type. A null or
            // unsupported defaultValue returns null without reading.
            if (defaultValue instanceof Integer) {
                stored = sp.getInt(key, (Integer) defaultValue);
            } else if (defaultValue instanceof Boolean) {
                stored = sp.getBoolean(key, (Boolean) defaultValue);
            } else if (defaultValue instanceof String) {
                stored = sp.getString(key, (String)defaultValue);
            } else if (defaultValue instanceof Float) {
                stored = sp.getFloat(key, ((Float) defaultValue));
            } else if (defaultValue instanceof Long) {
                stored = sp.getLong(key, (Long) defaultValue);
            } else {
                stored = null;
            }
        } else {
            stored = null;
        }
        if (stored != null) {
            return (T)stored;
        } else {
            return null;
        }
    }

}
