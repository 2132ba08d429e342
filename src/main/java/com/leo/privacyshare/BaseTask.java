package com.leo.privacyshare;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A small AsyncTask: doInBackground runs on TaskExecutor's background threads; progress and the
 * result are delivered on the main thread. The array handed to execute or publishProgress is
 * passed on as it is.
 */
public abstract class BaseTask<P, Pr, R> {

    private static final AtomicInteger RUNNING = new AtomicInteger();

    /** How many tasks are between execute and the end of doInBackground. */
    public static int getTaskCount() {
        return RUNNING.get();
    }

    protected abstract R doInBackground(Object... params);

    protected void onProgressUpdate(Object... values) {
    }

    protected void onPostExecute(R result) {
    }

    protected final void publishProgress(final Object... values) {
        TaskExecutor.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                onProgressUpdate(values);
            }
        });
    }

    @SafeVarargs
    public final BaseTask<P, Pr, R> execute(final P... params) {
        RUNNING.incrementAndGet();
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final R result;
                try {
                    result = doInBackground((Object[]) params);
                } finally {
                    RUNNING.decrementAndGet();
                }
                TaskExecutor.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result);
                    }
                });
            }
        });
        return this;
    }
}
