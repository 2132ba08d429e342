/*
 * Handles the server's reply to the request-token post started by SnsAuthApi.requestOAuth1Token. A
 * parsed reply passes the request token to OAuth1Callback.onToken. A transport error or a
 * malformed reply goes to onError. An unauthorized reply refreshes the service token and resends
 * through RetryOAuth1Callback while retryCount is above zero.
 */
package com.velvilix.mega.internal.account;

import android.util.Log;

import com.velvilix.mega.LeoMegaConfig;
import com.velvilix.mega.MegaException;
import com.velvilix.mega.internal.TokenManager;
import com.velvilix.mega.internal.utils.HttpClient2;
import com.velvilix.mega.internal.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

final class OAuth1ResponseCallback
        implements HttpClient2.ResponseCallback
{
    final SnsAuthApi.OAuth1Callback callback;
    final int retryCount;
    final SnsAuthApi.LoginRequest request;

    OAuth1ResponseCallback(SnsAuthApi.OAuth1Callback callback, int retryCount, SnsAuthApi.LoginRequest request)
    {
        this.callback = callback;
        this.retryCount = retryCount;
        this.request = request;
    }

    public final void onError(MegaException error)
    {
        if (this.callback != null) {
            this.callback.onError(error.getMessage());
        }
    }

    public final void onSuccess(String response)
    {
        try
        {
            JSONObject jsonObj = new JSONObject(response);
            // getString throws when any of the three keys is missing, so the reply must carry all
            // of them even though only the request token is passed on.
            String snsName = jsonObj.getString("sns_name");
            String requestToken = jsonObj.getString("sns_request_token");
            String tokenSecret = jsonObj.getString("sns_token_secret");
            if (this.callback != null) {
                this.callback.onToken(requestToken);
            }
        }
        catch (JSONException e)
        {
            if (this.callback != null) {
                this.callback.onError("OAuth1RequestToken failed: " + e.getMessage());
            }
        }
    }

    public final void onUnauthorized()
    {
        Logger.log(Log.INFO, "logout", "service token is incorrect, get it again.", null);
        // OAuth1TokenCallback starts at 1, so one refresh and resend happens before "service token
        // invalid" is reported.
        if (this.retryCount > 0)
        {
            TokenManager.getInstance(LeoMegaConfig.getContext()).refreshToken(new RetryOAuth1Callback(this));
        }
        else if (this.callback != null)
        {
            this.callback.onError("service token invalid");
        }
    }
}
