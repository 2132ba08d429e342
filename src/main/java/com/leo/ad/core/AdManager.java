package com.leo.ad.core;

import android.view.View;
import android.view.ViewGroup;

import com.leo.ad.model.Ad2;
import com.leo.ad.model.AdError2;
import com.leo.ad.model.Creative;
import com.leo.platformlib.LeoAdPlatform;
import com.leo.platformlib.business.request.Campaign;
import com.leo.platformlib.business.request.engine.BaseEngine;
import com.leo.platformlib.business.request.engine.BaseNativeAd;
import com.leo.platformlib.business.request.engine.EngineListener;
import com.leo.platformlib.business.request.engine.admob.AdMobEngine;
import com.leo.platformlib.business.request.engine.facebook.FBEngine;
import com.leo.platformlib.config.Constants;
import com.leo.platformlib.entity.AdTypeObject;
import com.leo.privacyshare.TaskExecutor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fills an ad key through the ad platform's engines (AdMob when the platform's ad config names an
 * AdMob id, Facebook otherwise; placement = the key's placement), keeps the engine ad per key for
 * registerView and recycle, and answers on the main thread.
 */
public final class AdManager {

    public interface AdManagerListener {
        void onAdLoaded(Ad2 key, AdError2 response);

        void onAdClicked();
    }

    private final Map<Ad2, BaseNativeAd> loadedAds = new HashMap<>();

    public void load(Ad2 key, AdManagerListener listener) {
        BaseEngine engine = LeoAdPlatform.getInstance().getConfigValue(Constants.AdSource.ADMOB).isEmpty()
                ? new FBEngine() : new AdMobEngine();
        engine.placementId = key.placement;
        Request request = new Request(key, listener);
        request.nativeAd = engine.loadAd(String.valueOf(key.id), new AdTypeObject(), request);
    }

    public void registerView(View adView, Ad2 key, AdError2 response) {
        BaseNativeAd nativeAd;
        synchronized (loadedAds) {
            nativeAd = loadedAds.get(key);
        }
        if (nativeAd != null && adView instanceof ViewGroup) {
            nativeAd.registerView((ViewGroup) adView, (ViewGroup) adView, response.campaign);
        }
    }

    public void recycle(Ad2 key, AdError2 response) {
        BaseNativeAd nativeAd;
        synchronized (loadedAds) {
            nativeAd = loadedAds.remove(key);
        }
        if (nativeAd != null) {
            nativeAd.release();
        }
    }

    /**
     * One pending request. Results are posted to the main thread, which also lets loadAd return
     * the engine ad before a result that arrives at once is read.
     */
    private final class Request implements EngineListener {
        final Ad2 key;
        final AdManagerListener listener;
        BaseNativeAd nativeAd;

        Request(Ad2 key, AdManagerListener listener) {
            this.key = key;
            this.listener = listener;
        }

        /**
         * The engine ad is kept even for a failure, so the recycle that follows releases it.
         */
        void deliver(AdError2 response) {
            if (nativeAd != null) {
                synchronized (loadedAds) {
                    loadedAds.put(key, nativeAd);
                }
            }
            listener.onAdLoaded(key, response);
        }

        @Override
        public void onAdLoaded() {
            TaskExecutor.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    AdError2 response = new AdError2();
                    List<Campaign> data = nativeAd != null ? nativeAd.getData() : null;
                    if (data == null || data.isEmpty()) {
                        response.errorCode = -1;
                    } else {
                        Campaign campaign = data.get(0);
                        response.sourceType = 1;
                        response.campaign = campaign;
                        response.creative = new Creative(campaign.getAppName(), campaign.getDescription(),
                                campaign.getAdCall(), campaign.getIconUrl(), campaign.getImageUrl());
                    }
                    deliver(response);
                }
            });
        }

        @Override
        public void onAdFailed(String engine, String msg) {
            TaskExecutor.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    AdError2 response = new AdError2();
                    response.errorCode = -1;
                    deliver(response);
                }
            });
        }

        @Override
        public void onAdClicked(Campaign campaign, String slot) {
            listener.onAdClicked();
        }
    }
}
