/*
 * Lazily creates one shared wrapper around the private "leo_analytics" preferences, using the
 * context of the first tracker passed in; later calls ignore their argument. EventGenerator keeps
 * the install id here.
 */
package com.leo.analytics.internal.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.leo.analytics.LeoTracker;

/**
 * The analytics SDK's own preferences file.
 */
public final class PreferenceHelper {

    private static PreferenceHelper sInstance;
    private final SharedPreferences mPrefs;

    private PreferenceHelper(Context context) {
        mPrefs = context.getSharedPreferences("leo_analytics", Context.MODE_PRIVATE);
    }

    public static synchronized PreferenceHelper getInstance(LeoTracker tracker) {
        if (sInstance == null) {
            sInstance = new PreferenceHelper(tracker.getContext());
        }
        return sInstance;
    }

    public SharedPreferences getPreferences() {
        return mPrefs;
    }
}
