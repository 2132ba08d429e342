package com.leo.ad.core;

/**
 * Display styles an ad key can ask for.
 */
public final class AdStyles {

    public static class AdDisplayStyle {
    }
}
