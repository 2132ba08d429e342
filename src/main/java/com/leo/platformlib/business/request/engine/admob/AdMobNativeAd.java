/*
 * Wraps one AdMob native ad request for a slot: loadAd builds a bid request for its id, asks AdMob
 * for either an app-install or a content ad, and reports a req event. Whichever ad arrives is
 * stored in mNativeAd, turned into campaigns, announced to the engine listener and reported as
 * fill. A load failure destroys any held ad and is forwarded as an error. registerView binds the
 * stored ad to a NativeAdView and reports an impression, and the SDK's opened callback counts as a
 * click. mNativeAd is the state that readyToShow, registerView and release all act on.
 */
package com.leo.platformlib.business.request.engine.admob;

import android.content.Context;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAdView;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.leo.platformlib.LeoAdPlatform;
import com.leo.platformlib.business.request.Campaign;
import com.leo.platformlib.business.request.engine.BaseNativeAd;
import com.leo.platformlib.business.request.engine.EngineListener;
import com.leo.platformlib.business.request.report.ReportHelper;
import com.leo.platformlib.entity.AdTypeObject;
import com.leo.platformlib.tools.BidRequestBuilder;
import com.leo.platformlib.tools.Debug;

import java.util.List;

import org.json.JSONObject;

public class AdMobNativeAd extends BaseNativeAd implements NativeAppInstallAd.OnAppInstallAdLoadedListener, NativeContentAd.OnContentAdLoadedListener {

    /**
     * Holds whichever format last loaded; it is null before a load, after a failure and after
     * release.
     */
    private NativeAd mNativeAd;
    private String mPlacementId;

    public AdMobNativeAd(String slot, String placementId, AdTypeObject adTypeObject) {
        mSlot = slot;
        mPlacementId = placementId;
        engineKey = "admob";
        Debug.d("AD_LOG_PL", "实际的广告申请 admob placementId 号为:" + placementId);
    }

    @Override
    public void loadAd() {
        Context context = LeoAdPlatform.getAppContext();
        // The same bid request gives the request id used by every later event and is attached
        // whole to the req event below.
        JSONObject bidRequest = BidRequestBuilder.createBidRequest(context);
        setReqId(bidRequest.optString("id"));
        AdLoader.Builder adLoaderBuilder = new AdLoader.Builder(context, mPlacementId);
        // Registering both format handlers lets AdMob return either kind, which then arrives in
        // onAppInstallAdLoaded or onContentAdLoaded.
        adLoaderBuilder.forAppInstallAd((NativeAppInstallAd.OnAppInstallAdLoadedListener) this)
                .forContentAd((NativeContentAd.OnContentAdLoadedListener) this)
                .withAdListener(new NativeAdListener()) //ip和dp的监听事件
                .withNativeAdOptions(new NativeAdOptions.Builder().build()) //ip广告的图片配置
                .build() //构建 ip和dp 广告
                .loadAd(new AdRequest.Builder().build());//广告请求参数

        // The req event is reported after the load has been started; when createEvent returns
        // null, nothing is reported.
        ReportHelper.Event param = mHelper.createEvent(engineKey, mReqId, ReportHelper.EventType.req, mSlot);
        if (param != null) {
            param.attachRequest(bidRequest);
            mHelper.report(param);
        }
    }

    @Override
    public void release() {
        destroyPrevious();
    }

    @Override
    public List<Campaign> getData() {
        return campaignList;
    }

    @Override
    public void abort() {
        //do nothing
    }

    @Override
    public void setEngineListener(EngineListener engineListener) {
        mEngineListener = engineListener;
    }

    @Override
    protected boolean readyToShow() {
        // True once a loaded callback has stored an ad, until release or a failure clears it.
        return (mNativeAd != null);
    }

    @Override
    public void registerView(ViewGroup container, Campaign campaign) {

    }

    @Override
    public void registerView(ViewGroup rootView, ViewGroup container, Campaign campaign) {
        if (mNativeAd == null) {
            Debug.d("AD_LOG_PL", "admob native ad register failed, native ad instance is null");
            return;
        }

        // setNativeAd exists only on NativeAdView, so any other container is refused and no
        // impression is reported for it.
        if (container == null || !(container instanceof NativeAdView)) {
            Debug.d("AD_LOG_PL", "admob native ad register failed, container is not instance of com.google.android.gms.ads.formats.NativeAdView");
            return;
        }

        // The impression is reported before the ad is bound to the view.
        ReportHelper.Event param = mHelper.createEvent(engineKey, mReqId, ReportHelper.EventType.imp, mSlot);
        if (param != null) {
            mHelper.report(param);
        }

        ((NativeAdView) container).setNativeAd(mNativeAd);
    }

    @Override
    public void onAppInstallAdLoaded(NativeAppInstallAd nativeAppInstallAd) {
        mNativeAd = nativeAppInstallAd;
        // covertCampaign sets campaignList and calls onAdLoaded, so the listener hears of the ad
        // before the fill event is reported.
        covertCampaign(nativeAppInstallAd);
        postNativeAdLoadedAction();
    }

    @Override
    public void onContentAdLoaded(NativeContentAd nativeContentAd) {
        mNativeAd = nativeContentAd;
        covertCampaign(nativeContentAd);
        postNativeAdLoadedAction();
    }

    private void covertCampaign(NativeAppInstallAd nativeAppInstallAd) {
        campaignList = Campaign.fromAdMobSdkForAppInstallAd(nativeAppInstallAd);
        if (mEngineListener != null) {
            mEngineListener.onAdLoaded();
        }
    }

    private void covertCampaign(NativeContentAd nativeContentAd) {
        campaignList = Campaign.fromAdMobSdkForContentAd(nativeContentAd);
        if (mEngineListener != null) {
            mEngineListener.onAdLoaded();
        }
    }

    private void destroyPrevious() {
        if (mNativeAd != null) {
            Debug.d("AD_LOG_PL", "destroy admob previous native ad");
            // Each format has its own destroy, so the held ad is cast by type; an ad of neither
            // type is only dropped.
            if (mNativeAd instanceof NativeAppInstallAd) {
                ((NativeAppInstallAd) mNativeAd).destroy();
            } else if (mNativeAd instanceof NativeContentAd) {
                ((NativeContentAd) mNativeAd).destroy();
            }
            mNativeAd = null;
        }
    }

    private void postNativeAdLoadedAction() {
        Debug.d("AD_LOG_PL", "admob native_finish");
        if (mNativeAd != null) {
            ReportHelper.Event param = mHelper.createEvent(engineKey, mReqId, ReportHelper.EventType.fill, mSlot);
            if (param != null) {
                mHelper.report(param);
            }
        }
    }

    private class NativeAdListener extends AdListener {

        NativeAdListener() {
            super();
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            Debug.d("AD_LOG_PL", "admob onAdFailedToLoad, error code=" + errorCode);
            // A failure drops any ad kept from an earlier load, so readyToShow turns false.
            destroyPrevious();

            if (mEngineListener != null) {
                mEngineListener.onAdFailed("admob", "errorCode=" + errorCode);
            }
        }

        @Override
        public void onAdOpened() {
            // Opening the ad is counted as a click: it is reported, then passed to the listener
            // with the current campaign.
            ReportHelper.Event param = mHelper.createEvent(engineKey, mReqId, ReportHelper.EventType.click, mSlot);
            if (param != null) {
                mHelper.report(param);
            }

            if (mEngineListener != null) {
                mEngineListener.onAdClicked(getCurrentCampaign(), mSlot);
            }
        }
    }
}
