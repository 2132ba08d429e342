package com.leo.platformlib.business.request.engine;

import android.content.Context;

import com.leo.platformlib.LeoAdPlatform;

/**
 * Settings of one preload: slot, placement, how many ads, and the request type.
 */
public abstract class BasePreloadHelper {
    protected String slot;
    protected String placementId;
    protected int maxCount;
    protected PreloadListener.RequestType requestType;
    protected int cacheSize;
    protected Context context = LeoAdPlatform.getAppContext();
}
