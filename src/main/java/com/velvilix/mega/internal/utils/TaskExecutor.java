/*
 * Holds one scheduled executor whose single daemon thread, named LeoMegaTask, runs submitted tasks
 * one at a time in submission order. Because the thread is a daemon, it does not keep the JVM
 * alive.
 */
package com.velvilix.mega.internal.utils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * One background thread for the SDK's own work (config loading and retries).
 */
public final class TaskExecutor {
    private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "LeoMegaTask");
                    thread.setDaemon(true);
                    return thread;
                }
            });

    private TaskExecutor() {
    }

    public static ScheduledExecutorService getExecutor() {
        return executor;
    }
}
