/*
 * requestSquareData is static and needs no instance. It adds the shared header map, runs the call
 * on the io scheduler, and returns the Subscription so the caller can unsubscribe.
 */
package com.leo.privacyshare.square;

import com.leo.network.OkJson;
import com.leo.network.XBaseHeader;
import com.leo.network.XbaseRequestClient;
import com.leo.network.XbaseSubscriber;
import com.leo.network.response.SquareDataResponse;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Client for the discovery square: GET /squares/show?country=, answered on the main thread.
 */
public class SquareApi {
    private static SquareApi instance;

    /**
     * Synchronized lazy creation, so concurrent first calls share one instance.
     */
    public static synchronized SquareApi getInstance() {
        if (instance == null) {
            instance = new SquareApi();
        }
        return instance;
    }

    /**
     * The subscriber's callbacks run on the main thread; unsubscribing through the returned
     * Subscription stops delivery.
     */
    public static Subscription requestSquareData(String country, XbaseSubscriber<OkJson<SquareDataResponse>> subscriber) {
        return XbaseRequestClient.Instance.getXBaseApiService()
                .getSquares(XBaseHeader.Instance.getHeadersMap(), country)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }
}
