package com.leo.privacyshare;

import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import com.leo.privacyshare.account.protocol.AccountClient;

import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import replacement.ReplacementServer;

/** Test helper: the replacement server, waiting on the main looper, and an account signed up through the app. */
public final class TestServer {
    private static ReplacementServer server;
    private static int accounts;

    private TestServer() {
    }

    /** Starts the server once per test JVM and points the app's clients at it. */
    public static synchronized ReplacementServer start() throws Exception {
        if (server == null) {
            server = new ReplacementServer(new File("stubs/replacement/config.json"));
            server.start(0);
        }
        System.setProperty("xbase.server", server.url());
        return server;
    }

    /** Starts a second server whose config.json is changed by the given (old, new) text pairs, and points the app at it. */
    public static void startWith(String... replacements) throws Exception {
        String config = new String(Files.readAllBytes(new File("stubs/replacement/config.json").toPath()), StandardCharsets.UTF_8);
        for (int i = 0; i < replacements.length; i += 2) {
            config = config.replace(replacements[i], replacements[i + 1]);
        }
        File file = File.createTempFile("config", ".json");
        Files.write(file.toPath(), config.getBytes(StandardCharsets.UTF_8));
        ReplacementServer other = new ReplacementServer(file);
        other.start(0);
        System.setProperty("xbase.server", other.url());
    }

    /** Runs the main looper until the condition holds; fails after 30 s. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Taps the view as a user would: a touch at its centre, sent to its window's root, so that the
     * view that shows there gets it. Fails if the view is not shown or has no size.
     */
    public static void tap(View view) {
        ShadowLooper.idleMainLooper();
        assertTrue("not shown: " + view, view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
        View root = view.getRootView();
        int[] at = new int[2];
        int[] rootAt = new int[2];
        view.getLocationInWindow(at);
        root.getLocationInWindow(rootAt);
        float x = at[0] - rootAt[0] + view.getWidth() / 2f;
        float y = at[1] - rootAt[1] + view.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
            root.dispatchTouchEvent(event);
            event.recycle();
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Lets the pager finish sliding to its current page: it slides only as frames are drawn, and
     * the host draws none, so its scroll is computed here.
     */
    public static void settle(View pager) throws Exception {
        ViewPager viewPager = (ViewPager) pager;
        await(() -> {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            viewPager.computeScroll();
            return viewPager.getScrollX() == viewPager.getCurrentItem() * (viewPager.getWidth() + viewPager.getPageMargin());
        });
    }

    /** Signs up a fresh account through AccountClient; the app is then logged in as it. Returns its e-mail. */
    public static String signUp() throws Exception {
        start();
        final String email = "user" + (++accounts) + "." + System.nanoTime() + "@xbase.example";
        final boolean[] done = {false};
        AccountClient.getInstance().register(email, "secret1", new AccountClient.ResultCallback() {
            @Override
            public void onResult(int code, boolean success, String message) {
                done[0] = true;
            }
        });
        await(() -> done[0]);
        assertTrue(AccountClient.getInstance().isLoggedIn());
        return email;
    }
}
