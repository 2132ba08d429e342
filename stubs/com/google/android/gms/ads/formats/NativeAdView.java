// Stand-in for Google Mobile Ads native formats (not served): the frame that shows a native ad; a tap on an asset view clicks the ad.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class NativeAdView extends FrameLayout {
    final List<View> assets = new ArrayList<>();

    public NativeAdView(Context context) {
        super(context);
    }

    public void setNativeAd(final NativeAd ad) {
        for (View v : assets) {
            v.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    ad.performClick(null);
                }
            });
        }
    }

    public void setHeadlineView(View view) {
        addAsset(view);
    }

    public void setBodyView(View view) {
        addAsset(view);
    }

    public void setCallToActionView(View view) {
        addAsset(view);
    }

    public void setImageView(View view) {
        addAsset(view);
    }

    void addAsset(View view) {
        if (view != null) assets.add(view);
    }
}
