package com.leo.network.request;

import rx.Observable;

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
    Observable<ADConfig> getADConfig(@Url String url);

    /**
     * 获取信息流广告的间隔时间
     */
    @GET
    Observable<NotificationADConfig> getNotificationADConfig(@Url String url);
}
