package com.leo.network.request;

import b.d_2;

import com.leo.network.model.ADConfig;
import com.leo.network.model.NotificationADConfig;

import retrofit2.http.GET;
import retrofit2.http.Url;

/**
 * 用于获取广告开关
 */
public interface AdApiService {
    /**
     * 获取各广告位的开关
     */
    @GET
    d_2<ADConfig> getADConfig(@Url String url);

    /**
     * 获取信息流广告的间隔时间
     */
    @GET
    d_2<NotificationADConfig> getNotificationADConfig(@Url String url);
}
