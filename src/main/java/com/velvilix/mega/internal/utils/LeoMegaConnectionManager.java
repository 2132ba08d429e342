/*
 * Registers one receiver for connectivity-change broadcasts on the application context. On each
 * broadcast it calls onNetworkChanged on every registered listener, in the order they were added.
 */
package com.velvilix.mega.internal.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches connectivity broadcasts and tells every registered listener when the network changes.
 */
public final class LeoMegaConnectionManager extends BroadcastReceiver {
    private static LeoMegaConnectionManager instance;
    /**
     * Copy-on-write lets onReceive iterate while listeners are added from another thread.
     * registerListener ignores a listener that is already present, so no listener is called twice
     * per broadcast.
     */
    private final List<ConnectionListener> listeners = new CopyOnWriteArrayList<>();

    private LeoMegaConnectionManager(Context context) {
        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static synchronized LeoMegaConnectionManager getInstance(Context context) {
        if (instance == null) {
            instance = new LeoMegaConnectionManager(context.getApplicationContext());
        }
        return instance;
    }

    public void registerListener(ConnectionListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        for (ConnectionListener listener : listeners) {
            listener.onNetworkChanged();
        }
    }

    public interface ConnectionListener {
        void onNetworkChanged();
    }
}
