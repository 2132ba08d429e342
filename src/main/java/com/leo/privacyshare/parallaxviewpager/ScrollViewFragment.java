/*
 * Moves a ScrollView tab page to match a shared header height, then tells the scroll callback.
 */
package com.leo.privacyshare.parallaxviewpager;

public class ScrollViewFragment extends ScrollTabHolderFragment {
    public static final String TAG = ScrollViewFragment.class.getSimpleName();

    protected NotifyingScrollView scrollView;

    @Override
    public void adjustScroll(int scrollHeight, int minHeight) {
        if (scrollView == null)
            return;
        // minHeight 300 and scrollHeight 120 scroll to y = 180.
        scrollView.scrollTo(0, minHeight - scrollHeight);
        if (scrollCallback != null) {
            // The zero coordinates carry no movement, so the callback learns only which page
            // position was adjusted.
            scrollCallback.onScrollViewScroll(scrollView, 0, 0, 0, 0, position);
        }
    }
}
