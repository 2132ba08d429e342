package com.leo.daemon;

import android.content.Intent;

import com.leo.daemon.services.DaemonService;
import com.leo.privacyshare.App;

/**
 * Keeps the app's background process alive through the sticky DaemonService.
 */
public final class DaemonManager {

    private static final DaemonManager INSTANCE = new DaemonManager();

    public static DaemonManager getInstance() {
        return INSTANCE;
    }

    private DaemonManager() {
    }

    public void startCoreService() {
        try {
            App.getInstance().startService(new Intent(App.getInstance(), DaemonService.class));
        } catch (IllegalStateException e) {
            // Background service starts are not allowed on Android 8+ while the app is in the background.
        }
    }
}
