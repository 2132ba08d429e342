package com.leo.platformlib.business.request.engine;

import android.view.ViewGroup;

import com.leo.platformlib.business.request.Campaign;
import com.leo.platformlib.business.request.report.ReportHelper;

import java.util.List;

/**
 * One ad network ad for a slot: loads, hands its campaigns out, binds to views and reports its
 * request, fill, impression and click events through its ReportHelper.
 */
public abstract class BaseNativeAd {

    protected String mSlot;
    protected String engineKey;
    protected String mReqId;
    protected ReportHelper mHelper = new ReportHelper();
    protected List<Campaign> campaignList;
    protected EngineListener mEngineListener;

    public abstract void loadAd();

    public abstract void release();

    public abstract List<Campaign> getData();

    public abstract void abort();

    public abstract void setEngineListener(EngineListener engineListener);

    protected abstract boolean readyToShow();

    public abstract void registerView(ViewGroup container, Campaign campaign);

    public abstract void registerView(ViewGroup rootView, ViewGroup container, Campaign campaign);

    public void unregisterView() {
    }

    public void setReqId(String reqId) {
        mReqId = reqId;
    }

    public Campaign getCurrentCampaign() {
        return campaignList != null && !campaignList.isEmpty() ? campaignList.get(0) : null;
    }

    /**
     * Impressions reported for this ad so far.
     */
    public int getAdShowCount() {
        return mHelper.getImpressionCount();
    }
}
