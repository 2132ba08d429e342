/*
 * Posts each screen-on or screen-off intent onto the RxBus inside a ReceiverIntentHolder, so
 * subscribers rather than this receiver decide how to react.
 */
package com.leo.privacyshare.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.leo.rx.RxBus;
import com.leo.rx.model.ReceiverIntentHolder;

/**
 * @summary 监听屏幕事件广播
 */

public class ScreenBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
        RxBus.getInstance().post(new ReceiverIntentHolder(intent));
	}
}
