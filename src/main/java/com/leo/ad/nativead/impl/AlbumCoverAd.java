/*
 * Native ad whose keys carry id 5 and placement "ad_album_cover". It renders with a new
 * SimpleAdRenderer each time and is not dismissed on click. NativeAdFactory returns it for every
 * type it does not list.
 */
package com.leo.ad.nativead.impl;

import com.leo.ad.model.Ad2;
import com.leo.ad.nativead.BaseNativeAd2;
import com.leo.ad.view.NativeAdRenderer;
import com.leo.ad.view.template.SimpleAdRenderer;

public final class AlbumCoverAd extends BaseNativeAd2 {
    @Override
    protected final Ad2 createAdKey() {
        Ad2.AdKeyBuilder keyBuilder = new Ad2.AdKeyBuilder();
        keyBuilder.setId(5);
        Ad2 key = keyBuilder.build();
        key.placement = "ad_album_cover";
        return key;
    }

    @Override
    protected final WeakAdListener createListener() {
        return new WeakAdListener();
    }

    @Override
    protected final NativeAdRenderer createView() {
        return new SimpleAdRenderer();
    }

    @Override
    protected final boolean isDismissOnClick() {
        return false;
    }
}
