/*
 * Adapts one Facebook NativeAd taken from a preload batch to BaseNativeAd: setNativeAd attaches
 * the ad, the slot and this object as its listener, and loadAd does nothing. getData builds the
 * campaign list once on first use. registerView wires the ad to a container and reports an
 * impression tagged type=slot, and clicks go to the engine listener and are reported with the same
 * tag. release keeps the ad for reuse until the show count reaches ten.
 */
package com.leo.platformlib.business.request.engine.facebook;

import android.content.ContentValues;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.leo.platformlib.business.request.Campaign;
import com.leo.platformlib.business.request.engine.BaseNativeAd;
import com.leo.platformlib.business.request.engine.EngineListener;
import com.leo.platformlib.business.request.engine.NativeAdFlagLayout;
import com.leo.platformlib.business.request.engine.NativeAdInfo;
import com.leo.platformlib.business.request.report.ReportHelper;
import com.leo.platformlib.tools.Debug;

import java.util.ArrayList;
import java.util.List;

public class FBPreloadNativeAd extends BaseNativeAd implements AdListener {

    private NativeAd mNativeAd;

    /**
     * Must be called before the other methods, and nativeAd must be non-null because its listener
     * is set at once.
     */
    public void setNativeAd(NativeAd nativeAd, String slot) {
        mNativeAd = nativeAd;
        mSlot=slot;
        mNativeAd.setAdListener(this);
        engineKey = "facebook";
    }

    @Override
    public void loadAd() {
        //do nothing
    }

    @Override
    public void release() {
        // Below ten shows the ad and its listener stay for reuse. From ten on, the SDK ad is
        // destroyed and the engine listener dropped, while mNativeAd itself is kept.
        if (getAdShowCount() >= 10) { // 到限制所有监听了
            if (mNativeAd != null) {
                mNativeAd.setAdListener(null);
                mNativeAd.unregisterView();
                mNativeAd.destroy();
            }
            mEngineListener = null;
            Debug.d("AD_LOG_PL", "fb preload ad clear listener");

        }
    }

    @Override
    public List<Campaign> getData() {
        // The list is built only while campaignList is null, so later calls return the same list.
        if (mNativeAd != null && campaignList==null) {
            NativeAdInfo adNative = new NativeAdInfo();
            adNative.title = (mNativeAd.getAdTitle());
            adNative.callToAction = (mNativeAd.getAdCallToAction());
            adNative.subtitle = (mNativeAd.getAdSubtitle());
            adNative.iconUrl = (mNativeAd.getAdIcon().getUrl());
            adNative.coverUrl = (mNativeAd.getAdCoverImage().getUrl());

            campaignList= Campaign.fromFbSDK(adNative);
        }
        return campaignList;
    }

    @Override
    public void abort() {

    }

    @Override
    public void setEngineListener(EngineListener engineListener) {
        mEngineListener=engineListener;
    }

    @Override
    protected boolean readyToShow() {
        return false;
    }

    @Override
    public void registerView(ViewGroup container, Campaign campaign) {

    }

    @Override
    public void registerView(ViewGroup rootView, ViewGroup container, Campaign campaign) {
        if (container != null) {
            NativeAdFlagLayout adFlagLayout = null;
            List<View> clickviews = new ArrayList<View>();
            int childCount = container.getChildCount();
            // Same child scan as FBNativeAd.registerView: the flag layout is emptied to host the
            // AdChoices view, and the other children become click views.
            for (int i = 0; i < childCount; i++) {
                View child = container.getChildAt(i);
                if (child != null && child instanceof NativeAdFlagLayout) {
                    adFlagLayout = (NativeAdFlagLayout) child;
                    if (adFlagLayout != null && adFlagLayout.getChildCount() > 0) {
                        adFlagLayout.removeAllViews();
                    }
                } else {
                    clickviews.add(child);
                }
            }
            if (mNativeAd != null) {
                AdChoicesView adChoicesView = new AdChoicesView(container.getContext(), mNativeAd, true);
                if (adFlagLayout != null) {
                    adFlagLayout.addView(adChoicesView);
                }
                mNativeAd.registerViewForInteraction(container, clickviews);
                // The listener is set again after registering, so clicks on the view reach
                // onAdClicked here.
                mNativeAd.setAdListener(this);
                Debug.d("AD_LOG_PL", "fb preload ad register view and set ad listener again");
            }

            //统计展示上报
            ReportHelper.Event param = mHelper.createEvent(engineKey, mReqId, ReportHelper.EventType.imp, mSlot);
            if (param != null) {
                // type=slot is added to the values of both the impression and the click reports.
                // Unlike FBNativeAd, nothing is reported when container is null.
                ContentValues cv=new ContentValues();
                cv.put("type","slot");
                param.putValues(cv);
                mHelper.report(param);
            }
        }
    }

    /**
     * Load outcomes are handled by FBPreloadHelper through NativeAdsManager, so this and
     * onAdLoaded do nothing.
     */
    @Override
    public void onError(Ad ad, AdError error) {

    }

    @Override
    public void onAdLoaded(Ad ad) {

    }

    @Override
    public void onAdClicked(Ad ad) {
        Debug.d("AD_LOG_PL","fb preload ad click");
        if (mEngineListener != null) {
            mEngineListener.onAdClicked(getCurrentCampaign(), mSlot);
        }
        //统计点击上报
        ReportHelper.Event param = mHelper.createEvent(engineKey, mReqId, ReportHelper.EventType.click, mSlot);
        if (param != null) {
            ContentValues cv=new ContentValues();
            cv.put("type","slot");
            param.putValues(cv);
            mHelper.report(param);
        }
    }

    public boolean isNativeOkey(){
        // Stays true after release, since release does not clear mNativeAd.
        return mNativeAd != null;
    }

    @Override
    public void onLoggingImpression(Ad ad) {
        Debug.d("AD_LOG_PL","fb preload ad onLoggingImpression");
    }
}
