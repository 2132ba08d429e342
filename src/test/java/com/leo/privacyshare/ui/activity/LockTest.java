/*
 * Exercises the app lock: choosing a PIN or a gesture in LockSettingActivity, unlocking in
 * LockScreenActivity, and the lock overlay inside HomeActivity when the app returns from the
 * background. Every test uses the LockManager singleton, which it looks up from ManagerFactory as
 * "mgr_lock", and the default SharedPreferences. There, per these tests, "lock_type" holds 0 for a
 * PIN and 1 for a gesture, while "password" and "gesture" hold the codes. Input is simulated:
 * press taps keypad views digit by digit and draw sends touch events across the gesture grid. Both
 * then advance the main looper so that delayed tips, saves and finishing happen before the
 * assertions.
 */
package com.leo.privacyshare.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.leo.privacyshare.App;
import com.leo.privacyshare.R;
import com.leo.privacyshare.TestServer;
import com.leo.privacyshare.manager.LockManager;
import com.leo.privacyshare.manager.ManagerFactory;
import com.leo.privacyshare.widget.GestureLockView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.leo.privacyshare.FreshAppRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The app lock: set a PIN or a gesture, unlock, and the lock coming back on return. */
@RunWith(FreshAppRunner.class)
public class LockTest {
    /**
     * Ordered by digit, so KEYS[n] is the key view for digit n.
     */
    private static final int[] KEYS = {R.id.tv_pinkey0, R.id.tv_pinkey1, R.id.tv_pinkey2, R.id.tv_pinkey3,
            R.id.tv_pinkey4, R.id.tv_pinkey5, R.id.tv_pinkey6, R.id.tv_pinkey7, R.id.tv_pinkey8, R.id.tv_pinkey9};
    private LockManager lock;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // The manager and the preferences are fetched again before each test because each test
        // runs with a fresh application.
        lock = (LockManager) ManagerFactory.get("mgr_lock");
        prefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
    }

    private static void idle(long millis) {
        // idleFor moves the paused main looper's clock forward and runs every task posted with a
        // delay up to that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void press(View screen, String digits) {
        for (char c : digits.toCharArray()) {
            // c - '0' turns the characters '0' to '9' into indices 0 to 9; any other character
            // would fall outside the array.
            TestServer.tap(screen.findViewById(KEYS[c - '0']));
        }
        // 300 ms lets the screen handle the complete code before the caller checks the result.
        idle(300);
    }

    private static void draw(View screen, int... dots) {
        GestureLockView pad = (GestureLockView) screen.findViewById(R.id.gesture_view);
        // The gesture grid is taken to be 3 by 3 square cells, a third of the view's shorter side
        // each, centred in the view.
        float cell = Math.min(pad.getWidth(), pad.getHeight()) / 3f;
        long t = SystemClock.uptimeMillis();
        float x = 0, y = 0;
        // The loop runs one step past the last dot to send ACTION_UP. x and y keep the last dot's
        // position, so dots 0,1,2,5 give DOWN at 0, MOVE at 1, 2 and 5, and UP at 5.
        for (int k = 0; k <= dots.length; k++) {
            if (k < dots.length) {
                // Dot d sits in column d % 3 and row d / 3, at the centre of its cell. On a 300 by
                // 300 pad the cell is 100, so dot 5 (column 2, row 1) is touched at x 250, y 150.
                x = (pad.getWidth() - 3 * cell) / 2 + (dots[k] % 3 + 0.5f) * cell;
                y = (pad.getHeight() - 3 * cell) / 2 + (dots[k] / 3 + 0.5f) * cell;
            }
            int action = k == 0 ? MotionEvent.ACTION_DOWN : k == dots.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // All events share one down time and one event time, t; the view reads only the action
            // and the position.
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
        }
        // 600 ms lets the gesture result, its tip and any finish run.
        idle(600);
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    private void awaitSaved(int type) throws Exception {
        // The save is asynchronous, so the test polls; the default -1 stands for no lock saved
        // yet.
        TestServer.await(() -> prefs.getInt("lock_type", -1) == type);
    }

    @Test
    public void setPinTwiceAndMismatchIsRefused() throws Exception {
        LockSettingActivity screen = Robolectric.buildActivity(LockSettingActivity.class).setup().get();
        // The setting screen opens on the gesture pad, as the next test shows, so the switch is
        // tapped first to get the PIN keys.
        TestServer.tap(screen.findViewById(R.id.lock_switch_click));
        idle(10);
        press(root(screen), "1234");
        // After the first entry the title asks for the code a second time.
        assertEquals(screen.getString(R.string.lockscreen_input_password_second), text(root(screen), R.id.pw_title));
        press(root(screen), "1235");
        TextView tip = (TextView) screen.findViewById(R.id.pw_tip);
        // The extra idle lets the mismatch tip appear before it is read.
        idle(600);
        assertEquals(screen.getString(R.string.lockscreen_password_tip_not_match), tip.getText().toString());
        // A mismatch saves nothing, so the lock type is still -1.
        assertEquals(-1, lock.getLockType());
        assertFalse(screen.isFinishing());

        // One more entry of 1234 completes the setting, so after a mismatch the first entry is
        // kept and only the confirmation is asked again.
        press(root(screen), "1234");
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        awaitSaved(0);
        assertEquals("1234", prefs.getString("password", null));
        assertEquals("1234", lock.getPassword());
    }

    @Test
    public void setGestureThenSwitchBackToPin() throws Exception {
        LockSettingActivity screen = Robolectric.buildActivity(LockSettingActivity.class).setup().get();
        draw(root(screen), 0, 1, 2, 5);
        draw(root(screen), 0, 1, 2, 4);
        assertEquals(screen.getString(R.string.gesture_tip_not_match), text(root(screen), R.id.pw_tip));
        assertEquals(-1, lock.getLockType());
        draw(root(screen), 0, 1, 2, 5);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        awaitSaved(1);
        // The gesture is stored as its dot indices in drawing order, so 0,1,2,5 becomes "0125".
        assertEquals("0125", prefs.getString("gesture", null));

        // With the gesture set, the setting screen opens on it and switches to a PIN.
        LockSettingActivity change = Robolectric.buildActivity(LockSettingActivity.class).setup().get();
        assertTrue(change.isLockEnabled());
        assertNotNull(change.findViewById(R.id.gesture_view));
        TestServer.tap(change.findViewById(R.id.lock_switch_click));
        idle(10);
        press(root(change), "4321");
        press(root(change), "4321");
        // Replacing a saved lock first shows a dialog; the screen finishes only after that dialog
        // is dismissed.
        assertFalse(change.isFinishing());
        ShadowDialog.getLatestDialog().dismiss();
        idle(10);
        assertTrue(change.isFinishing());
        awaitSaved(0);
        assertEquals("4321", lock.getPassword());
    }

    @Test
    public void unlockWithPinOrGestureBySavedType() throws Exception {
        // With a PIN saved, the lock screen shows the keypad and no gesture view.
        lock.setPassword("2580");
        lock.setActive(true);
        LockScreenActivity pin = Robolectric.buildActivity(LockScreenActivity.class).setup().get();
        assertNull(pin.findViewById(R.id.gesture_view));
        press(root(pin), "2581");
        assertEquals(pin.getString(R.string.lock_tip_wrong), text(root(pin), R.id.pw_tip));
        assertFalse(pin.isFinishing());
        // A wrong PIN shows the wrong tip and keeps the lock active.
        assertTrue(lock.isActive());
        press(root(pin), "2580");
        assertTrue(pin.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
        // The right PIN finishes with RESULT_OK and turns the lock off.
        assertFalse(lock.isActive());

        // After setQuestion("0248") the next lock screen shows the gesture pad instead of the
        // keys, and the pattern 0,2,4,8 unlocks it.
        lock.setQuestion("0248");
        LockScreenActivity gesture = Robolectric.buildActivity(LockScreenActivity.class).setup().get();
        assertNull(gesture.findViewById(R.id.tv_pinkey1));
        draw(root(gesture), 0, 2, 4, 6);
        assertEquals(gesture.getString(R.string.lock_tip_wrong), text(root(gesture), R.id.pw_tip));
        assertFalse(gesture.isFinishing());
        draw(root(gesture), 0, 2, 4, 8);
        assertTrue(gesture.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(gesture).getResultCode());
    }

    /** The next screen started for this request code (plain starts, such as the update screen, are passed over). */
    private static String nextForResult(Activity from, int requestCode) {
        // Each call takes entries off the shadow's queue of screens started for a result, passing
        // over those with another request code until one matches. It returns null once the queue
        // is empty.
        ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(from).getNextStartedActivityForResult();
        } while (started != null && started.requestCode != requestCode);
        return started == null ? null : started.intent.getComponent().getClassName();
    }

    @Test
    public void lockAgainOnReturnAndOnPrivateScreens() throws Exception {
        TestServer.start();
        // Built without an intent extra, so the activity opens on its default tab.
        ActivityController<HomeActivity> app = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = app.get();
        TestServer.tap(home.findViewById(R.id.tab_mybase));
        // Entering the app locks; with no lock set a private screen opens the setting screen.
        assertTrue(lock.isActive());
        // With no lock saved, asking for the lock on request 514 opens the setting screen and
        // returns true.
        assertTrue(lock.showLockIfNeeded(home, 514));
        assertEquals(LockSettingActivity.class.getName(), nextForResult(home, 514));

        lock.setPassword("1111");
        lock.setActive(false);
        // With a PIN saved but the lock off, nothing opens and the call returns false.
        assertFalse(lock.showLockIfNeeded(home, 514));
        assertNull(nextForResult(home, 514));

        // To the background and back: locked again, the private list shows the PIN pad.
        app.pause().stop();
        // Stopping the activity turns the lock back on.
        assertTrue(lock.isActive());
        app.restart().start().resume();
        // After the restart, 100 ms lets the overlay show itself.
        idle(100);
        View overlay = home.findViewById(R.id.lock_container);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertNotNull(overlay.findViewById(R.id.tv_pinkey1));
        // With the lock on and a PIN saved, request 514 opens the lock screen.
        assertTrue(lock.showLockIfNeeded(home, 514));
        assertEquals(LockScreenActivity.class.getName(), nextForResult(home, 514));

        // A screen that leaves for a moment skips the next lock once.
        lock.skipNextLockScreen();
        // skipNextLockScreen passes over exactly one check, so the call right after it locks
        // again.
        assertFalse(lock.showLockIfNeeded(home, 514));
        assertTrue(lock.showLockIfNeeded(home, 514));
    }

    @Test
    public void embeddedLockFragmentsRemoveTheOverlay() throws Exception {
        TestServer.start();
        ActivityController<HomeActivity> app = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = app.get();
        TestServer.tap(home.findViewById(R.id.tab_mybase));
        TestServer.tap(home.findViewById(R.id.private_tab)); // the overlay is on the private page
        // settle waits for the ViewPager to finish moving to the private page.
        TestServer.settle(home.findViewById(R.id.viewpager));
        idle(100);
        View overlay = home.findViewById(R.id.lock_container);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        TestServer.tap(overlay.findViewById(R.id.lock_switch_click));
        idle(10);
        press(overlay, "9876");
        press(overlay, "9876");
        // Setting the PIN inside the overlay hides it and leaves the lock off.
        assertEquals(View.GONE, overlay.getVisibility());
        assertFalse(lock.isActive());
        awaitSaved(0);

        // A full background cycle turns the lock back on; the overlay now shows the PIN keys
        // directly, and one entry unlocks it.
        app.pause().stop().restart().start().resume();
        idle(100);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        press(overlay, "9876");
        assertEquals(View.GONE, overlay.getVisibility());
        assertFalse(lock.isActive());
    }
}
