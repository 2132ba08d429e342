package com.leo.privacyshare.utils;

import android.app.Notification;
import android.graphics.BitmapFactory;

import com.leo.privacyshare.App;

/**
 * Notification helpers.
 */
public final class NotificationUtils {

    private NotificationUtils() {
    }

    /** Sets the notification's large icon from a drawable resource. */
    public static void setIcon(Notification notification, int drawableRes) {
        notification.largeIcon = BitmapFactory.decodeResource(App.getInstance().getResources(), drawableRes);
    }
}
