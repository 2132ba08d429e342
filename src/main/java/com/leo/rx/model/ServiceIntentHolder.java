/*
 * Wraps one Intent in a final public field set at construction.
 */
package com.leo.rx.model;

import android.content.Intent;

public class ServiceIntentHolder {
    public final Intent intent;

    public ServiceIntentHolder(Intent intent) {
        this.intent = intent;
    }
}
