// Stand-in for Google Mobile Ads native formats (not served): a loaded native ad and its images.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;

public abstract class NativeAd {

    /** Called when one of the ad's views is tapped. */
    public abstract void performClick(Bundle clickData);

    public abstract static class Image {
        public abstract Drawable getDrawable();

        public abstract Uri getUri();
    }
}
