/*
 * Manages a single Facebook native ad for one slot. The SDK NativeAd is created in the
 * constructor, and loadAd starts it and reports a req event. The SDK then calls back into
 * onAdLoaded, onError and onAdClicked on this object. The mAlreadyNotifyUser flag, guarded by this
 * object's lock, lets only the first outcome of a load reach the engine listener. A loaded ad is
 * turned into campaigns through NativeAdInfo, reported as fill, and later wired to a view by
 * registerView, which also reports an impression. destroyPrevious and release tear the SDK ad down
 * and null it, after which loadAd does nothing.
 */
package com.leo.platformlib.business.request.engine.facebook;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.leo.platformlib.LeoAdPlatform;
import com.leo.platformlib.business.request.Campaign;
import com.leo.platformlib.business.request.engine.BaseNativeAd;
import com.leo.platformlib.business.request.engine.EngineListener;
import com.leo.platformlib.business.request.engine.NativeAdFlagLayout;
import com.leo.platformlib.business.request.engine.NativeAdInfo;
import com.leo.platformlib.business.request.report.ReportHelper;
import com.leo.platformlib.tools.BidRequestBuilder;
import com.leo.platformlib.tools.Debug;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FBNativeAd extends BaseNativeAd implements AdListener {

    private NativeAd mNativeAd;
    /**
     * Fallback for registerView when mNativeAd is null; only its first element is used.
     */
    private List<NativeAd> mNativeAds = new ArrayList<>();
    /**
     * Set by the first outcome of a load, whether loaded, error or a thrown load. It is cleared at
     * the start of each loadAd and is read and written only under this object's lock.
     */
    private boolean mAlreadyNotifyUser;
    private final Context mContext;
    private static final String TAG = "FACEBOOK_AD_DEBUG";

    public FBNativeAd(String slot, String placementId) {
        mContext = LeoAdPlatform.getAppContext();
        mSlot = slot;
        Debug.d("AD_LOG_PL", "实际的广告申请 facebook placementId 号为： " + placementId);
        engineKey = "facebook";
        mNativeAd = new NativeAd(mContext, placementId);
    }

    @Override
    public void loadAd() {
        if (mNativeAd != null) {
            Debug.d(TAG, "FBNativeAd: loadAd() called");

            // Resetting under the lock lets a new load notify again even though the previous one
            // already did.
            synchronized (this) {
                mAlreadyNotifyUser = false;
            }

            try {
                mNativeAd.setAdListener(this);
                mNativeAd.loadAd();

                // The request id is set after the SDK load has been started, and the bid JSON is
                // attached to the req event.
                JSONObject bidRequest = BidRequestBuilder.createBidRequest(LeoAdPlatform.getAppContext());
                setReqId(bidRequest.optString("id"));

                ReportHelper.Event param = mHelper.createEvent(engineKey, mReqId, ReportHelper.EventType.req, mSlot);
                if (param != null) {
                    param.attachRequest(bidRequest);
                    mHelper.report(param);
                }
            } catch (Exception e) {

                e.printStackTrace();
                // A callback may already have notified the listener; the flag stops this failure
                // from becoming a second outcome.
                synchronized (this) {
                    if (mAlreadyNotifyUser) {
                        return;
                    }
                    mAlreadyNotifyUser = true;
                }
                if (mEngineListener != null) {
                    mEngineListener.onAdFailed("facebook", e.getMessage() != null ? e.getMessage() : "");
                }
            }
        }
    }

    public void destroyPrevious() {
        if (mNativeAd != null) {
            Debug.v(TAG, "FBNativeAd: new Ad arrived, destroy old one");
            // Clearing the listener before destroy means the old ad no longer calls back into this
            // object.
            mNativeAd.unregisterView();
            mNativeAd.setAdListener(null);
            mNativeAd.destroy();
            mNativeAd = null;
        }
    }

    @Override
    public void unregisterView() {
        if (mNativeAd != null) {
            mNativeAd.unregisterView();
        }
    }

    @Override
    public void release() {
        Debug.d("AD_LOG_PL", "facebook engine abandon");
        if (mNativeAd != null) {
            destroyPrevious();
        }
    }

    @Override
    public void onError(Ad ad, AdError error) {
        synchronized (this) {
            if (mAlreadyNotifyUser) {
                return;
            }
            mAlreadyNotifyUser = true;
        }

        // The ad passed to the callback is torn down, not mNativeAd. The listener is told only
        // when that ad is non-null, with an empty message if error is null.
        NativeAd theAd = (NativeAd) ad;
        if (theAd != null) {
            theAd.setAdListener(null);
            theAd.destroy();

            if (mEngineListener != null) {
                String errorMsg = error != null ? error.getErrorMessage() : "";
                mEngineListener.onAdFailed("facebook", errorMsg);
            }
        }
    }

    @Override
    public void onAdLoaded(Ad ad) {
        synchronized (this) {
            if (mAlreadyNotifyUser) {
                return;
            }
            mAlreadyNotifyUser = true;
        }

        NativeAd nativeAd = (NativeAd) ad;
        Debug.d(TAG, "FBNativeAd[" + nativeAd.getId() + "]: onAdLoaded() called");
        // If the SDK reports an ad other than the one held, the held one is destroyed and
        // replaced, and the listener is set again on the ad adopted.
        if (nativeAd != mNativeAd) {
            destroyPrevious();
        }
        mNativeAd = nativeAd;
        mNativeAd.setAdListener(this);
        // Title, call to action, subtitle, icon and cover URLs are copied into NativeAdInfo, which
        // Campaign.fromFbSDK turns into the campaignList that getData returns.
        NativeAdInfo adNative = new NativeAdInfo();
        adNative.title = (mNativeAd.getAdTitle());
        adNative.callToAction = (mNativeAd.getAdCallToAction());
        adNative.subtitle = (mNativeAd.getAdSubtitle());
        adNative.iconUrl = (mNativeAd.getAdIcon().getUrl());
        adNative.coverUrl = (mNativeAd.getAdCoverImage().getUrl());

        campaignList = Campaign.fromFbSDK(adNative);
        // Fill is reported before the listener hears of the load.
        ReportHelper.Event param = mHelper.createEvent(engineKey, mReqId, ReportHelper.EventType.fill, mSlot);
        if (param != null) {
            mHelper.report(param);
        }

        if (mEngineListener != null) {
            mEngineListener.onAdLoaded();
        }
    }

    @Override
    public void onLoggingImpression(Ad ad) {
        Debug.d("AD_LOG_PL", "fb ad onLoggingImpression");
    }

    @Override
    public List<Campaign> getData() {
        return campaignList;
    }

    @Override
    public boolean readyToShow() {
        // After release mNativeAd is null, so a released ad is not ready; otherwise the SDK's own
        // loaded state decides.
        return mNativeAd == null ? false : mNativeAd.isAdLoaded();
    }

    @Override
    public void registerView(ViewGroup container, Campaign campaign) {

    }

    @Override
    public void registerView(ViewGroup rootView, ViewGroup container, Campaign campaign) {
        // The impression is reported before any view work, even when container is null.
        ReportHelper.Event param = mHelper.createEvent(engineKey, mReqId, ReportHelper.EventType.imp, mSlot);
        if (param != null) {
            mHelper.report(param);
        }

        if (container != null) {
            NativeAdFlagLayout adFlagLayout = null;
            List<View> clickviews = new ArrayList<View>();
            int childCount = container.getChildCount();
            // Each direct child that is a NativeAdFlagLayout is emptied and kept to host the
            // AdChoices view, and the last such child wins. Every other child becomes a click
            // view; for example, children [image, flag layout, button] give click views [image,
            // button].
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
            } else if (mNativeAds.size() > 0) {
                NativeAd nativeAd = mNativeAds.get(0);
                AdChoicesView adChoicesView = new AdChoicesView(container.getContext(), nativeAd, true);
                if (adFlagLayout != null) {
                    adFlagLayout.addView(adChoicesView);
                }
                nativeAd.registerViewForInteraction(container, clickviews);
            }
        }
    }

    @Override
    public void onAdClicked(Ad ad) {
        // The listener is told of the click before the click event is reported.
        if (mEngineListener != null) {
            mEngineListener.onAdClicked(getCurrentCampaign(), mSlot);
        }

        ReportHelper.Event param = mHelper.createEvent(engineKey, mReqId, ReportHelper.EventType.click, mSlot);
        if (param != null) {
            mHelper.report(param);
        }
    }

    @Override
    public void setEngineListener(EngineListener engineListener) {
        mEngineListener = engineListener;
    }

    @Override
    public void abort() {

    }

}
