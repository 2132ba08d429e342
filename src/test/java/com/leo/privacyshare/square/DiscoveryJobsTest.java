/*
 * Robolectric tests of the discovery tab: the square list, a category's pages, the code and
 * Facebook buttons, the web page screen and the install-referrer broadcast. Every test signs up
 * first, may create public bases through BaseManager, opens HomeActivity with choose_tab 3, and
 * then reads the views. Robolectric gives no frame, so layout measures the window at 480 by 800;
 * only after that does a RecyclerView attach rows that findText, showRow and header can search.
 * Waits poll with TestServer.await, because the server answers come back asynchronously.
 */
package com.leo.privacyshare.square;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.leo.privacyshare.R;
import com.leo.privacyshare.SettingsStore;
import com.leo.privacyshare.TestServer;
import com.leo.privacyshare.base.BaseManager;
import com.leo.privacyshare.base.InputBaseCodeActivity;
import com.leo.privacyshare.base.MyBaseBean;
import com.leo.privacyshare.basedetail.BaseDetailActivity;
import com.leo.privacyshare.ui.activity.HomeActivity;
import com.leo.privacyshare.utils.PrefsUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.leo.privacyshare.FreshAppRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Discovery: the square tab, a category's bases, the web page and the install-referrer link. */
@RunWith(FreshAppRunner.class)
public class DiscoveryJobsTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so every test starts with an account signed up on the test
        // server.
        TestServer.signUp();
    }

    /** Creates a public base through the app and returns it as the server answered. */
    public static MyBaseBean createPublicBase(String name) throws Exception {
        final MyBaseBean[] created = {null};
        // The callback stores the base the server returned; a failed creation leaves the slot
        // null, so the wait below does not end on failure.
        BaseManager.getInstance().createBase(name, "", false, true, (success, reason, base, error) -> created[0] = base);
        TestServer.await(() -> created[0] != null);
        return created[0];
    }

    /** Lays the window out at phone size, as a frame would. */
    public static void layout(View view) {
        // Measuring from the root lays out the whole window, which makes a RecyclerView bind the
        // rows that fit in its 800-pixel height.
        View root = view.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    /** HomeActivity opened on its discovery tab. */
    static HomeActivity openDiscovery() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("choose_tab", 3);
        return Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
    }

    public static TextView findText(View view, String text) {
        // Depth-first search in child order: the first view whose whole text matches wins, and
        // null means no attached view shows it.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The row of the named base, scrolled into view. */
    static TextView showRow(RecyclerView list, String name) {
        // Rows are searched only among those attached after the scroll to the last position and
        // the layout; a row not attached yields null, and the caller's await tries again.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        layout(list);
        return findText(list, name);
    }

    @Test
    public void squareTabShowsBasesCategoriesAndBannerRefreshesAndRetries() throws Exception {
        String name = "Square " + System.nanoTime();
        createPublicBase(name);
        SettingsStore.getInstance().setAccountCountry("DE");
        HomeActivity home = openDiscovery();
        View discovery = home.findViewById(R.id.fragment_discovery_container);
        assertEquals(View.VISIBLE, discovery.getVisibility());
        final RecyclerView list = (RecyclerView) discovery.findViewById(R.id.square_list);
        // The new base may appear only after the list has loaded, so the lookup repeats until the
        // row is found.
        TestServer.await(() -> showRow(list, name) != null);
        // the category grid heads the list, filled from the server's categories
        assertEquals(3, ((GridView) header(list, GridView.class)).getAdapter().getCount());

        // pull to refresh (the fragment is the swipe layout's listener) shows a base made since
        String later = "Later " + System.nanoTime();
        createPublicBase(later);
        ((SquareFragment) home.getSupportFragmentManager().findFragmentById(R.id.fragment_discovery_container)).onRefresh();
        TestServer.await(() -> showRow(list, later) != null);

        // another country with the server unreachable: the retry layout; retry loads again, now with the banner ad
        TestServer.await(() -> PrefsUtils.getInt("ad.discovery.banner") == 1);
        String server = System.getProperty("xbase.server");
        // The real address is kept so that it can be restored before the retry.
        System.setProperty("xbase.server", "http://127.0.0.1:1");
        SettingsStore.getInstance().setAccountCountry("FR");
        // Going to the gallery tab and back to discovery makes the square load again, this time
        // for FR with no server.
        TestServer.tap(home.findViewById(R.id.tab_gallery));
        TestServer.tap(home.findViewById(R.id.tab_discovery));
        View error = discovery.findViewById(R.id.error_layout);
        TestServer.await(() -> error.getVisibility() == View.VISIBLE);
        System.setProperty("xbase.server", server);
        // With the address restored, retry loads successfully, hiding the error layout and adding
        // the ad row.
        TestServer.tap(discovery.findViewById(R.id.square_retry_tv));
        // the ad slot heads the list once the stored ad config turns the banner on
        TestServer.await(() -> error.getVisibility() == View.GONE && header(list, RelativeLayout.class) != null);
        assertEquals("FR", SettingsStore.getInstance().getAccountCountry());
    }

    /** The header row (ad or category grid) of the given type, or null. */
    private static View header(RecyclerView list, Class<?> type) {
        // Both the ad row and the grid row can head the list, so positions 0 and 1 are checked
        // after scrolling to the top; the wanted view is each row's first child.
        list.scrollToPosition(0);
        layout(list);
        for (int i = 0; i < 2; i++) {
            View row = list.getLayoutManager().findViewByPosition(i);
            if (row instanceof ViewGroup && type.isInstance(((ViewGroup) row).getChildAt(0))) {
                return ((ViewGroup) row).getChildAt(0);
            }
        }
        return null;
    }

    @Test
    public void categoryListsBasesTwentyAPageAndOpensOne() throws Exception {
        for (int i = 0; i < 21; i++) {
            createPublicBase("Classify " + i);
        }
        HomeActivity home = openDiscovery();
        View discovery = home.findViewById(R.id.fragment_discovery_container);
        RecyclerView square = (RecyclerView) discovery.findViewById(R.id.square_list);
        TestServer.await(() -> header(square, GridView.class) != null);
        // The count leaves out the grid row and, when present, the ad row; for example 23 rows
        // with an ad row give 21 bases.
        int publicBases = square.getAdapter().getItemCount() - 1 - (header(square, RelativeLayout.class) != null ? 1 : 0);
        GridView grid = (GridView) header(square, GridView.class);
        // The queue is cleared so the next started intent is the one from the tap.
        shadowOf(home).clearNextStartedActivities();
        // The tap goes to the grid cell that holds the text, not to the text view itself.
        TestServer.tap((View) findText(grid, "Travel").getParent());
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(BaseClassifyActivity.class.getName(), open.getComponent().getClassName());
        // The Travel cell passes category id "2" as a string.
        assertEquals("2", open.getStringExtra("extra_category"));

        BaseClassifyActivity classify = Robolectric.buildActivity(BaseClassifyActivity.class, open).setup().get();
        // A page holds 20 bases, so the first page fills with 21 public bases still to show.
        TestServer.await(() -> classify.items.size() == 20);
        assertEquals(21, classify.recyclerView.getAdapter().getItemCount()); // the "more" row follows a full page
        // each fling that ends at the last row loads the next page, until a short page
        while (classify.hasMore) {
            int shown = classify.items.size();
            classify.recyclerView.scrollToPosition(classify.recyclerView.getAdapter().getItemCount() - 1);
            layout(classify.recyclerView);
            classify.recyclerView.smoothScrollBy(0, 1);
            classify.recyclerView.stopScroll();
            TestServer.await(() -> classify.items.size() > shown || !classify.hasMore);
        }
        // All pages together hold as many bases as the square listed.
        assertEquals(publicBases, classify.items.size());

        classify.recyclerView.scrollToPosition(0);
        layout(classify.recyclerView);
        // Tapping the first row opens the detail screen with that base passed as baseInfo.
        TestServer.tap(classify.recyclerView.findViewHolderForAdapterPosition(0).itemView);
        Intent detail = shadowOf(classify).getNextStartedActivity();
        assertEquals(BaseDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(classify.items.get(0).getId(), ((MyBaseBean) detail.getSerializableExtra("baseInfo")).getId());
    }

    @Test
    public void codeAndFacebookButtonsOpenTheirScreens() throws Exception {
        HomeActivity home = openDiscovery();
        View discovery = home.findViewById(R.id.fragment_discovery_container);
        // Stale intents are cleared so each assertion below reads the intent from its own tap.
        shadowOf(home).clearNextStartedActivities();
        TestServer.tap(discovery.findViewById(R.id.code));
        assertEquals(InputBaseCodeActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // without the Facebook app the page opens in whatever shows web links
        TestServer.tap(discovery.findViewById(R.id.facebook));
        Intent web = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertTrue(web.getDataString().startsWith("https://www.facebook.com/"));
        // with it, the page opens in the Facebook app
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        // Registering the package makes the Facebook app appear installed to the package manager.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(facebook);
        TestServer.tap(discovery.findViewById(R.id.facebook));
        Intent app = shadowOf(home).getNextStartedActivity();
        assertEquals("com.facebook.katana", app.getComponent().getPackageName());
        assertTrue(app.getDataString().startsWith("fb://page/"));
    }

    @Test
    public void webPageLoadsItsUrlAndBackWalksItsHistory() throws Exception {
        // Started without a URL, the screen finishes at once.
        assertTrue(Robolectric.buildActivity(WebViewActivity.class, new Intent()).setup().get().isFinishing());

        Intent push = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("WEBVIEW_URL", "news.example/a");
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, push).setup().get();
        WebView web = (WebView) page.findViewById(R.id.webview);
        assertEquals("http://news.example/a", shadowOf(web).getLastLoadedUrl());
        // The WebView stays hidden until a page has loaded.
        assertEquals(View.GONE, web.getVisibility());
        // pages now load (Robolectric's WebView has no engine: the test records each page in its history)
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        shadowOf(web).pushEntryToHistory("http://news.example/a");
        // a link followed in the page stays in this WebView, which shows once the page has loaded
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://news.example/b"));
        shadowOf(web).pushEntryToHistory("http://news.example/b");
        TestServer.await(() -> web.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, page.findViewById(R.id.loading).getVisibility());
        assertEquals("http://news.example/b", shadowOf(web).getLastLoadedUrl());
        // With two pages in the history, the first back goes back one page and keeps the screen
        // open.
        page.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(page.isFinishing());
        // After the first back there is nothing to go back to, so the second back finishes the
        // screen.
        page.onBackPressed();
        assertTrue(page.isFinishing());
    }

    @Test
    public void installReferrerOpensTheBaseOfItsCode() throws Exception {
        MyBaseBean base = createPublicBase("Referred " + System.nanoTime());
        Application app = RuntimeEnvironment.getApplication();
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName());
        // one parameter only: nothing to look up
        app.sendBroadcast(new Intent(referrer).putExtra("referrer", "utm_source=web"));
        // The code is read from utm_content; the text after the semicolon does not stop the base
        // from being found.
        app.sendBroadcast(referrer.putExtra("referrer", "utm_source=web&utm_content=" + base.getCode() + ";x"));
        // Peeking waits without taking the intent off the queue, so the next line can read it.
        TestServer.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals(BaseDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(base.getId(), ((MyBaseBean) detail.getSerializableExtra("baseInfo")).getId());
        // Only one screen was started, so the first broadcast opened nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
