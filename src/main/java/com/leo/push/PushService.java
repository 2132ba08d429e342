package com.leo.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Background service of the push client; owns the push click statistics and posts what is
 * pending when started.
 */
public class PushService extends Service {

    private StatEventManager statEventManager;

    @Override
    public void onCreate() {
        super.onCreate();
        statEventManager = new StatEventManager(this);
        statEventManager.loadEvents();
    }

    /** A tapped push notification starts this service with its message id, app id, click state and loop count. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra("pid")) {
            statEventManager.recordClickEvent(intent.getStringExtra("pid"), intent.getStringExtra("app_id"),
                    intent.getIntExtra("click_state", 0), intent.getIntExtra("loop_count", 0));
        } else {
            statEventManager.flushEvents();
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
