/*
 * Completes a login retry. After LoginResponseCallback has asked TokenManager for a fresh service
 * token, this rebuilds the same request body with the new token and posts it again. The reply goes
 * to a new LoginResponseCallback whose retry count is one lower, so retries end at zero. An empty
 * token ends the login with an error.
 */
package com.velvilix.mega.internal.account;

import android.text.TextUtils;

import com.velvilix.mega.internal.TokenManager;
import com.velvilix.mega.internal.utils.HttpClient2;

final class RetryLoginCallback
        implements TokenManager.TokenListener
{
    final LoginResponseCallback responseCallback;

    RetryLoginCallback(LoginResponseCallback responseCallback)
    {
        this.responseCallback = responseCallback;
    }

    public final void onTokenReceived(String serviceToken)
    {
        if (TextUtils.isEmpty(serviceToken))
        {
            if (this.responseCallback.callback != null) {
                this.responseCallback.callback.onError("service token is null");
            }
        }
        else
        {
            String json = SnsAuthApi.buildRequestBody(this.responseCallback.request, serviceToken);

            HttpClient2.post(this.responseCallback.request.requestUrl, "application/json", null, json, new LoginResponseCallback(this.responseCallback.callback, this.responseCallback.request, this.responseCallback.retryCount - 1));
        }
    }
}
