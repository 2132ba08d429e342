// Stand-in for the MaxSdk ad library (not served): keeps its start settings; with no advertising-id provider on this device the id stays unknown.
package com.leo.leoadlib;

import android.content.Context;

public class MaxSdk {
    private static MaxSdk instance;
    private final Context context;
    private final String packageName;
    private final String appKey;
    private final String channel;

    private MaxSdk(Context context, String packageName, String appKey, String channel) {
        this.context = context;
        this.packageName = packageName;
        this.appKey = appKey;
        this.channel = channel;
    }

    public static synchronized void init(Context context, String packageName, String appKey, String channel) {
        instance = new MaxSdk(context.getApplicationContext(), packageName, appKey, channel);
    }

    public static synchronized MaxSdk getInstance() {
        return instance;
    }

    public void asyncFetchAdverstingId() {
    }
}
