/*
 * Handles the server's reply to a login post. A parsed body becomes an AccountProxy for the login
 * callback. A transport error or a malformed body becomes an error message. An unauthorized reply
 * refreshes the service token and resends the same request while retries remain.
 */
package com.velvilix.mega.internal.account;

import com.velvilix.mega.AccountInfo;
import com.velvilix.mega.AccountProxy;
import com.velvilix.mega.LeoMegaConfig;
import com.velvilix.mega.MegaException;
import com.velvilix.mega.internal.TokenManager;
import com.velvilix.mega.internal.utils.HttpClient2;

import org.json.JSONException;
import org.json.JSONObject;

final class LoginResponseCallback
        implements HttpClient2.ResponseCallback
{
    final SnsAuthApi.LoginCallback callback;
    final SnsAuthApi.LoginRequest request;
    /**
     * The number of token refreshes still allowed; each RetryLoginCallback rebuilds this class
     * with one fewer.
     */
    final int retryCount;

    LoginResponseCallback(SnsAuthApi.LoginCallback callback, SnsAuthApi.LoginRequest request, int retryCount)
    {
        this.callback = callback;
        this.request = request;
        this.retryCount = retryCount;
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
            // getJSONObject throws when product_account_info or sns is missing, so that case
            // reaches the catch as an error; the opt reads below fall back to an empty string or 0
            // instead.
            JSONObject productInfo = jsonObj.getJSONObject("product_account_info");
            JSONObject snsInfo = jsonObj.getJSONObject("sns");

            String sessionId = jsonObj.optString("session_id");
            long sessionExpires = jsonObj.optLong("session_expires_in");
            long sidSeq = jsonObj.optLong("sid_seq");

            String productAccountId = productInfo.optString("id");
            String nickName = productInfo.optString("name");
            String avatarUrl = productInfo.optString("avatar_url");

            String snsName = snsInfo.optString("name");
            String snsAccessToken = snsInfo.optString("access_token");
            String snsTokenSecret = snsInfo.optString("token_secret");
            if (this.callback != null)
            {
                AccountInfo accountInfo = new AccountInfo(productAccountId, nickName, avatarUrl);
                // The SNS type comes from the original request, not from the reply.
                AccountProxy proxy = new AccountProxy(this.request.snsType, accountInfo, sessionId, sessionExpires, sidSeq, snsAccessToken, snsTokenSecret);
                this.callback.onSuccess(proxy);
            }
        }
        catch (JSONException e)
        {
            if (this.callback != null) {
                this.callback.onError("loginWithServer failed: " + e.getMessage());
            }
        }
    }

    public final void onUnauthorized()
    {
        // Starting from the 1 set by ServiceTokenLoginCallback, a first unauthorized reply
        // refreshes the token and resends with 0, and a second one reports "service token
        // invalid".
        if (this.retryCount > 0)
        {
            TokenManager.getInstance(LeoMegaConfig.getContext()).refreshToken(new RetryLoginCallback(this));
        }
        else if (this.callback != null)
        {
            this.callback.onError("service token invalid");
        }
    }
}
