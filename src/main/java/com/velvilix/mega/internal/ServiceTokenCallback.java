/*
 * Token listener held by Configuration2. Once a service token arrives, it posts the app id and
 * token as JSON to the config URL.
 */
package com.velvilix.mega.internal;

import android.text.TextUtils;
import android.util.Log;

import com.velvilix.mega.LeoMegaConfig;
import com.velvilix.mega.internal.utils.HttpClient2;
import com.velvilix.mega.internal.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

final class ServiceTokenCallback implements TokenManager.TokenListener {
    final Configuration2 configuration;

    ServiceTokenCallback(Configuration2 configuration) {
        this.configuration = configuration;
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
            // Retry count 1 allows one token refresh and repeat if the server answers 401.
            HttpClient2.post(RequestType.CONFIG_URL, "application/json", null, params.toString(), new ConfigRequestCallback(configuration, 1));
        } else {
            // TokenManager passes an empty string when the token fetch failed, and no config
            // request is made then.
            Logger.log(Log.DEBUG, "LeoMegaConfiguration", "loadConfigWrapper: serviceToken is null", null);
        }
    }
}
