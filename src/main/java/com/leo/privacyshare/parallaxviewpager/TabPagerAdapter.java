/*
 * Fragment pager adapter whose page count is fixed when it is built; subclasses supply the pages
 * through getItem.
 */
package com.leo.privacyshare.parallaxviewpager;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

public abstract class TabPagerAdapter extends FragmentPagerAdapter {
    private int count;
    public TabPagerAdapter(FragmentManager fm, int count) {
        super(fm);
        this.count = count;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object obj = super.instantiateItem(container, position);
        return obj;
    }
    @Override
    public int getCount() {
        return count;
    }
    /**
     * POSITION_NONE tells the ViewPager that every item has moved, so notifyDataSetChanged makes
     * it destroy and re-instantiate each page instead of keeping it.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
