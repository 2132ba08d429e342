/*
 * Singleton on the application context that forwards connectivity changes to
 * LeoAdPlatform.networkListener and stores a timestamped device description in preferences.
 */
package com.leo.platformlib.business.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.leo.platformlib.LeoAdPlatform;
import com.leo.platformlib.preference.SPHelper;
import com.leo.platformlib.tools.BidRequestBuilder;

/**
 * Watches connectivity for the platform's network listener, and collects this device's
 * description (stored with its time under the collect id).
 */
public final class BusinessManager {

    private static BusinessManager sInstance;
    private final Context mContext;

    private BusinessManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized BusinessManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BusinessManager(context);
        }
        return sInstance;
    }

    public void init() {
        // Each init call registers another receiver, so calling it twice reports every change
        // twice. networkListener must be set before the first broadcast arrives.
        mContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = cm.getActiveNetworkInfo();
                // No active network counts as disconnected.
                LeoAdPlatform.networkListener.onNetworkChanged(context, info != null && info.isConnected());
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void collect() {
        // The stored value is the current time in milliseconds, a semicolon, then the device
        // description, for example 1234;<device>.
        SPHelper.putString("collect." + NetworkInfo2.getCollectId(),
                System.currentTimeMillis() + ";" + BidRequestBuilder.createDevice(mContext));
    }
}
