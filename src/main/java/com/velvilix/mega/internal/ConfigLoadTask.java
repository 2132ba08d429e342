/*
 * Runnable that applies the locally cached configuration JSON to a Configuration2 and then
 * schedules a ConfigRetryTask five seconds later. It reads the cache under the key
 * config_json_info and copies each platform's app id and redirect URI, plus the Twitter app
 * secret, into the shared Configuration2 fields. It leaves configLoaded untouched, so the
 * scheduled retry still fetches from the network when online.
 */
package com.velvilix.mega.internal;

import android.text.TextUtils;
import android.util.Log;

import com.velvilix.mega.internal.utils.Logger;
import com.velvilix.mega.internal.utils.Preferences;
import com.velvilix.mega.internal.utils.TaskExecutor;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

final class ConfigLoadTask implements Runnable {
    /**
     * Shared with ConfigRetryTask, which reads its context and configLoaded flag through this
     * field.
     */
    final Configuration2 configuration;

    ConfigLoadTask(Configuration2 configuration) {
        this.configuration = configuration;
    }

    @Override
    public final void run() {
        String config;
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        //载入本地缓存配置
        config = Preferences.get(configuration.context, "config_json_info", "");
        Logger.log(Log.DEBUG, "LeoMegaConfiguration", "config cached = " + !TextUtils.isEmpty(config), null);

        // An empty or absent cache skips parsing, but the retry below is still scheduled in every
        // case, including after a parse error.
        if (!TextUtils.isEmpty(config)) {
            //解析配置
            try {
                final JSONObject configObject = new JSONObject(config);
                final JSONObject snsObject = configObject.optJSONObject("sns_configs");
                if (snsObject != null) {
                    if (snsObject.optJSONObject("facebook") != null) {
                        // optString yields an empty string when a key is missing, so a platform
                        // block without app_id overwrites any earlier value with empty text.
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
                // A malformed cache leaves the fields as they were before this run.
                e.printStackTrace();
            }
        }

        //5秒后若配置仍未加载则从网络获取
        TaskExecutor.getExecutor().schedule(new ConfigRetryTask(this), 5000, TimeUnit.MILLISECONDS);
    }
}
