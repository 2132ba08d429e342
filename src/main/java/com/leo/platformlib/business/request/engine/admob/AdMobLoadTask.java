/*
 * Runnable that performs one AdMob native ad load for the engine, holding the ad and listener
 * given at submit time. Any exception thrown by the ad's load is logged and passed on as an
 * "admob" failure.
 */
package com.leo.platformlib.business.request.engine.admob;

import com.leo.platformlib.business.request.engine.BaseNativeAd;
import com.leo.platformlib.business.request.engine.EngineListener;
import com.leo.platformlib.tools.Debug;

class AdMobLoadTask implements Runnable {
    final AdMobEngine engine;
    final BaseNativeAd ad;
    final EngineListener listener;

    AdMobLoadTask(AdMobEngine engine, BaseNativeAd ad, EngineListener listener) {
        this.engine = engine;
        this.ad = ad;
        this.listener = listener;
    }

    @Override
    public void run() {
        // An exception from loadAd is a failed load for the engine listener.
        try {
            ad.loadAd();
        } catch (Exception ex) {
            Debug.e("AD_LOG_PL", "error on AdMobEngine loadAd: " + ex.getMessage());
            if (listener != null) {
                // A null message becomes an empty string, so listeners get a non-null reason.
                listener.onAdFailed("admob", ex.getMessage() != null ? ex.getMessage() : "");
            }
        }
    }
}
