/*
 * Callbacks a native ad sends out on load, click and close.
 */
package com.leo.ad.nativead;

import com.leo.ad.model.Ad2;
import com.leo.ad.model.AdError2;

public interface AdListener2 {

    void onAdLoaded(Ad2 key, AdError2 error);

    void onAdClicked();

    void onAdClosed();
}
