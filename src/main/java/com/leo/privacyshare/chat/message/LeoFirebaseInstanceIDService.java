/*
 * When Firebase issues a new instance token, reads it and sends it to the server through
 * MessageApi.registerToken2. A failure is only logged, with no retry here.
 */
package com.leo.privacyshare.chat.message;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.leo.network.OkJson;
import com.leo.network.XbaseSubscriber;
import com.leo.privacyshare.utils.AppLog;

public class LeoFirebaseInstanceIDService extends FirebaseInstanceIdService {
    static final String TAG = LeoFirebaseInstanceIDService.class.getSimpleName();

    @Override
    public final void onTokenRefresh() {
        super.onTokenRefresh();
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        // Only onError is overridden; success falls to XbaseSubscriber's own handling.
        MessageApi.Instance.registerToken2(refreshedToken, new XbaseSubscriber<OkJson<String>>() {
            @Override
            public void onError(Throwable e) {
                super.onError(e);
                AppLog.debug(TAG, "message:", e.getMessage());
            }
        });
    }
}
