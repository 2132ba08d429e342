package com.leo.privacyshare.utils;

import android.os.Looper;

/**
 * Thread assertions.
 */
public final class ThreadUtils {

    private ThreadUtils() {
    }

    /** Throws IllegalStateException with the message when not called on the main thread. */
    public static void checkMainThread(String message) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException(message);
        }
    }
}
