/*
 * Completes a request-token retry. After OAuth1ResponseCallback has asked TokenManager for a fresh
 * service token, this rebuilds the same body with the new token and posts it again. The reply goes
 * to a new OAuth1ResponseCallback whose retry count is one lower, so retries end at zero. An empty
 * token ends the attempt with an error.
 */
package com.velvilix.mega.internal.account;

import android.text.TextUtils;

import com.velvilix.mega.internal.TokenManager;
import com.velvilix.mega.internal.utils.HttpClient2;

final class RetryOAuth1Callback
        implements TokenManager.TokenListener
{
    final OAuth1ResponseCallback responseCallback;

    RetryOAuth1Callback(OAuth1ResponseCallback responseCallback)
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

            HttpClient2.post(this.responseCallback.request.requestUrl, "application/json", null, json, new OAuth1ResponseCallback(this.responseCallback.callback, this.responseCallback.retryCount - 1, this.responseCallback.request));
        }
    }
}
