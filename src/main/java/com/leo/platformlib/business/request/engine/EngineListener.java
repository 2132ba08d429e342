/*
 * Callbacks an engine uses to report that its ad loaded, that it failed with a reason, or that it
 * was clicked.
 */
package com.leo.platformlib.business.request.engine;

import com.leo.platformlib.business.request.Campaign;

public interface EngineListener {

    void onAdLoaded();

    void onAdFailed(String engine, String msg);

    void onAdClicked(Campaign campaign, String slot);
}
