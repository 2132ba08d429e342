/*
 * Reports a login failure to the listener set on the AccountManager from LeoMegaConfig, wrapping
 * the message in a MegaException.
 */
package com.velvilix.mega.internal;

import com.velvilix.mega.AccountManager;
import com.velvilix.mega.AccountProxy;
import com.velvilix.mega.LeoMegaConfig;
import com.velvilix.mega.MegaException;

public final class FailureNotifier {
    public static void notifyFailure(final AccountProxy accountProxy, final String errorMessage) {
        final AccountManager.AccountListener listener = LeoMegaConfig.getAccountManager().getListener();
        // With no listener set, the failure is silently dropped.
        if (listener != null) {
            listener.onFailure(accountProxy, new MegaException(errorMessage));
        }
    }
}
