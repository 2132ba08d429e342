/*
 * Posts each storage mount, removal or media scanner intent onto the RxBus inside a
 * BroadcastIntentHolder, so subscribers decide how to react.
 */
package com.leo.privacyshare.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.leo.rx.RxBus;
import com.leo.rx.model.BroadcastIntentHolder;

/**
 * @summary 接收存储设备状态变化广播
 */
public class StorageBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        RxBus.getInstance().post(new BroadcastIntentHolder(intent));
    }

}
