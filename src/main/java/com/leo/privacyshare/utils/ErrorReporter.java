package com.leo.privacyshare.utils;

import com.leo.privacyshare.sdk.SdkWrapper;

/**
 * Records faults seen at run time as statistics events.
 */
public final class ErrorReporter {

    private ErrorReporter() {
    }

    /** Records that a screen was asked to act on data it did not hold. */
    public static void reportMissingData() {
        SdkWrapper.onEvent("data_missing");
    }
}
