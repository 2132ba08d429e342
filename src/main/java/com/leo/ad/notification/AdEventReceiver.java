/*
 * Routes ad alarms and notification broadcasts by action string. The two scheduling actions set
 * AlarmManager alarms that broadcast back to this same receiver. The execute action runs
 * NotificationAdManager.checkAndPreload, and the click and delete actions from the ad notification
 * are passed to that manager. A null intent or an unknown action is ignored.
 */
package com.leo.ad.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import com.leo.privacyshare.App;
import com.leo.privacyshare.utils.AppLog;

public class AdEventReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.leo.commonadimpl.action.SCHEDULE_CACHE_CHECKING".equals(action)) {
                final AlarmManager alarmManager = (AlarmManager) context
                        .getSystemService(Context.ALARM_SERVICE);
                // Request code 0 with no flags: setting an alarm with an equal PendingIntent
                // cancels the earlier one, so repeated scheduling keeps only the latest one-hour
                // alarm.
                final PendingIntent p = PendingIntent.getBroadcast(context, 0,
                        new Intent(context, AdEventReceiver.class)
                                .setAction("com.leo.commonadimpl.action.CHECK_AD_CACHE"), 0);
                alarmManager.set(AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis() + DateUtils.HOUR_IN_MILLIS, p);
            } else if ("com.leo.commonadimpl.action.SCHEDULE_SCREEN_ON_TASK".equals(action)) {
                String type = intent.getStringExtra("key_screen_on_task_type");
                AppLog.debug("native ad", "schedule screen on task:" + type);
                // A separate request code per task type keeps one pending alarm per type, because
                // the type extra alone does not make PendingIntents distinct. For example, two
                // "type_notification_ad" schedules share code 4098 and the second replaces the
                // first; a missing or other type uses 4097.
                int requestCode = 4097;
                if ("type_full_screen_ad".equals(type)) {
                    requestCode = 256;
                } else if ("type_notification_ad".equals(type)) {
                    requestCode = 4098;
                }
                final AlarmManager alarmManager = (AlarmManager) context
                        .getSystemService(Context.ALARM_SERVICE);
                final PendingIntent p = PendingIntent.getBroadcast(context, requestCode,
                        new Intent(context, AdEventReceiver.class)
                                .setAction("com.leo.commonadimpl.action.EXECUTE_SCREEN_ON_TASK")
                                .putExtra("key_screen_on_task_type", type),
                        PendingIntent.FLAG_ONE_SHOT);
                // Fires ten minutes from now and wakes the device; FLAG_ONE_SHOT lets this
                // PendingIntent be sent only once.
                alarmManager.set(AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis() + DateUtils.MINUTE_IN_MILLIS * 10, p);
            } else if ("com.leo.commonadimpl.action.EXECUTE_SCREEN_ON_TASK".equals(action)) {
                // The type extra is not read here, so every screen-on task runs the same check and
                // preload.
                NotificationAdManager.checkAndPreload();
            } else if ("com.leo.commonadimpl.action.NOTIFICATION_AD_CLICKED".equals(action)) {
                NotificationAdManager manager = NotificationAdManager.getInstance();
                AppLog.debug("native ad", "perform notification ad click");
                // Passes the application context, so showAd has to start its activity with
                // FLAG_ACTIVITY_NEW_TASK.
                manager.showAd(App.getInstance());
            } else if ("com.leo.commonadimpl.action.NOTIFICATION_AD_DELETED".equals(action)) {
                NotificationAdManager.getInstance();
                NotificationAdManager.onNotificationDeleted();
            }
        }
    }
}
