/*
 * Holds the feed ad interval read from a single server key; the value is in seconds, and 0 means
 * no ads.
 */
package com.leo.network.model;

import com.google.gson.annotations.SerializedName;

/**
 * 配置信息流广告间隔时间
 */
public class NotificationADConfig {

    //每个广告间隔时间(单位：秒s), 0代表不显示广告
    @SerializedName("xbase_inform_ad_interval")
    private long adInterval;

    public long getAdInterval() {
        return adInterval;
    }

    public void setAdInterval(long adInterval) {
        this.adInterval = adInterval;
    }
}
