/*
 * Preloads a batch of Facebook native ads for one slot through NativeAdsManager. configure stores
 * the slot, placement, listener and count, and load must follow it because the manager is built
 * from those values. When the batch arrives, each unique ad is pulled from the manager, wrapped in
 * an FBPreloadNativeAd and handed to the PreloadListener, followed by onPreloadFinished. An SDK
 * error is passed on as onPreloadFailed with the configured count and request type.
 */
package com.leo.platformlib.business.request.engine.facebook;

import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;
import com.leo.platformlib.business.request.engine.BaseNativeAd;
import com.leo.platformlib.business.request.engine.BasePreloadHelper;
import com.leo.platformlib.business.request.engine.PreloadListener;
import com.leo.platformlib.tools.Debug;

import java.util.LinkedList;

public class FBPreloadHelper extends BasePreloadHelper implements NativeAdsManager.Listener {

    private NativeAdsManager manager;
    private PreloadListener listener;
    private LinkedList<NativeAd> pendingAds = new LinkedList<>();


    public void configure(String reqKey, String placementId, PreloadListener listener, int maxCount, PreloadListener.RequestType facebook) {
        slot = reqKey;
        this.placementId = placementId;
        this.listener = listener;
        this.maxCount = maxCount;
        // The manager is asked for as many ads as maxCount.
        cacheSize = maxCount;
        requestType = facebook;

    }

    public void load() {
        createManager();
        manager.setListener(this);
        try {
            Debug.d("AD_LOG_PL1", "start preload " + slot + " preload request cacheSize :" + cacheSize);
            manager.loadAds();
        } catch (Exception e) {
            Debug.e("AD_LOG_PL1", " loadAds in FacebookPreloadHelper :" + e.getMessage());
        }
    }

    private void createManager() {
        // The manager is built only once, so placementId and cacheSize from a later configure call
        // do not reach an existing manager.
        if (manager == null) {
            manager = new NativeAdsManager(context, placementId, cacheSize);
        }
    }

    @Override
    public void onAdsLoaded() {
        if (manager != null) {
            int count = manager.getUniqueNativeAdCount();
            LinkedList<BaseNativeAd> preloadList=null;
            Debug.d("AD_LOG_PL1", slot + " facebook preload receive " + count + " campaigns");
            // Cleared first so the list holds only this batch; for a count of 3, nextNativeAd is
            // called three times.
            pendingAds.clear();
            for (int i = 0; i < count; i++) {
                NativeAd nativeAd = manager.nextNativeAd();
                pendingAds.add(nativeAd);
                Debug.d("AD_LOG_PL1", " title " + nativeAd.getAdTitle());
            }
            preloadList = buildPreloadList();
            // The lock is the class object, shared by every helper instance. A null list, meaning
            // no ads, skips onAdsPreloaded, but onPreloadFinished below is still called.
            synchronized (FBPreloadHelper.class) {
                if (listener != null && preloadList != null) {
                    listener.onAdsPreloaded(slot, preloadList);
                }
            }
            listener.onPreloadFinished();
            Debug.d("AD_LOG_PL1", "广告位:" + slot + " facebook cache拉取成功 ");
        }

    }

    @Override
    public void onAdError(AdError adError) {
        Debug.e("AD_LOG_PL1", "广告位:" + slot + " facebook cache拉取失败 "+" error code "+adError.getErrorCode()+" error msg "+adError.getErrorMessage());
        listener.onPreloadFailed(slot, "facebook", maxCount, requestType);
    }

    private LinkedList<BaseNativeAd> buildPreloadList(){
        LinkedList<BaseNativeAd> preloadList=null;
        if (pendingAds.size() > 0) {
            preloadList = new LinkedList<>();
            for (NativeAd tmpNativeAd: pendingAds) {
                FBPreloadNativeAd nativeAd = new FBPreloadNativeAd();
                nativeAd.setNativeAd(tmpNativeAd,slot);
                preloadList.add(nativeAd);
            }
        }
        return preloadList;
    }
}
