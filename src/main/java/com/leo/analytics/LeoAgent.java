/*
 * A static facade. init stores the tracker in a static field, and every other method except
 * setDebugLevel reads that field. Those methods throw NullPointerException if init has not run.
 * setDebugLevel goes straight to Debug and works at any time.
 */
package com.leo.analytics;

import android.content.Context;

import com.leo.analytics.internal.util.Debug;
import com.leo.analytics.update.IUIHelper;
import com.leo.analytics.update.UpdateManager;

/**
 * Static entry of the analytics/update SDK; forwards to the LeoTracker made by init.
 */
public final class LeoAgent {

    /**
     * Null until init runs, and replaced if init is called again.
     */
    private static LeoTracker sTracker;

    public static void init(Context context, String marketId, String appId) {
        sTracker = LeoTracker.getInstance(context, marketId, appId);
    }

    public static void setDebugLevel(int level) {
        Debug.setLevel(level);
    }

    public static void initUpdateEngine(IUIHelper uiHelper, boolean feedback, boolean flag) {
        sTracker.initUpdateManager(uiHelper, feedback, flag);
    }

    public static boolean checkForceUpdate() {
        return sTracker.checkForceUpdate();
    }

    public static void checkUpdate() {
        sTracker.checkUpdateFromUser();
    }

    public static void checkUpdateSilence() {
        sTracker.checkUpdateSilence();
    }

    public static UpdateManager getUpdateManager() {
        return sTracker.getUpdateManager();
    }
}
