/*
 * Full-screen host for the notification ad. On creation it takes the entry that showAd left in
 * NativeAdCache and attaches the ad's view to the root container. It finishes itself when the ad
 * is clicked or closed.
 */
package com.leo.ad.notification;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import com.leo.ad.model.Ad2;
import com.leo.ad.model.AdError2;
import com.leo.ad.nativead.AdListener2;
import com.leo.ad.nativead.NativeAdCache;
import com.leo.privacyshare.R;
import com.leo.privacyshare.utils.AppLog;

public class NotificationNativeAdActivity extends Activity
        implements
        AdListener2 {

    private NativeAdCache.CacheEntry pendingAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2130903170);
        // remove() empties the cache slot, so a second launch without a new showAd finds nothing
        // and finishes.
        pendingAd = NativeAdCache.getInstance()
                .remove("presenter_pair_notification");
        // Without a cached entry the layout stays empty, so the activity is finished here.
        if (pendingAd == null) {
            finish();
            return;
        }
        // Same readiness test as showAd; an entry that fails it closes the activity without
        // showing anything.
        if (pendingAd.ad.isShown(pendingAd.adKey)) {
            ViewGroup container = (ViewGroup) findViewById(R.id.root_container);
            // Registered before attaching, so clicks and closes arrive at onAdClicked and
            // onAdClosed below, which finish the activity.
            pendingAd.ad.setListener(this);
            pendingAd.ad.attachContainer(pendingAd.adKey, container);
        } else {
            AppLog.debug("native ad", "can not find notification ad stuff");
            finish();
        }
    }

    @Override
    public final void onAdLoaded(Ad2 ad, AdError2 error) {

    }

    @Override
    public final void onAdClicked() {
        this.finish();
    }

    @Override
    public final void onAdClosed() {
        this.finish();
    }

}
