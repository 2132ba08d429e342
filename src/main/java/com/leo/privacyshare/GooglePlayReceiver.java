/*
 * Handles the Play Store install-referrer broadcast. It extracts a code from the referrer, looks
 * it up through BaseManager with a ReferrerSubscriber that opens the detail screen, and logs an
 * analytics event.
 */
package com.leo.privacyshare;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.leo.privacyshare.base.BaseManager;
import com.leo.privacyshare.sdk.SdkWrapper;
import com.leo.privacyshare.utils.AppLog;

public class GooglePlayReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        if (!"com.android.vending.INSTALL_REFERRER".equals(action)) {
            return;
        }
        String referrer = intent.getStringExtra("referrer");
        AppLog.debug("GooglePlayReceiver", "referrer = " + referrer);
        if (referrer == null) {
            return;
        }
        String[] params = referrer.split("&");
        AppLog.debug("GooglePlayReceiver", "length = " + params.length);
        // A referrer with fewer than two "&"-separated pairs is ignored.
        if (params != null && params.length < 2) {
            return;
        }
        try {
            // Only the second pair is read, whatever its key. For example, "a=1&code=XYZ;x" gives
            // "code=XYZ;x", then "XYZ;x", and the ";" cut below leaves "XYZ". A pair without "="
            // throws, and the catch below handles it.
            String param = params[1].split("=")[1];
            if (param.contains(";")) {
                param = param.substring(0, param.indexOf(";"));
            }
            AppLog.debug("GooglePlayReceiver", "code = " + param);

            BaseManager.getInstance().getBaseDetailByCode2(param, new ReferrerSubscriber(GooglePlayReceiver.this, context));

            SdkWrapper.onEvent("web_pz_xbase_refer");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
