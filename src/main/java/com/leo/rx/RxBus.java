/*
 * Single process-wide bus. post pushes an object into one serialized publish subject, and observe
 * filters that stream by class. Observers receive only objects posted after they subscribe.
 */
package com.leo.rx;

import rx.Observable;
import rx.Subscription;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/** The app's event bus: posted objects reach the observers of their class. */
public class RxBus {
    private static final RxBus INSTANCE = new RxBus();
    /**
     * Serialized so that post can be called from several threads while the subject still delivers
     * one event at a time.
     */
    private final Subject<Object, Object> bus = new SerializedSubject<>(PublishSubject.create());

    public static RxBus getInstance() {
        return INSTANCE;
    }

    public void post(Object event) {
        bus.onNext(event);
    }

    public <T> Observable<T> observe(Class<T> type) {
        // ofType also passes instances of subclasses of the requested type.
        return bus.ofType(type);
    }

    public static void unsubscribeAll(Subscription... subscriptions) {
        if (subscriptions == null) {
            return;
        }
        // Skips entries that are null or already unsubscribed.
        for (Subscription subscription : subscriptions) {
            if (subscription != null && !subscription.isUnsubscribed()) {
                subscription.unsubscribe();
            }
        }
    }
}
