/*
 * Forwards each connectivity-change intent it receives onto the RxBus, wrapped in a
 * LaunchIntentHolder, and leaves all handling to bus subscribers.
 */
package com.leo.privacyshare.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.leo.rx.RxBus;
import com.leo.rx.model.LaunchIntentHolder;

public class NetworkBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        RxBus.getInstance().post(new LaunchIntentHolder(intent));
    }
}
