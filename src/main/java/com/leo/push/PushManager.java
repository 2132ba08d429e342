/*
 * Process-wide singleton holding the application context. Its setters write into the "leo_push"
 * preferences. startPush stores the channel and notification layout ids before it asks to start
 * PushService.
 */
package com.leo.push;

import android.content.Context;
import android.content.Intent;

import com.leo.push.util.PushLog;

/**
 * Push client entry: keeps the channel and the notification resources (icon, layout, title and
 * content view ids) in the push preferences and starts the PushService.
 */
public final class PushManager {

    private static PushManager sInstance;
    private final Context mContext;

    private PushManager(Context context) {
        // Keeps the application context, so the singleton does not hold on to the caller's
        // Activity.
        mContext = context.getApplicationContext();
    }

    /**
     * Synchronized so that two racing first calls create only one instance. Later calls ignore the
     * context they pass.
     */
    public static synchronized PushManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PushManager(context);
        }
        return sInstance;
    }

    public void setDebugLevel(int level) {
        PushLog.setLevel(level);
    }

    public void setIcon(int icon) {
        mContext.getSharedPreferences("leo_push", Context.MODE_PRIVATE).edit()
                .putInt("icon", icon).apply();
    }

    public void startPush(String channel, int layoutId, int titleId, int contentId) {
        mContext.getSharedPreferences("leo_push", Context.MODE_PRIVATE).edit()
                .putString("channel", channel)
                .putInt("layout", layoutId)
                .putInt("title_id", titleId)
                .putInt("content_id", contentId)
                .apply();
        mContext.startService(new Intent(mContext, PushService.class));
    }
}
