/*
 * HTTP response handler for the token request. It writes a valid token into TokenManager, persists
 * it, and releases waiting listeners. Network errors retry the fetch while retryCount is above 0;
 * fetchToken starts at 1, so one error is retried and a second delivers an empty token.
 */
package com.velvilix.mega.internal;

import android.text.TextUtils;
import android.util.Log;

import com.velvilix.mega.MegaException;
import com.velvilix.mega.internal.utils.HttpClient2;
import com.velvilix.mega.internal.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

final class TokenRequestCallback implements HttpClient2.ResponseCallback {
    final TokenManager tokenManager;
    final int retryCount;

    TokenRequestCallback(TokenManager tokenManager, int retryCount) {
        this.tokenManager = tokenManager;
        this.retryCount = retryCount;
    }

    @Override
    public final void onUnauthorized() {

    }

    @Override
    public final void onSuccess(String dataResult) {
        String serviceToken = "";
        long expiresIn = 0;
        try {
            final JSONObject result = new JSONObject(dataResult);
            // A missing key throws before the later assignment. With service_token present but
            // expires_in absent, the token is set while expiresIn stays 0, so the failure branch
            // runs.
            serviceToken = result.getString("service_token");
            expiresIn = result.getLong("expires_in");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (!TextUtils.isEmpty(serviceToken) && expiresIn > 0) {
            tokenManager.serviceToken = serviceToken;
            tokenManager.tokenExpires = expiresIn;
            tokenManager.tokenTimestamp = System.currentTimeMillis();
            // The fields are set just above, so saveToken here mainly writes them to preferences;
            // its checks pass because the token and expiry were verified and the timestamp is
            // current.
            tokenManager.saveToken(tokenManager.serviceToken, tokenManager.tokenExpires, tokenManager.tokenTimestamp);
            // Cleared before notifying, so the next getToken or refreshToken can start a new
            // request.
            tokenManager.tokenRequested = false;
            tokenManager.notifyListeners(tokenManager.serviceToken);
        } else {
            Logger.log(Log.DEBUG, "LeoMegaTokenManager", "get token or expires is null, hasServiceToken = "
                    + !TextUtils.isEmpty(serviceToken) + ", expires = " + expiresIn, null);
            tokenManager.tokenRequested = false;
            // Waiters receive an empty string, which the token listeners treat as failure.
            tokenManager.notifyListeners("");
        }
    }

    @Override
    public final void onError(final MegaException megaException) {
        if (retryCount > 0) {
            tokenManager.fetchToken(retryCount - 1);
        } else {
            Logger.log(Log.DEBUG, "LeoMegaTokenManager", "get service token failed: " + megaException.getMessage(), null);
            tokenManager.tokenRequested = false;
            tokenManager.notifyListeners("");
        }
    }
}
