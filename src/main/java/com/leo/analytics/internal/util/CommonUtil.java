/*
 * Static device helpers for the analytics SDK: network state, default language, country code, and
 * Base64 without line breaks.
 */
package com.leo.analytics.internal.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import java.util.Locale;

public final class CommonUtil {

    public static boolean hasInternet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service or no active network counts as offline.
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * SIM country, else the locale's country, lower case.
     */
    public static String getCountryID(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = tm != null ? tm.getSimCountryIso() : null;
        // An empty or null SIM country falls back to the default locale's country. For example,
        // locale en_US with no SIM country gives "us".
        if (TextUtils.isEmpty(country)) {
            country = Locale.getDefault().getCountry();
        }
        // Lower-casing with Locale.ENGLISH gives the same result whatever the device locale is.
        return country.toLowerCase(Locale.ENGLISH);
    }

    public static byte[] encodeByteArray(byte[] data) {
        return Base64.encode(data, Base64.NO_WRAP);
    }
}
