/*
 * Process-wide map from an ad code string to a stored ad and its key, held in one eagerly created
 * instance. remove hands back the entry and forgets it, returning null when nothing was stored.
 */
package com.leo.ad.nativead;

import com.leo.ad.model.Ad2;

import java.util.HashMap;
import java.util.Map;

public final class NativeAdCache {

    private static NativeAdCache instance = new NativeAdCache();
    private Map<String, CacheEntry> cache = new HashMap<>();

    public static NativeAdCache getInstance() {
        return instance;
    }

    private NativeAdCache() {
    }

    public final void put(String adCode, CacheEntry entry) {
        cache.put(adCode, entry);
    }

    public final CacheEntry remove(String adCode) {
        return cache.remove(adCode);
    }

    public static final class CacheEntry {
        public Ad2 adKey;
        public BaseNativeAd2 ad;
    }
}
