package com.leo.platformlib.business;

import android.content.Context;

/**
 * Told when the network goes up or down.
 */
public interface ChannelConfig {

    void onNetworkChanged(Context context, boolean isConnected);
}
