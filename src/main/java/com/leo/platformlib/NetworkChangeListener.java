/*
 * Connectivity callback: when the network returns and a collect id is set, it asks BusinessManager
 * to collect; a disconnect or an empty collect id does nothing.
 */
package com.leo.platformlib;

import android.content.Context;
import android.text.TextUtils;

import com.leo.platformlib.business.ChannelConfig;
import com.leo.platformlib.business.core.BusinessManager;
import com.leo.platformlib.business.core.NetworkInfo2;
import com.leo.platformlib.tools.Debug;

final class NetworkChangeListener implements ChannelConfig {

    @Override
    public final void onNetworkChanged(Context context, boolean isConnected) {
        if (isConnected) {

            if (!TextUtils.isEmpty(NetworkInfo2.getCollectId())) {
                BusinessManager.getInstance(context).collect();
                Debug.d("AD_LOG_PL", "网络状况变化了 有网络准备采集");
            }
        }
    }
}
