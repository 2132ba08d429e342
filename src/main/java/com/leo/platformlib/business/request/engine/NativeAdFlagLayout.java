package com.leo.platformlib.business.request.engine;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Place in an ad layout that receives the ad network's "ad choices" mark.
 */
public class NativeAdFlagLayout extends FrameLayout {

    public NativeAdFlagLayout(Context context) {
        super(context);
    }

    public NativeAdFlagLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
