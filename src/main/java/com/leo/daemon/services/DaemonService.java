package com.leo.daemon.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Sticky, empty service: its only job is to keep the process alive and be restarted by the system.
 */
public class DaemonService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
