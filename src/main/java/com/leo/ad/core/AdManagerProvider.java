/*
 * One shared AdManager for all callers, created at class load.
 */
package com.leo.ad.core;

public final class AdManagerProvider {

    private static final AdManager AD_MANAGER = new AdManager();

    public static AdManager getAdManager() {
        return AD_MANAGER;
    }
}
