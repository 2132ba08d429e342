/*
 * Receives the service token asked for by SnsAuthApi.requestOAuth1Token and posts the
 * request-token request as JSON, leaving the reply to OAuth1ResponseCallback with one retry
 * allowed; an empty or null token is reported as an error and nothing is posted.
 */
package com.velvilix.mega.internal.account;

import android.text.TextUtils;

import com.velvilix.mega.internal.TokenManager;
import com.velvilix.mega.internal.utils.HttpClient2;

final class OAuth1TokenCallback
        implements TokenManager.TokenListener
{
    final SnsAuthApi.OAuth1Callback callback;
    final SnsAuthApi.LoginRequest request;

    OAuth1TokenCallback(SnsAuthApi.LoginRequest request, SnsAuthApi.OAuth1Callback callback)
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
            HttpClient2.post(this.request.requestUrl, "application/json", null, json, new OAuth1ResponseCallback(this.callback, 1, this.request));
        }
    }
}
