/*
 * Sets up several analytics, update and push libraries in one place and forwards app events to
 * them. init configures Baidu Mobile Statistics, a second StatService, LeoAgent with its update
 * engine, and PushManager. The event methods report to both stat services through the App
 * singleton, and onResume and onPause forward Activity lifecycle calls to both. Run init before
 * the other methods so the services they call are configured.
 */
package com.leo.privacyshare.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.baidu.mobstat.SendStrategyEnum;
import com.baidu.mobstat.StatService;
import com.leo.analytics.LeoAgent;
import com.leo.privacyshare.App;
import com.leo.privacyshare.sdk.update.UpdateUiHelper;
import com.leo.privacyshare.utils.AppCommonUtils;
import com.leo.privacyshare.utils.AppLog;
import com.leo.push.PushManager;

public final class SdkWrapper {

    public static void init(Context context) {
        StatService.setAppKey(AppCommonUtils.getMtjKey(context));
        // 填写百度移动统计之渠道id
        StatService.setAppChannel(context, "S1G2X1000001", true);
        // session间隔时间 单位秒
        StatService.setSessionTimeOut(30);
        StatService.setOn(context, 1);
        // 设置发送策略:启动时发送
        StatService.setSendLogStrategy(context, SendStrategyEnum.APP_START, 1, false);
        StatService.setLogSenderDelayed(5);

        com.leo.stat.StatService.setAppId("YOUR_APP_ID");
        // If setting the market id throws, a fallback id is set, so the second stat service always
        // has one before initialize runs.
        try {
            com.leo.stat.StatService.setMarketId("S1G2X1000001");
        } catch (Exception e) {
            com.leo.stat.StatService.setMarketId("0000a");
        }
        com.leo.stat.StatService.setsDebugLevel(Log.ERROR);
        com.leo.stat.StatService.initialize(context);
        try {
            // Only Resources.NotFoundException triggers the fallback channel id; any other
            // exception leaves init.
            LeoAgent.init(context, "S1G2X1000001", "YOUR_APP_ID");
        } catch (Resources.NotFoundException e) {
            LeoAgent.init(context, "0000a", "YOUR_APP_ID");
        }
        LeoAgent.setDebugLevel(Log.DEBUG);
        LeoAgent.initUpdateEngine(UpdateUiHelper.getInstance(context), true, false);
        PushManager.getInstance(context).setDebugLevel(Log.ERROR);
        try {
            // getIdentifier returns 0 when no drawable of that name exists, and that 0 is passed
            // to setIcon as is.
            int icon = context.getResources().getIdentifier("ic_launcher", "drawable", context.getPackageName());
            PushManager.getInstance(context).setIcon(icon);
        } catch (Resources.NotFoundException e) {
            AppLog.verbose("SDKWrapper", "failed to get ICON");
        }
        // resource ids used by the push notification
        PushManager.getInstance(context).startPush("S1G2X1000001",
                2130903131,
                2131493334,
                2131493335);
    }

    public static void checkForceUpdate() {
        AppLog.debug("SDKWrapper", "checkForceUpdate called");
        LeoAgent.checkForceUpdate();
    }

    public static void onEvent(String eventID) {
        App application = App.getInstance();
        // Baidu gets a null label while the second service gets an empty string; the id is then
        // logged.
        StatService.onEvent(application, eventID, null);
        com.leo.stat.StatService.onEvent(application, eventID, "");
        AppLog.debug("SDKWrapper", eventID);
    }

    public static void onEventWithLabel(String eventID, String label) {
        App application = App.getInstance();
        // Same as onEvent, but the label goes to both services and is logged after a slash.
        StatService.onEvent(application, eventID, label);
        com.leo.stat.StatService.onEvent(application, eventID, label);
        AppLog.verbose("SDKWrapper", eventID, "/"+label);

    }

    public static void onResume(Activity activity) {
        // Any exception is caught and logged so it never reaches the activity; if Baidu throws,
        // the second service's onResume is skipped.
        try {
            StatService.onResume(activity);
            com.leo.stat.StatService.onResume(activity);
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.debug("SDKWrapper", "onResume -> " + e.getLocalizedMessage());
        }
    }

    public static void onPause(Activity activity) {
        // Same catch-and-log handling as onResume; if Baidu throws, the second service's onPause
        // is skipped.
        try {
            StatService.onPause(activity);
            com.leo.stat.StatService.onPause(activity);
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.debug("SDKWrapper", "onPause -> " + e.getLocalizedMessage());
        }
    }
}
