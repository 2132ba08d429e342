package com.leo.privacyshare;

import android.widget.ImageView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric host: android-gif-drawable's native decoder (an Android .so) cannot load on the JVM, so a
 * GifImageView resource is reported as not decodable as GIF, the library's own path for a plain
 * (PNG) resource: GifImageView then shows it as an ordinary drawable.
 */
@Implements(className = "pl.droidsonroids.gif.GifViewUtils", isInAndroidSdk = false)
public class ShadowGifViewUtils {

    @Implementation
    protected static boolean setResource(ImageView view, boolean isSrc, int resId) {
        return false;
    }
}
