/*
 * Posts each package added, removed or changed intent onto the RxBus inside a ServiceIntentHolder,
 * so subscribers rather than this receiver decide how to react.
 */
package com.leo.privacyshare.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.leo.rx.RxBus;
import com.leo.rx.model.ServiceIntentHolder;

/**
 * @summary 接收程序安装、卸载结果广播
 */
public class PackageBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        RxBus.getInstance().post(new ServiceIntentHolder(intent));
    }
}
