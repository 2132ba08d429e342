/*
 * Starts every login post made through SnsAuthApi.sendLoginRequest: once TokenManager supplies a
 * service token, it builds the request body and posts it to the request's URL, and
 * LoginResponseCallback handles the reply with one retry allowed. A null or empty token stops the
 * login with an error.
 */
package com.velvilix.mega.internal.account;

import android.text.TextUtils;

import com.velvilix.mega.internal.TokenManager;
import com.velvilix.mega.internal.utils.HttpClient2;

final class ServiceTokenLoginCallback
        implements TokenManager.TokenListener
{
    final SnsAuthApi.LoginCallback callback;
    final SnsAuthApi.LoginRequest request;

    ServiceTokenLoginCallback(SnsAuthApi.LoginRequest request, SnsAuthApi.LoginCallback callback)
    {
        this.request = request;
        this.callback = callback;
    }

    public final void onTokenReceived(String serviceToken)
    {
        if (TextUtils.isEmpty(serviceToken))
        {
            if (this.callback != null) {
                this.callback.onError("service token is null");
            }
        }
        else
        {
            String json = SnsAuthApi.buildRequestBody(this.request, serviceToken);

            HttpClient2.post(this.request.requestUrl, "application/json", null, json, new LoginResponseCallback(this.callback, this.request, 1));
        }
    }
}
