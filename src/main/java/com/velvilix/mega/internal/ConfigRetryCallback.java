/*
 * Token listener that repeats the configuration request after a 401, once TokenManager delivers a
 * refreshed token.
 */
package com.velvilix.mega.internal;

import android.text.TextUtils;
import android.util.Log;

import com.velvilix.mega.LeoMegaConfig;
import com.velvilix.mega.internal.utils.HttpClient2;
import com.velvilix.mega.internal.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

final class ConfigRetryCallback implements TokenManager.TokenListener {
    final ConfigRequestCallback callback;

    ConfigRetryCallback(ConfigRequestCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onTokenReceived(final String serviceToken) {
        if (!TextUtils.isEmpty(serviceToken)) {
            final JSONObject params = new JSONObject();
            try {
                params.put("app_id", LeoMegaConfig.getAppId());
                params.put("service_token", serviceToken);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Passes retryCount minus one, so a request that started at 1 gets a fresh callback
            // with 0 and cannot trigger another refresh.
            HttpClient2.post(RequestType.CONFIG_URL, "application/json", null, params.toString(), new ConfigRequestCallback(callback.configuration, callback.retryCount - 1));
        } else {
            // An empty token means the token fetch failed; the config request is dropped and
            // nothing here retries it.
            Logger.log(Log.DEBUG, "LeoMegaConfiguration", "loadConfigWrapper: serviceToken is null", null);
        }
    }

}
