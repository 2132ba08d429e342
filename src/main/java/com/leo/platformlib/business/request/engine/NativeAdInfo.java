package com.leo.platformlib.business.request.engine;

/**
 * Texts and image addresses read from an ad network's native ad.
 */
public class NativeAdInfo {
    public String title;
    public String callToAction;
    public String subtitle;
    public String iconUrl;
    public String coverUrl;
}
