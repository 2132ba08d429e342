/*
 * Static event recorder backed by the "leo_stat" preferences. onEvent and onPause build a flat
 * entry, and record appends it, with app id, market id and time, to a JSON log capped at 500
 * entries, then bumps a per-key counter. onResume and onPause pair up by activity class name to
 * time page visits. The public recorders are synchronized on the class, so the log's
 * read-modify-write does not interleave between them.
 */
package com.leo.stat;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * In-house event statistics: counts each event and label, and keeps a log of the latest events
 * and page visits (with app id, market id and time) in its own preferences.
 */
public final class StatService {

    private static final String TAG = "LeoStat";
    private static final int MAX_LOG = 500;
    private static String sAppId = "";
    private static String sMarketId = "";
    /**
     * Entries are echoed to Logcat only when this level is DEBUG or lower.
     */
    private static int sDebugLevel = Log.ERROR;
    /**
     * Null until initialize is called. onEvent and onResume initialize it lazily, while onPause
     * records nothing without it.
     */
    private static SharedPreferences sPrefs;
    private static String sResumedPage;
    private static long sResumedAt;

    public static void setAppId(String appId) {
        sAppId = appId;
    }

    public static void setMarketId(String marketId) {
        sMarketId = marketId;
    }

    public static void setsDebugLevel(int level) {
        sDebugLevel = level;
    }

    public static synchronized void initialize(Context context) {
        sPrefs = context.getApplicationContext().getSharedPreferences("leo_stat", Context.MODE_PRIVATE);
    }

    public static synchronized void onEvent(Context context, String eventId, String label) {
        if (sPrefs == null) {
            initialize(context);
        }
        // Builds one counter key per event and label. For example, event "share" with label
        // "photo" counts under count.share.photo, and without a label under count.share.
        String countKey = "count." + eventId + (label == null || label.isEmpty() ? "" : "." + label);
        // Passes name/value pairs to record as a flat array. A null label is stored as an empty
        // string.
        record(new String[]{"type", "event", "id", eventId, "label", label == null ? "" : label},
                countKey);
    }

    public static synchronized void onResume(Activity activity) {
        if (sPrefs == null) {
            initialize(activity);
        }
        // Only one page is tracked: a second onResume before onPause replaces it and restarts the
        // clock.
        sResumedPage = activity.getClass().getName();
        sResumedAt = System.currentTimeMillis();
    }

    public static synchronized void onPause(Activity activity) {
        String page = activity.getClass().getName();
        // Ignores a pause of any page other than the last resumed one. A second pause of the same
        // page is also ignored, because sResumedPage is cleared below.
        if (sPrefs == null || !page.equals(sResumedPage)) {
            return;
        }
        // Milliseconds since the matching onResume, stored as a string field.
        long duration = System.currentTimeMillis() - sResumedAt;
        sResumedPage = null;
        record(new String[]{"type", "page", "id", page, "duration", String.valueOf(duration)},
                "count.page." + page);
    }

    private static void record(String[] fields, String countKey) {
        try {
            JSONObject entry = new JSONObject();
            // Even indexes are keys and each following odd index is the value. Both callers pass
            // arrays of length 6.
            for (int i = 0; i < fields.length; i += 2) {
                entry.put(fields[i], fields[i + 1]);
            }
            entry.put("app", sAppId);
            entry.put("market", sMarketId);
            entry.put("time", System.currentTimeMillis());
            // The whole log is re-parsed from preferences on each call. A malformed stored value
            // throws JSONException, and the new entry is dropped.
            JSONArray log = new JSONArray(sPrefs.getString("events", "[]"));
            JSONArray kept = new JSONArray();
            // Keeps the newest MAX_LOG - 1 entries, so that with the new one the log holds at most
            // 500. With 500 stored, copying starts at index 1.
            for (int i = Math.max(0, log.length() - MAX_LOG + 1); i < log.length(); i++) {
                kept.put(log.get(i));
            }
            kept.put(entry);
            // The log and the counter are written in one edit, and apply saves them to disk
            // asynchronously.
            sPrefs.edit().putString("events", kept.toString())
                    .putInt(countKey, sPrefs.getInt(countKey, 0) + 1).apply();
            if (sDebugLevel <= Log.DEBUG) {
                Log.d(TAG, entry.toString());
            }
        } catch (JSONException e) {
            // A failure drops both the entry and its counter bump.
            Log.e(TAG, "record failed", e);
        }
    }
}
