// Stand-in for Baidu Mobile Stat (not served): records events and page visits in memory; nothing is sent.
package com.baidu.mobstat;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class StatService {
    private static final List<String[]> EVENTS = new ArrayList<>();
    private static String appKey;
    private static String channel;
    private static int sessionTimeout;

    public static synchronized void setAppKey(String key) {
        appKey = key;
    }

    public static synchronized void setAppChannel(Context context, String appChannel, boolean saveChannel) {
        channel = appChannel;
    }

    public static synchronized void setSessionTimeOut(int seconds) {
        sessionTimeout = seconds;
    }

    /** Crash reporting switch; crashes are not collected here. */
    public static void setOn(Context context, int exceptionLogType) {
    }

    /** Sending strategy; the events stay in memory, so there is nothing to send. */
    public static void setSendLogStrategy(Context context, SendStrategyEnum strategy, int intervalHours, boolean onlyWifi) {
    }

    public static void setLogSenderDelayed(int seconds) {
    }

    public static synchronized void onEvent(Context context, String eventId, String label) {
        EVENTS.add(new String[]{String.valueOf(System.currentTimeMillis()), eventId, label});
    }

    public static synchronized void onResume(Context context) {
        EVENTS.add(new String[]{String.valueOf(System.currentTimeMillis()), "page_start", context.getClass().getName()});
    }

    public static synchronized void onPause(Context context) {
        EVENTS.add(new String[]{String.valueOf(System.currentTimeMillis()), "page_end", context.getClass().getName()});
    }
}
