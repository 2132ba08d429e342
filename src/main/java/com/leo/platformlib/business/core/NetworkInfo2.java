/*
 * Reads the app key, channel and collect id from the application's manifest meta-data. Each public
 * getter passes its meta-data name to one helper, which asks the package manager again on every
 * call, so nothing is cached. A missing meta-data block, a missing name or an unknown package all
 * give an empty string.
 */
package com.leo.platformlib.business.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.leo.platformlib.LeoAdPlatform;

/**
 * The platform identity of this app, read from the application's manifest meta-data; empty when
 * a value is absent.
 */
public final class NetworkInfo2 {

    /**
     * Needs LeoAdPlatform's app context to be set. A value that is not a string is turned into
     * text, so an integer 42 comes back as "42".
     */
    private static String metaData(String name) {
        Context context = LeoAdPlatform.getAppContext();
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle data = info.metaData;
            Object value = data != null ? data.get(name) : null;
            return value != null ? String.valueOf(value) : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getAppKey() {
        return metaData("com.leo.platformlib.APP_KEY");
    }

    public static String getChannel() {
        return metaData("com.leo.platformlib.CHANNEL");
    }

    public static String getCollectId() {
        return metaData("com.leo.platformlib.COLLECT_ID");
    }
}
