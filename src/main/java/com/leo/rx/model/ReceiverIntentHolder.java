/*
 * Wraps one Intent in a final public field set at construction.
 */
package com.leo.rx.model;

import android.content.Intent;

public class ReceiverIntentHolder {
    public final Intent intent;

    public ReceiverIntentHolder(Intent intent) {
        this.intent = intent;
    }
}
