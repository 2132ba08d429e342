/*
 * Re-sends a failed batch's ids and events through its StatEventManager with one retry fewer, so
 * postEvents eventually stops.
 */
package com.leo.push;

final class RetryPostRunnable implements Runnable {
    final PostEventsTask task;

    RetryPostRunnable(PostEventsTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        this.task.owner.postEvents(this.task.ids, this.task.events, this.task.retriesLeft - 1);
    }
}
