package com.leo.ad.core;

import com.leo.privacyshare.App;
import com.leo.stat.StatService;

/**
 * Counts requests, shows and clicks of the app's ad slots in the stat service, labelled by slot id.
 */
public final class AdTracker {

    private static final AdTracker INSTANCE = new AdTracker();

    public static AdTracker getInstance() {
        return INSTANCE;
    }

    public void trackRequest(String slotId) {
        StatService.onEvent(App.getInstance(), "ad_request", slotId);
    }

    public void trackShow(String slotId) {
        StatService.onEvent(App.getInstance(), "ad_show", slotId);
    }

    public void trackClick(String slotId) {
        StatService.onEvent(App.getInstance(), "ad_click", slotId);
    }
}
