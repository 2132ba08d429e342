/*
 * Process-wide holder of the social platform settings (app ids, redirect URIs, Twitter secret).
 * loadConfig first applies the cached JSON on the executor. Then ConfigRetryTask, or a network
 * change while configLoaded is false, calls loadConfigAsync. That gets a service token from
 * TokenManager and posts the config request through ServiceTokenCallback and
 * ConfigRequestCallback, which write these fields directly.
 */
package com.velvilix.mega.internal;

import android.content.Context;
import android.util.Log;

import com.velvilix.mega.internal.utils.LeoMegaConnectionManager;
import com.velvilix.mega.internal.utils.Logger;
import com.velvilix.mega.internal.utils.TaskExecutor;
import com.velvilix.mega.internal.utils.Utility;

public class Configuration2 implements LeoMegaConnectionManager.ConnectionListener {

    private static volatile Configuration2 configuration2;
    private ServiceTokenCallback serviceTokenCallback;
    Context context;
    String weixinAppId;
    String weixinRedirectUri;
    String facebookAppId;
    String facebookRedirectUri;
    String twitterAppId;
    String twitterAppSecret;
    String twitterRedirectUri;
    String weiboAppId;
    String weiboRedirectUri;

    /**
     * Set only after a network response that parses as JSON. The cached copy read at startup does not set
     * it, so a later retry still fetches.
     */
    boolean configLoaded = false;

    private Configuration2(final Context context) {
        super();
        this.context = context;
        // Registering here makes onNetworkChanged retry the fetch whenever connectivity returns
        // before a network response has loaded the config.
        LeoMegaConnectionManager.getInstance(this.context).registerListener(this);
    }

    public static Configuration2 getInstance(final Context context) {
        if (configuration2 == null) {
            synchronized (Configuration2.class) {
                if (configuration2 == null) {
                    configuration2 = new Configuration2(context);
                }
            }
        }
        return configuration2;
    }

    public final void loadConfig() {
        TaskExecutor.getExecutor().execute(new ConfigLoadTask(this));
    }

    final void loadConfigAsync() {
        Logger.log(Log.DEBUG, "LeoMegaConfiguration", "loadConfigAsync", null);
        // TokenManager holds listeners only through weak references, so this field keeps the
        // callback strongly reachable until the token arrives; each call replaces the previous
        // one.
        serviceTokenCallback = new ServiceTokenCallback(this);
        TokenManager.getInstance(context).getToken(serviceTokenCallback);
    }

    public final String getFacebookAppId() {
        return facebookAppId;
    }

    public final String getFacebookRedirectUri() {
        return facebookRedirectUri;
    }

    public final String getTwitterAppId() {
        return twitterAppId;
    }

    public final String getTwitterAppSecret() {
        return twitterAppSecret;
    }

    public final String getWeiboAppId() {
        return weiboAppId;
    }

    public final String getWeiboRedirectUri() {
        return weiboRedirectUri;
    }

    @Override
    public final void onNetworkChanged() {
        // Runs on every connectivity change until configLoaded is set; repeated calls share one
        // in-flight token fetch through TokenManager's request flag.
        if (Utility.isNetworkAvailable(context) && !configLoaded) {
            loadConfigAsync();
        }
    }
}
