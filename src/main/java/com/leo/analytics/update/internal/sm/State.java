package com.leo.analytics.update.internal.sm;

import android.os.Message;

/**
 * One state of a StateMachine. processMessage returns false to hand the message to the parent.
 */
public class State {

    public void enter() {
    }

    public void exit() {
    }

    public boolean processMessage(Message msg) {
        return false;
    }

    public String getName() {
        String name = getClass().getName();
        return name.substring(name.lastIndexOf('$') + 1);
    }
}
