/*
 * Builds a JSON description of the device (install id, app and market ids, app version, model, SDK
 * level, language, country) and returns it Base64-encoded on one line. One instance is created
 * lazily and kept, and later getInstance calls ignore their arguments. The install id is created
 * on first use and stored in the tracker's preferences, so it stays the same across runs.
 */
package com.leo.analytics.internal.module;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;

import com.leo.analytics.LeoTracker;
import com.leo.analytics.internal.util.CommonUtil;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes this install and device for the analytics requests (the "device" header).
 */
public final class EventGenerator {

    private static EventGenerator sInstance;
    private final LeoTracker mTracker;
    private final Context mContext;
    private final String mMarketId;
    private final String mAppId;

    private EventGenerator(LeoTracker tracker, Context context, String marketId, String appId) {
        mTracker = tracker;
        // Keeps the application context, so the long-lived singleton does not hold on to a
        // shorter-lived context.
        mContext = context.getApplicationContext();
        mMarketId = marketId;
        mAppId = appId;
    }

    public static synchronized EventGenerator getInstance(LeoTracker tracker, Context context, String marketId, String appId) {
        if (sInstance == null) {
            sInstance = new EventGenerator(tracker, context, marketId, appId);
        }
        return sInstance;
    }

    /**
     * A random id kept in the SDK preferences identifies the install.
     */
    private String getInstallId() {
        SharedPreferences prefs = mTracker.getPrefHelper().getPreferences();
        String id = prefs.getString("install_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // apply writes asynchronously, but the in-memory preferences already return the new id
            // to the next call.
            prefs.edit().putString("install_id", id).apply();
        }
        return id;
    }

    public String getEncodedDeviceInfoStr() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", getInstallId());
            json.put("app", mAppId);
            json.put("market", mMarketId);
            json.put("vc", mTracker.getAppVersionCode());
            json.put("vn", mTracker.getAppVersionName());
            json.put("model", Build.MODEL);
            json.put("os", Build.VERSION.SDK_INT);
            json.put("lang", CommonUtil.getLanguage());
            json.put("country", CommonUtil.getCountryID(mContext));
        } catch (JSONException e) {
            // If any put fails, an empty string is returned instead of a partial description.
            return "";
        }
        // NO_WRAP leaves out line breaks, so the value can be sent as one header line.
        return Base64.encodeToString(json.toString().getBytes(), Base64.NO_WRAP);
    }
}
