/*
 * Native ad whose keys carry id 2 and placement "ad_base_cotet2". It renders through a new
 * ImageCardAdRenderer and is not dismissed on click. Apart from the id and placement it matches
 * BaseContentOneAd and DiscoveryBannerAd.
 */
package com.leo.ad.nativead.impl;

import com.leo.ad.model.Ad2;
import com.leo.ad.nativead.BaseNativeAd2;
import com.leo.ad.view.NativeAdRenderer;
import com.leo.ad.view.template.ImageCardAdRenderer;

public final class BaseContentTwoAd extends BaseNativeAd2 {
    @Override
    protected final Ad2 createAdKey() {
        Ad2.AdKeyBuilder keyBuilder = new Ad2.AdKeyBuilder();
        keyBuilder.setId(2);
        Ad2 key = keyBuilder.build();
        key.placement = "ad_base_cotet2";
        return key;
    }

    @Override
    protected final WeakAdListener createListener() {
        return new WeakAdListener();
    }

    @Override
    protected final NativeAdRenderer createView() {
        return new ImageCardAdRenderer();
    }

    @Override
    protected final boolean isDismissOnClick() {
        return false;
    }
}
