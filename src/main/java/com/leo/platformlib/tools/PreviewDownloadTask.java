package com.leo.platformlib.tools;

import com.leo.platformlib.LeoAdPlatform;
import com.leo.platformlib.business.request.Campaign;
import com.leo.platformlib.business.request.engine.BaseNativeAd;
import com.leo.platformlib.business.request.engine.PreloadListener;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Downloads the preview image of a preloaded ad's campaign into the cache folder; the callback
 * then points the matching cached campaigns at the local file.
 */
final class PreviewDownloadTask implements Runnable {

    /**
     * Preloaded ads by slot, as handed to a PreloadListener.
     */
    static final class PreloadCache implements PreloadListener {
        private final Map<String, LinkedList<BaseNativeAd>> ads = new HashMap<>();

        Map<String, LinkedList<BaseNativeAd>> getAds() {
            return ads;
        }

        @Override
        public void onAdsPreloaded(String slot, LinkedList<BaseNativeAd> preloaded) {
            ads.put(slot, preloaded);
        }

        @Override
        public void onPreloadFinished() {
        }

        @Override
        public void onPreloadFailed(String slot, String engine, int max, RequestType requestType) {
        }
    }

    /**
     * A slot's entry in a preload cache.
     */
    static final class Loader {
        final PreloadCache cache;
        final String key;

        Loader(PreloadCache cache, String key) {
            this.cache = cache;
            this.key = key;
        }
    }

    final Loader loader;
    final BaseNativeAd nativeAd;
    final Campaign campaign;

    PreviewDownloadTask(Loader loader, BaseNativeAd nativeAd, Campaign campaign) {
        this.loader = loader;
        this.nativeAd = nativeAd;
        this.campaign = campaign;
    }

    @Override
    public void run() {
        String url = campaign.getImageUrl();
        File file = new File(LeoAdPlatform.getAppContext().getCacheDir(), "preview_" + StringHashUtils.hash(url));
        FileDownloader.download(url, file.getPath(), new PreviewDownloadCallback(this));
    }
}
