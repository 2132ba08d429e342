/*
 * No-op AdListener2 for callers that want only some callbacks. Only onAdLoaded can be overridden,
 * since the other two are final.
 */
package com.leo.ad.nativead.impl;

import com.leo.ad.model.Ad2;
import com.leo.ad.model.AdError2;
import com.leo.ad.nativead.AdListener2;

public class EmptyAdListener implements AdListener2 {
    @Override
    public void onAdLoaded(Ad2 key, AdError2 error) {

    }

    @Override
    public final void onAdClicked() {

    }

    @Override
    public final void onAdClosed() {

    }
}
