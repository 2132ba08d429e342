/*
 * HTTP response handler for the configuration request; it holds the Configuration2 to fill and how
 * many token refreshes it may still trigger. A successful body is parsed into the platform fields,
 * marks the configuration loaded, and is cached for ConfigLoadTask to read on the next start. A
 * 401 asks TokenManager for a new token, and ConfigRetryCallback then repeats the request with one
 * less retry. Errors are only logged.
 */
package com.velvilix.mega.internal;

import android.text.TextUtils;
import android.util.Log;

import com.velvilix.mega.MegaException;
import com.velvilix.mega.internal.utils.HttpClient2;
import com.velvilix.mega.internal.utils.Logger;
import com.velvilix.mega.internal.utils.Preferences;

import org.json.JSONException;
import org.json.JSONObject;

final class ConfigRequestCallback implements HttpClient2.ResponseCallback {
    final Configuration2 configuration;
    /**
     * Starts at 1 from ServiceTokenCallback. The first 401 refreshes the token and retries with 0,
     * and a second 401 then stops without another refresh.
     */
    final int retryCount;

    ConfigRequestCallback(Configuration2 configuration, int retryCount) {
        this.configuration = configuration;
        this.retryCount = retryCount;
    }

    @Override
    public final void onUnauthorized() {
        Logger.log(Log.INFO, "LeoMegaConfiguration", "service token is incorrect, get it again.", null);
        if (retryCount > 0) {
            // refreshToken keeps only a weak reference to the new ConfigRetryCallback. It starts a
            // token fetch unless one is already running, in which case the callback waits for that
            // fetch.
            TokenManager.getInstance(configuration.context).refreshToken(new ConfigRetryCallback(this));
        }
    }

    @Override
    public final void onSuccess(final String dataResult) {
        if (!TextUtils.isEmpty(dataResult)) {
            Logger.log(Log.DEBUG, "LeoMegaConfiguration", "dataResult length = " + dataResult.length(), null);
            // Marked loaded only once the body parses as JSON. A body that is not valid JSON is
            // neither marked loaded nor written to the cache.

            //解析配置
            if (!TextUtils.isEmpty(dataResult)) {
                try {
                    final JSONObject configObject = new JSONObject(dataResult);
                    // Set as soon as the body is valid JSON, before sns_configs is read, so a
                    // response without sns_configs still counts as loaded and stops later retries.
                    configuration.configLoaded = true;
                    final JSONObject snsObject = configObject.optJSONObject("sns_configs");
                    if (snsObject != null) {
                        if (snsObject.optJSONObject("facebook") != null) {
                            configuration.facebookAppId = snsObject.optJSONObject("facebook").optString("app_id");
                            configuration.facebookRedirectUri = snsObject.optJSONObject("facebook").optString("redirect_uri");
                        }

                        if (snsObject.optJSONObject("twitter") != null) {
                            configuration.twitterAppId = snsObject.optJSONObject("twitter").optString("app_id");
                            configuration.twitterAppSecret = snsObject.optJSONObject("twitter").optString("app_secret");
                            configuration.twitterRedirectUri = snsObject.optJSONObject("twitter").optString("redirect_uri");
                        }

                        if (snsObject.optJSONObject("weibo") != null) {
                            configuration.weiboAppId = snsObject.optJSONObject("weibo").optString("app_id");
                            configuration.weiboRedirectUri = snsObject.optJSONObject("weibo").optString("redirect_uri");
                        }

                        if (snsObject.optJSONObject("weixin") != null) {
                            configuration.weixinAppId = snsObject.optJSONObject("weixin").optString("app_id");
                            configuration.weixinRedirectUri = snsObject.optJSONObject("weixin").optString("redirect_uri");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Returning here skips the cache write, so a malformed body never replaces the
                    // last cached config.
                    return;
                }
            }
            //缓存到本地
            Preferences.put(configuration.context, "config_json_info", dataResult);
        } else {
            Logger.log(Log.INFO, "LeoMegaConfiguration", "dataResult is null", null);
        }
    }

    @Override
    public final void onError(final MegaException exception) {
        Logger.log(Log.INFO, "LeoMegaConfiguration", "load config failed: " + exception.getMessage(), null);

    }
}
