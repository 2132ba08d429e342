/*
 * Registers the app's generated R class under its package name; LeoAdPlatform.initSdks runs it
 * through TaskExecutor.
 */
package com.leo.platformlib;

import com.leo.platformlib.tools.PackageResources;
import com.leo.privacyshare.R;

final class ResourceRegisterTask implements Runnable {
    ResourceRegisterTask() {
    }

    @Override
    public final void run() {
        PackageResources.register(LeoAdPlatform.appContext.getPackageName(), R.class);
    }
}
