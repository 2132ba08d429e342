/*
 * A one-way cancel flag: volatile makes a set from one thread visible to another thread's check,
 * and nothing clears it.
 */
package com.leo.privacyshare.manager.upload;

public class CancelToken {
    private static final String tag = CancelToken.class.getSimpleName();

    private volatile boolean cancelled = false;

    public synchronized final void cancel() {
        cancelled = true;
    }

    public final boolean isCancelled() {
        return cancelled;
    }
}
