/*
 * Facebook engine whose loadAd builds an FBNativeAd for the slot with the engine's placementId and
 * attaches the listener before loading. The load runs on the calling thread. The ad is returned
 * even when its load throws, because the exception is only printed.
 */
package com.leo.platformlib.business.request.engine.facebook;

import android.view.View;

import com.leo.platformlib.business.request.engine.BaseEngine;
import com.leo.platformlib.business.request.engine.BaseNativeAd;
import com.leo.platformlib.business.request.engine.EngineListener;
import com.leo.platformlib.entity.AdTypeObject;

public class FBEngine extends BaseEngine {

    public FBEngine() {
        super("facebook");
    }

    @Override
    public void registerView(View rootView) {

    }

    @Override
    public void releaseAD(String slot) {
    }

    @Override
    public BaseNativeAd loadAd(String slot, AdTypeObject adTypeObject, EngineListener engineListener) {
        BaseNativeAd nativeAd = new FBNativeAd(slot,placementId);
        nativeAd.setEngineListener(engineListener);
        try {
            nativeAd.loadAd();
        }catch (Exception e){
            e.printStackTrace();
        }
        return nativeAd;
    }

}
