package com.leo.privacyshare;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Static executors shared by the whole app: background work, file writes, image loading, and
 * posting to the main thread.
 */
public final class TaskExecutor {

    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool();
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private static final ExecutorService IMAGE_LOAD = Executors.newFixedThreadPool(3);
    private static final ExecutorService SECONDARY_IMAGE_LOAD = Executors.newFixedThreadPool(3);
    private static final ExecutorService IMAGE_CACHE = Executors.newFixedThreadPool(2);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private TaskExecutor() {
    }

    /** Runs the task on a background thread. */
    public static void execute(Runnable task) {
        BACKGROUND.execute(task);
    }

    /** Runs the task on the main thread: at once when already there, else posted. */
    public static void runOnMainThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            MAIN.post(task);
        }
    }

    /** Runs the task on the main thread after delayMillis. */
    public static void runDelayed(Runnable task, long delayMillis) {
        MAIN.postDelayed(task, delayMillis);
    }

    /** Drops every main-thread task still waiting to run. */
    public static void release() {
        MAIN.removeCallbacksAndMessages(null);
    }

    /** One thread, so writes run in the order they are handed over. */
    public static Executor getIoExecutor() {
        return IO;
    }

    public static Executor getImageLoadExecutor() {
        return IMAGE_LOAD;
    }

    public static Executor getSecondaryImageLoadExecutor() {
        return SECONDARY_IMAGE_LOAD;
    }

    public static Executor getImageCacheExecutor() {
        return IMAGE_CACHE;
    }
}
