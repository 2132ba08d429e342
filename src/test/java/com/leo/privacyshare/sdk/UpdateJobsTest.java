/*
 * Robolectric tests that drive the SDK's update check, APK download, push feedback and keep-alive
 * job against the local TestServer, then poll with TestServer.await until the shadow application
 * records the screen, notification or service the SDK should produce. A test starts the server
 * first, sometimes through startWith with text pairs that alter its release answer, and then
 * triggers LeoAgent. openShowing and the drain loops read the shadow application's queue of
 * started intents, so each test must empty that queue before it waits for a later screen.
 */
package com.leo.privacyshare.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.leo.analytics.LeoAgent;
import com.leo.daemon.services.DaemonService;
import com.leo.daemon.services.LeoJobService;
import com.leo.privacyshare.R;
import com.leo.privacyshare.TestServer;
import com.leo.privacyshare.sdk.update.UpdateActivity;
import com.leo.privacyshare.ui.activity.HomeActivity;
import com.leo.push.PushService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.leo.privacyshare.FreshAppRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

import replacement.ReplacementServer;

/** Update check and download, forced update, push click stats, keep-alive services. */
@RunWith(FreshAppRunner.class)
public class UpdateJobsTest {
    /**
     * The one application the tests share; its shadow collects every started activity and service.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Opens each UpdateActivity the app starts, until one shows text in view id (a later state may relaunch it). */
    private UpdateActivity openShowing(int id, String text) throws Exception {
        // A one-element array lets the polling lambda hand back the screen it built.
        final UpdateActivity[] screen = {null};
        TestServer.await(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            // Intents for other screens are taken off the queue and dropped on the way.
            if (next != null && UpdateActivity.class.getName().equals(next.getComponent().getClassName())) {
                // Building a new screen for each matching intent replaces the earlier one, so the
                // wait ends on the newest screen that shows the text.
                screen[0] = Robolectric.buildActivity(UpdateActivity.class, next).setup().get();
            }
            // Both a built screen and the expected text are needed; until then await keeps
            // polling.
            return screen[0] != null && text.equals(text(screen[0], id));
        });
        return screen[0];
    }

    private static String text(UpdateActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The update screen reports a new version in its title view, and the wait ends once that text
     * shows.
     */
    private UpdateActivity checkFromSettings() throws Exception {
        LeoAgent.checkUpdate();
        return openShowing(R.id.update_body_title_tv, app.getString(R.string.update_find_new_version));
    }

    @Test
    public void checkOffersOnlyAHigherVersion() throws Exception {
        TestServer.start();
        UpdateActivity offer = checkFromSettings();
        String body = text(offer, R.id.update_body_content_tv);
        assertTrue(body, body.contains("1.1") && body.contains("new album grid"));

        // Lowering the server's v_code to 1 leaves no higher version, so the same screen shows the
        // no-update text in its body.
        TestServer.startWith("\"v_code\": 2", "\"v_code\": 1");
        LeoAgent.checkUpdate();
        openShowing(R.id.update_body_content_tv, app.getString(R.string.updateActivity_no_update));
    }

    @Test
    public void silentCheckAtStartNotifies() throws Exception {
        TestServer.start();
        LeoAgent.checkUpdateSilence();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The silent check posts no screen; its offer is the notification with id 1002.
        TestServer.await(() -> shadowOf(nm).getNotification(1002) != null);
    }

    @Test
    public void downloadResumesAndInstalls() throws Exception {
        TestServer.start();
        UpdateActivity offer = checkFromSettings();
        // A download stopped after its first 100000 bytes: the rest comes with a Range request.
        byte[] apk = Files.readAllBytes(new File("target/resources.ap_").toPath());
        // The partial file sits where the manager keeps the download for version 1.1, so the
        // download continues from it instead of starting over.
        File part = new File(android.os.Environment.getExternalStorageDirectory(), ".leosdk/update/YOUR_APP_ID_1.1.apk");
        part.getParentFile().mkdirs();
        // Only the first 100000 bytes of the real package are written.
        Files.write(part.toPath(), java.util.Arrays.copyOf(apk, 100000));
        TestServer.tap(offer.findViewById(R.id.start_updating_rv));

        final Intent[] install = {null};
        TestServer.await(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            // The installer is the first started ACTION_VIEW intent; other intents are skipped.
            if (next != null && Intent.ACTION_VIEW.equals(next.getAction())) {
                install[0] = next;
            }
            return install[0] != null;
        });
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The finished file equals the whole package, so the bytes already on disk were kept and
        // the rest were added after them.
        assertArrayEquals(apk, Files.readAllBytes(part.toPath()));
        // A package of another app is no good to install, whatever its version.
        assertNull(LeoAgent.getUpdateManager().checkApkIsGood("/usr/share/android-framework-res/framework-res.apk"));
    }

    @Test
    public void failedDownloadNotifies() throws Exception {
        // A forced release whose package the server does not have.
        TestServer.startWith("target/resources.ap_", "target/no-such.apk", "\"size\": 0", "\"size\": 5000",
                "\"release_type\": 1", "\"release_type\": 3");
        // No screen is opened; the offer arrives as notification 1002.
        LeoAgent.checkUpdateSilence();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        TestServer.await(() -> shadowOf(nm).getNotification(1002) != null);
        // Confirming the download stands in for the user's tap on the offer.
        LeoAgent.getUpdateManager().onConfirmDownload();
        // The package is missing on the server, so the download fails and notification 1003
        // follows.
        TestServer.await(() -> shadowOf(nm).getNotification(1003) != null);
    }

    @Test
    public void forcedUpdateHasNoCancelAndIsCheckedAgain() throws Exception {
        TestServer.startWith("\"release_type\": 1", "\"release_type\": 3");
        UpdateActivity offer = checkFromSettings();
        // A forced release hides the cancel row.
        assertEquals(View.GONE, offer.findViewById(R.id.cancel_checking_update_rv).getVisibility());
        // Back needs both the down and the up event before the screen finishes and the refusal is
        // passed on.
        offer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        offer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(offer.isFinishing());
        // Once the manager has taken the refusal, the screens the check started have all been
        // started; they are dropped, so only a screen the lock screen starts can pass below.
        SharedPreferences update = app.getSharedPreferences("leo_update", Context.MODE_PRIVATE);
        // The refusal is stored in the leo_update prefs; waiting for it ensures the drain below
        // runs after every screen the check started.
        TestServer.await(() -> update.contains("ignored_version_code"));
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the screens of the check from the settings
        }

        // The lock screens ask again: the stored forced release is offered once more.
        Robolectric.buildActivity(com.leo.privacyshare.ui.activity.LockScreenActivity.class).setup();
        // A forced release stays offered after the refusal, so the lock screen's check shows the
        // new-version title again.
        assertNotNull(openShowing(R.id.update_body_title_tv, app.getString(R.string.update_find_new_version)));
    }

    @Test
    public void eventsAreCountedAndPushClicksPostedWithRetry() throws Exception {
        SdkWrapper.onEvent("home_enter");
        SdkWrapper.onEventWithLabel("home_enter", "tab");
        SdkWrapper.onEvent("home_enter");
        android.content.SharedPreferences stats = app.getSharedPreferences("leo_stat", Context.MODE_PRIVATE);
        // The two plain events make 2; the labelled one is not added to this counter.
        assertEquals(2, stats.getInt("count.home_enter", 0));
        // The labelled event has its own counter, its key being the event name and label joined
        // with a dot.
        assertEquals(1, stats.getInt("count.home_enter.tab", 0));

        ReplacementServer server = TestServer.start();
        int before = server.pushFeedback.size();
        // With the server address changed, the first feedback post cannot reach the test server.
        System.setProperty("xbase.server", "http://127.0.0.1:9");
        Intent click = new Intent(app, PushService.class).putExtra("pid", "p" + System.nanoTime())
                .putExtra("app_id", "YOUR_APP_ID").putExtra("click_state", 1).putExtra("loop_count", 2);
        Robolectric.buildService(PushService.class, click).create().startCommand(0, 1);
        // Half a second lets the failed attempt finish before the count is checked unchanged.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertEquals(before, server.pushFeedback.size());

        // Starting the server again lets the pending retry reach it.
        TestServer.start();
        TestServer.await(() -> {
            // Each poll runs the main looper for up to five seconds so the delayed retry can fire.
            ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
            return server.pushFeedback.size() == before + 1;
        });
        // The recorded feedback carries the pid of this click, which is unique through nanoTime.
        assertEquals(click.getStringExtra("pid"),
                server.pushFeedback.get(before).getAsJsonObject().get("pid").getAsString());
    }

    @Test
    public void scheduledJobRestartsTheDaemon() throws Exception {
        TestServer.start();
        Robolectric.buildActivity(HomeActivity.class).setup();
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Opening HomeActivity schedules job 1 for LeoJobService.
        JobInfo job = scheduler.getPendingJob(1);
        assertEquals(LeoJobService.class.getName(), job.getService().getClassName());
        // The queue is emptied so the next started service can only come from the job.
        while (shadowOf(app).getNextStartedService() != null) {
            // the services HomeActivity started
        }
        // The job is run by direct call rather than through the scheduler, with no parameters.
        Robolectric.buildService(LeoJobService.class).create().get().onStartJob(null);
        assertEquals(DaemonService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
