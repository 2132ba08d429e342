/*
 * Broadcasts incoming chat messages through the single Instance: listeners add and remove
 * themselves, and dispatchMessage hands each message to every listener in registration order on
 * the calling thread.
 */
package com.leo.privacyshare.chat.message;

import com.leo.privacyshare.chat.model.ChatMessage;

import java.util.ArrayList;
import java.util.List;

public enum MessageNotifier {

    Instance;

    public interface MessageListener {
        void getMessage(ChatMessage message);
    }

    private List<MessageListener> listeners;

    public final void addListener(MessageListener listener) {
        // Created on first registration; the contains check keeps a listener from being added
        // twice.
        if (listeners == null) {
            listeners = new ArrayList<MessageListener>();
        }

        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public final void removeListener(MessageListener listener) {
        if (listeners != null && listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    public final void dispatchMessage(ChatMessage message) {
        // Before any listener is added, dispatch does nothing.
        if (listeners != null) {
            for (MessageListener listener : listeners) {
                listener.getMessage(message);
            }
        }
    }

}
