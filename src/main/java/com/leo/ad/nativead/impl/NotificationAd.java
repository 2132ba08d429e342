/*
 * Native ad whose keys carry id 6, placement "ad_notification" and a fresh display style. It
 * renders through ClickableAdRenderer, and a click dismisses it. canShow adds a throttle kept in
 * preferences: onAdShown stores the current time, and showing needs a network connection and an
 * elapsed interval since that stored time.
 */
package com.leo.ad.nativead.impl;

import com.leo.ad.model.Ad2;
import com.leo.ad.nativead.BaseNativeAd2;
import com.leo.ad.view.NativeAdRenderer;
import com.leo.ad.view.template.ClickableAdRenderer;
import com.leo.privacyshare.utils.AppLog;
import com.leo.privacyshare.utils.NetworkUtil;
import com.leo.privacyshare.utils.PrefsUtils;

public final class NotificationAd extends BaseNativeAd2 {
    @Override
    protected final Ad2 createAdKey() {
        Ad2.AdKeyBuilder keyBuilder = new Ad2.AdKeyBuilder();
        keyBuilder.setId(6);
        Ad2 key = keyBuilder.build();
        key.displayStyle = new com.leo.ad.core.AdStyles.AdDisplayStyle();
        key.placement = "ad_notification";
        return key;
    }

    @Override
    protected final WeakAdListener createListener() {
        return new WeakAdListener();
    }

    @Override
    protected final NativeAdRenderer createView() {
        return new ClickableAdRenderer();
    }

    @Override
    protected final boolean isDismissOnClick() {
        return true;
    }

    @Override
    public final void onAdShown() {
        PrefsUtils.putLong("key_notification_ad_latest_showing_time", System.currentTimeMillis());
    }

    @Override
    public final boolean canShow() {
        boolean suc = true;

        final boolean connected = NetworkUtil.isNetworkConnected();
        final long interval = PrefsUtils.getLong("key_notification_native_ad_showing_interval", -1L);
        final long latestShownTime = PrefsUtils.getLong("key_notification_ad_latest_showing_time");

        // When the stored time is 0 and an interval exists, now is stored. This call still uses
        // the 0 it read, so its interval test passes.
        if (0 == latestShownTime && interval >= 0) {
            onAdShown();
        }

        final long currentTime = System.currentTimeMillis();
        // A negative interval, including the -1 default when none is stored, blocks showing.
        // Example: interval 3600000 with the last show 3600001 ms ago gives true.
        boolean timeForAd = interval >= 0 && (currentTime - latestShownTime) > interval;
        AppLog.debug("native ad", "notification ad showing time interval:" + interval + ", time for ad?" + timeForAd);

        // True only when the base check, the connection and the interval test all pass.
        return !super.canShow() || !connected || !timeForAd ? false : suc;
    }
}
