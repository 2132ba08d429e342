package com.leo.network;

import rx.Subscriber;

/**
 * Subscriber for xBase replies: a refusal with reason "401" or "463" (the session is no longer
 * valid) also calls onAccountSessionInvalid().
 */
public class XbaseSubscriber<T> extends Subscriber<T> {

    @Override
    public void onNext(T t) {
        if (t instanceof OkJson) {
            OkJson<?> json = (OkJson<?>) t;
            if (!json.ok && ("401".equals(json.reason) || "463".equals(json.reason))) {
                onAccountSessionInvalid();
            }
        }
    }

    @Override
    public void onError(Throwable e) {
    }

    @Override
    public void onCompleted() {
    }

    public void onAccountSessionInvalid() {
    }
}
