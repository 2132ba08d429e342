package com.leo.platformlib;

import com.leo.platformlib.tools.Debug;

import java.util.List;

/**
 * Yeahmobi set-up with the configured publisher ids. No Yeahmobi SDK is part of this build, so
 * the ids are only recorded.
 */
class YeahmobiInitTask implements Runnable {

    final LeoAdPlatform platform;
    final List<String> publisherIds;

    YeahmobiInitTask(LeoAdPlatform platform, List<String> publisherIds) {
        this.platform = platform;
        this.publisherIds = publisherIds;
    }

    @Override
    public void run() {
        Debug.d("AD_LOG_PL", "yeahmobi publisher ids = " + publisherIds);
    }
}
