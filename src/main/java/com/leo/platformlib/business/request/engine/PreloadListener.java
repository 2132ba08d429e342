/*
 * Receives a preload's results: the ads gathered per slot, the end of the run, or a failure per
 * slot and engine.
 */
package com.leo.platformlib.business.request.engine;

import java.util.LinkedList;

public interface PreloadListener {

    enum RequestType {
        FACEBOOK, ADMOB
    }

    void onAdsPreloaded(String slot, LinkedList<BaseNativeAd> ads);

    void onPreloadFinished();

    void onPreloadFailed(String slot, String engine, int max, RequestType requestType);
}
