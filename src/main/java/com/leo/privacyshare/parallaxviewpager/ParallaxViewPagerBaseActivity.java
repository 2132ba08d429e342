/*
 * Abstract support-library activity base that takes ScrollCallback events from its tab pages; TAG
 * holds its simple class name.
 */
package com.leo.privacyshare.parallaxviewpager;

import android.support.v4.app.FragmentActivity;

public abstract class ParallaxViewPagerBaseActivity extends FragmentActivity
        implements ScrollCallback {
    public static final String TAG = ParallaxViewPagerBaseActivity.class.getSimpleName();
}
