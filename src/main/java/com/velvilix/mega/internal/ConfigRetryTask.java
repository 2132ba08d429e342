/*
 * Five-second follow-up to ConfigLoadTask that starts a network config fetch.
 */
package com.velvilix.mega.internal;

import android.util.Log;

import com.velvilix.mega.internal.utils.Logger;
import com.velvilix.mega.internal.utils.Utility;

final class ConfigRetryTask implements Runnable {
    final ConfigLoadTask loadTask;

    ConfigRetryTask(ConfigLoadTask loadTask) {
        this.loadTask = loadTask;
    }

    @Override
    public final void run() {
        // Does nothing when offline or when a network response already loaded the config;
        // Configuration2.onNetworkChanged handles the offline case later.
        if (Utility.isNetworkAvailable(loadTask.configuration.context) && !loadTask.configuration.configLoaded) {
            Logger.log(Log.DEBUG, "LeoMegaConfiguration", "retry init configuration", null);
            loadTask.configuration.loadConfigAsync();
        }
    }
}
