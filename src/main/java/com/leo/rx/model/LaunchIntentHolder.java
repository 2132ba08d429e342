/*
 * Wraps one Intent in a final public field set at construction.
 */
package com.leo.rx.model;

import android.content.Intent;

public class LaunchIntentHolder {
    public final Intent intent;

    public LaunchIntentHolder(Intent intent) {
        this.intent = intent;
    }
}
