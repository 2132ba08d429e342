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

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        statEventManager.flushEvents();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
