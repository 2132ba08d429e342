package com.leo.privacyshare.parallaxviewpager;

import android.support.v4.app.Fragment;

/**
 * A tab page of the parallax pager: it reports its scrolling to scrollCallback and scrolls itself
 * when the header moves.
 */
public abstract class ScrollTabHolderFragment extends Fragment {
    protected ScrollCallback scrollCallback;
    protected int position;

    public abstract void adjustScroll(int scrollHeight, int minHeight);
}
