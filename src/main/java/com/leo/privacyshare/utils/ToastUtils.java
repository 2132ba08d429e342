/*
 * Shows a short toast for a string resource from any thread by posting the work to the main thread
 * through TaskExecutor, with the application as context.
 */
package com.leo.privacyshare.utils;

import android.widget.Toast;

import com.leo.privacyshare.App;
import com.leo.privacyshare.TaskExecutor;

/**
 * Short toasts from any thread.
 */
public final class ToastUtils {

    private ToastUtils() {
    }

    public static void showToast(final int resId) {
        TaskExecutor.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(App.getInstance(), resId, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
