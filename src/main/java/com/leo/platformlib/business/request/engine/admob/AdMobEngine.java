package com.leo.platformlib.business.request.engine.admob;

import com.leo.platformlib.business.request.engine.BaseEngine;
import com.leo.platformlib.business.request.engine.BaseNativeAd;
import com.leo.platformlib.business.request.engine.EngineListener;
import com.leo.platformlib.entity.AdTypeObject;
import com.leo.privacyshare.TaskExecutor;

public class AdMobEngine extends BaseEngine {

    public AdMobEngine() {
        super("admob");
    }

    /**
     * Returns at once while the load runs on TaskExecutor. The listener is set first because the
     * task may start before this method returns.
     */
    @Override
    public BaseNativeAd loadAd(String slot, AdTypeObject adTypeObject, EngineListener engineListener) {
        BaseNativeAd nativeAd = new AdMobNativeAd(slot, placementId, adTypeObject);
        nativeAd.setEngineListener(engineListener);
        TaskExecutor.execute(new AdMobLoadTask(this, nativeAd, engineListener));
        return nativeAd;
    }
}
