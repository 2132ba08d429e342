// Stand-in for Firebase Cloud Messaging (not served): keeps the topics this install subscribed to.
package com.google.firebase.messaging;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private final Set<String> topics = new CopyOnWriteArraySet<>();

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public void subscribeToTopic(String topic) {
        topics.add(topic);
    }
}
