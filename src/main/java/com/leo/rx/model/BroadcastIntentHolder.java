/*
 * Wraps one Intent in a final public field set at construction.
 */
package com.leo.rx.model;

import android.content.Intent;

public class BroadcastIntentHolder {
    public final Intent intent;

    public BroadcastIntentHolder(Intent intent) {
        this.intent = intent;
    }
}
