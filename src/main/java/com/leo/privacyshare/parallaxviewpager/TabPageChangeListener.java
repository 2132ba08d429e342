/*
 * Page-change listener for a ViewPager that holds the pager, its TabPagerAdapter and the page
 * count read when it is built.
 */
package com.leo.privacyshare.parallaxviewpager;

import android.support.v4.view.ViewPager;

public class TabPageChangeListener
        implements ViewPager.OnPageChangeListener
{
    public static final String TAG = TabPageChangeListener.class.getSimpleName();

    protected TabPagerAdapter pagerAdapter;
    protected ViewPager viewPager;
    protected int pageCount;

    public TabPageChangeListener(ViewPager vp, TabPagerAdapter adapter) {
        viewPager = vp;
        pagerAdapter = adapter;
        // The adapter must be non-null here, and the count is read only once, so later changes to
        // the adapter's count are not seen.
        pageCount = pagerAdapter.getCount();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
