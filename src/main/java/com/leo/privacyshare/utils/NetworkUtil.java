/*
 * Checks connectivity through the system ConnectivityManager obtained from the application
 * instance.
 */
package com.leo.privacyshare.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.leo.privacyshare.App;

/**
 * Network connection utilities.
 * 
 *
 */
public final class NetworkUtil {

    /**
     * Return true if current network connection is available. false otherwise
     */
    public static boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) App.getInstance().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        try {
            // A missing service, no active network or any exception from the query all yield
            // false.
            NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
            return ni != null && ni.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

}
