package com.leo.daemon.services;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.leo.daemon.DaemonManager;

/**
 * Periodic job (id 1) that restarts the daemon service if the system stopped it.
 */
public class LeoJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        DaemonManager.getInstance().startCoreService();
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
