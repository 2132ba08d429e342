// Stand-in for Google Mobile Ads native formats (not served): the frame of an app-install ad with its asset views.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.view.View;

public final class NativeAppInstallAdView extends NativeAdView {

    public NativeAppInstallAdView(Context context) {
        super(context);
    }

    public void setIconView(View view) {
        addAsset(view);
    }
}
