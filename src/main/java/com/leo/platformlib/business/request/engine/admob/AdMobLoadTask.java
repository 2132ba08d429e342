package com.leo.platformlib.business.request.engine.admob;

import com.leo.platformlib.business.request.engine.BaseNativeAd;
import com.leo.platformlib.tools.Debug;

class AdMobLoadTask implements Runnable {
    final AdMobEngine engine;
    final BaseNativeAd ad;

    AdMobLoadTask(AdMobEngine engine, BaseNativeAd ad) {
        this.engine = engine;
        this.ad = ad;
    }

    @Override
    public void run() {
        // Exceptions from loadAd are only logged. The engine listener gets no failure callback for
        // them.
        try {
            ad.loadAd();
        } catch (Exception ex) {
            Debug.e("AD_LOG_PL", "error on AdMobEngine loadAd: " + ex.getMessage());
        }
    }
}
