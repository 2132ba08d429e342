package com.leo.privacyshare.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The app's ViewPager for the full-screen viewers, declared in layouts by this name.
 */
public class LeoViewPager extends ViewPager {
    public LeoViewPager(Context context) {
        super(context);
    }

    public LeoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
