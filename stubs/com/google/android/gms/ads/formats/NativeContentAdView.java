// Stand-in for Google Mobile Ads native formats (not served): the frame of a content ad with its asset views.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.view.View;

public final class NativeContentAdView extends NativeAdView {

    public NativeContentAdView(Context context) {
        super(context);
    }

    public void setLogoView(View view) {
        addAsset(view);
    }
}
