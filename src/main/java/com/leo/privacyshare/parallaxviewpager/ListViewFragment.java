/*
 * Keeps a list tab page in step with a shared scroll height by placing the list's second row that
 * many pixels from the top.
 */
package com.leo.privacyshare.parallaxviewpager;

import android.widget.ListView;

public class ListViewFragment extends ScrollTabHolderFragment {
    protected ListView listView;
    @Override
    public void adjustScroll(int scrollHeight, int minHeight) {
        if (listView == null)
            return;
        // Skips only when the height is 0 and the list is already scrolled past its first row.
        if (scrollHeight != 0 || listView.getFirstVisiblePosition() <= 0) {
            listView.setSelectionFromTop(1, scrollHeight);
        }
    }
}
