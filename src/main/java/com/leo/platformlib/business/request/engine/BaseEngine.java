package com.leo.platformlib.business.request.engine;

import android.view.View;

import com.leo.platformlib.entity.AdTypeObject;

/**
 * One ad network: loads a native ad for a slot from its placement id.
 */
public abstract class BaseEngine {

    protected final String engine;
    public String placementId;

    protected BaseEngine(String engine) {
        this.engine = engine;
    }

    public abstract BaseNativeAd loadAd(String slot, AdTypeObject adTypeObject, EngineListener engineListener);

    public void registerView(View rootView) {
    }

    public void releaseAD(String slot) {
    }
}
