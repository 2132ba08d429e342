package com.leo.push;

import java.util.UUID;

/**
 * The push client's session: one id per process, made on first use and sent with stat events.
 */
final class PushSession {

    private static String sId;

    static synchronized void ensureInitialized() {
        if (sId == null) {
            sId = UUID.randomUUID().toString();
        }
    }

    static synchronized String getId() {
        ensureInitialized();
        return sId;
    }
}
