/*
 * Native ad whose keys carry id 4 and placement "ad_dowld_suc". It renders through a new
 * CompactAdRenderer and is not dismissed on click. NativeAdFactory creates it for type 4.
 */
package com.leo.ad.nativead.impl;

import com.leo.ad.model.Ad2;
import com.leo.ad.nativead.BaseNativeAd2;
import com.leo.ad.view.NativeAdRenderer;
import com.leo.ad.view.template.CompactAdRenderer;

public final class DownloadSuccessAd extends BaseNativeAd2 {
    @Override
    protected final Ad2 createAdKey() {
        Ad2.AdKeyBuilder keyBuilder = new Ad2.AdKeyBuilder();
        keyBuilder.setId(4);
        Ad2 key = keyBuilder.build();
        key.placement = "ad_dowld_suc";
        return key;
    }

    @Override
    protected final WeakAdListener createListener() {
        return new WeakAdListener();
    }

    @Override
    protected final NativeAdRenderer createView() {
        return new CompactAdRenderer();
    }

    @Override
    protected final boolean isDismissOnClick() {
        return false;
    }
}
