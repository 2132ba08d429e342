/*
 * Drives HomeActivity under Robolectric against the TestServer backend and checks five areas: tab
 * switching with the message badge, the pasted base code, start-up side effects, the routing of
 * activity results and leaving by the back key. Each test builds the screen through start and
 * reads statistics through events. The tests share state held by singletons, such as
 * SettingsStore, AccountClient, MessageNotifier and PrefsUtils, and the "leo_stat" preferences.
 * For that reason several assertions compare a count against a baseline read before the action,
 * and tests that need a logged-out start call logout before building the activity.
 */
package com.leo.privacyshare.ui.activity;

import static com.leo.privacyshare.square.DiscoveryJobsTest.createPublicBase;
import static com.leo.privacyshare.square.DiscoveryJobsTest.findText;
import static com.leo.privacyshare.square.DiscoveryJobsTest.layout;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessaging;
import com.leo.privacyshare.R;
import com.leo.privacyshare.SettingsStore;
import com.leo.privacyshare.TestServer;
import com.leo.privacyshare.account.LoginSignupGuidActivity;
import com.leo.privacyshare.account.SignupActivity;
import com.leo.privacyshare.account.protocol.AccountClient;
import com.leo.privacyshare.base.MyBaseBean;
import com.leo.privacyshare.basedetail.BaseDetailActivity;
import com.leo.privacyshare.chat.message.MessageNotifier;
import com.leo.privacyshare.chat.model.ChatMessage;
import com.leo.privacyshare.utils.DeviceProtectUtil;
import com.leo.privacyshare.utils.MediaFileUtils;
import com.leo.privacyshare.utils.PrefsUtils;
import com.leo.daemon.services.DaemonService;
import com.leo.daemon.services.LeoJobService;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.leo.privacyshare.FreshAppRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/** The home screen: its four tabs, the pasted code, its start-up tasks, routed results and leaving. */
@RunWith(FreshAppRunner.class)
public class HomeJobsTest {

    /**
     * Puts the tab index into the "choose_tab" extra only when it is zero or more, so start(-1)
     * builds an intent with no extra at all. setup() runs the activity through create, start and
     * resume before returning the controller.
     */
    private static ActivityController<HomeActivity> start(int tab) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class);
        if (tab >= 0) {
            intent.putExtra("choose_tab", tab);
        }
        return Robolectric.buildActivity(HomeActivity.class, intent).setup();
    }

    /** How often the app's statistics recorded an event. */
    private static int events(String id) {
        // Reads the preference key "count." plus the event id, so events("firebase_user") reads
        // "count.firebase_user"; an event never recorded gives the default 0.
        return RuntimeEnvironment.getApplication().getSharedPreferences("leo_stat", Context.MODE_PRIVATE).getInt("count." + id, 0);
    }

    @Test
    public void tabsShowTheirScreensAndTheBadgeCapsAt99() throws Exception {
        // The account is needed so that My Base can list the base this test creates for it.
        TestServer.signUp();
        // The nanoTime suffix makes the name unique, so findText matches this test's base and no
        // other base on the server.
        String name = "Mine " + System.nanoTime();
        createPublicBase(name);
        HomeActivity home = start(0).get();
        View gallery = home.findViewById(R.id.fragment_gallery_container);
        View myBase = home.findViewById(R.id.fragment_base_container);
        View messages = home.findViewById(R.id.fragment_message_container);
        View discovery = home.findViewById(R.id.fragment_discovery_container);
        // Tab 0, passed to start, shows the gallery container first.
        assertEquals(View.VISIBLE, gallery.getVisibility());
        // Content loads asynchronously, so the test polls; layout runs a measure and layout pass
        // so that newly bound rows exist in the view tree before findText searches it.
        TestServer.await(() -> {
            layout(gallery);
            return findText(gallery, "Private Album") != null;
        });

        // Each tab tap shows its own container and hides the one shown before; only the previous
        // container is checked for GONE.
        TestServer.tap(home.findViewById(R.id.tab_mybase));
        assertEquals(View.VISIBLE, myBase.getVisibility());
        assertEquals(View.GONE, gallery.getVisibility());
        TestServer.await(() -> {
            layout(myBase);
            return findText(myBase, name) != null;
        });

        TestServer.tap(home.findViewById(R.id.tab_message));
        assertEquals(View.VISIBLE, messages.getVisibility());
        assertEquals(View.GONE, myBase.getVisibility());

        TestServer.tap(home.findViewById(R.id.tab_discovery));
        assertEquals(View.VISIBLE, discovery.getVisibility());
        assertEquals(View.GONE, messages.getVisibility());
        TestServer.await(() -> {
            layout(discovery);
            // Scrolling to the last adapter position makes the RecyclerView bind rows beyond the
            // first screen, and the second layout pass puts them in the tree so the new base can
            // be found further down the list.
            android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView) discovery.findViewById(R.id.square_list);
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            layout(discovery);
            return findText(discovery, name) != null;
        });

        // new chat messages, as the messaging service hands them on, count up on the badge
        TextView badge = (TextView) home.findViewById(R.id.dot);
        // With no message received yet, the badge starts hidden.
        assertEquals(View.GONE, badge.getVisibility());
        MessageNotifier.Instance.dispatchMessage(new ChatMessage());
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());
        // Ninety-nine more messages make 100 in all, which the badge caps as "99+" rather than
        // showing "100".
        for (int i = 0; i < 99; i++) {
            MessageNotifier.Instance.dispatchMessage(new ChatMessage());
        }
        assertEquals("99+", badge.getText().toString());
    }

    @Test
    public void pastedCodeOpensItsBaseAndClearsTheClipboard() throws Exception {
        TestServer.signUp();
        MyBaseBean base = createPublicBase("Pasted " + System.nanoTime());
        // Robolectric's clipboard service keeps its clip for the test, so what the activity leaves
        // there can be read back.
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // not a 4-character code: left alone
        clipboard.setPrimaryClip(ClipData.newPlainText("text", base.getCode() + "5"));
        // The code plus one extra character is not matched, and the assertion below shows that the
        // clip stays untouched.
        start(3);
        assertEquals(base.getCode() + "5", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        clipboard.setPrimaryClip(ClipData.newPlainText("text", base.getCode()));
        HomeActivity home = start(3).get();
        // The code is looked up asynchronously, so the test polls until the latest dialog is the
        // IconDialog that shows the base.
        TestServer.await(() -> ShadowDialog.getLatestDialog() instanceof com.leo.privacyshare.widget.dialog.IconDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(findText(dialog.getWindow().getDecorView(), base.getShareBaseName()));
        // Once the code is recognised, the clip is replaced with empty text rather than left
        // holding the code.
        assertEquals("", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Earlier starts are dropped so that getNextStartedActivity returns the screen the dialog
        // button opens.
        shadowOf(home).clearNextStartedActivities();
        TestServer.tap(dialog.findViewById(R.id.base_dialog_primary_button));
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(BaseDetailActivity.class.getName(), open.getComponent().getClassName());
        // The base travels as the Serializable extra "baseInfo"; the ids are compared rather than
        // the objects.
        assertEquals(base.getId(), ((MyBaseBean) open.getSerializableExtra("baseInfo")).getId());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void startUpStoresConfigsSignsInAndStartsServices() throws Exception {
        // The server is started without signing up, so start-up runs with no account.
        TestServer.start();
        if (AccountClient.getInstance().isLoggedIn()) {
            AccountClient.getInstance().logout();
        }
        Application app = RuntimeEnvironment.getApplication();
        // An old stored date makes this launch count as the first of a new day; the await waits
        // until the stored value reads back.
        SettingsStore.getInstance().setCurrentTime("2000-01-01"); // the last start was on another day
        TestServer.await(() -> "2000-01-01".equals(SettingsStore.getInstance().getCurrentTime()));
        // Baseline for the once-a-day report, so that the check below can expect exactly one more.
        int daily = events("firebase_user");
        start(-1);

        // the ad config and the common config are stored
        TestServer.await(() -> PrefsUtils.getLong("key_notification_native_ad_showing_interval") == 30000L
                && PrefsUtils.getInt("ad.albumlist") == 1);
        // The remaining common-config flags are checked once the await above has seen the config
        // stored.
        assertEquals(1, PrefsUtils.getInt("ad.baseflow.first"));
        assertEquals(1, PrefsUtils.getInt("ad.baseflow.other"));
        assertEquals(1, PrefsUtils.getInt("ad.discovery.banner"));
        assertEquals(1, PrefsUtils.getInt("ad.download.result"));
        // the all_users topic, the daily events, the shortcut, the keep-alive service and job
        Field topics = FirebaseMessaging.class.getDeclaredField("topics");
        topics.setAccessible(true);
        assertTrue(((Set<String>) topics.get(FirebaseMessaging.getInstance())).contains("all_users"));
        assertEquals(daily + 1, events("firebase_user"));
        // The stored day becomes today in the same yyyy-MM-dd form the test wrote, which is what
        // stops a second daily report.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), SettingsStore.getInstance().getCurrentTime());
        // shortcuts counts every install-shortcut broadcast the app has sent so far.
        assertEquals(1, shortcuts(app));
        boolean daemon = false;
        // getNextStartedService removes each started service from the shadow's queue and returns
        // null once it is empty, so the loop drains them all. The null check skips intents that
        // have no component.
        for (Intent service = shadowOf(app).getNextStartedService(); service != null; service = shadowOf(app).getNextStartedService()) {
            daemon |= service.getComponent() != null && DaemonService.class.getName().equals(service.getComponent().getClassName());
        }
        assertTrue(daemon);
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The keep-alive work is scheduled as job id 1 on the system JobScheduler and served by
        // LeoJobService.
        assertEquals(LeoJobService.class.getName(), jobs.getPendingJob(1).getService().getClassName());
        // the silent update check finds the newer release the update server offers, and the offer is shown
        TestServer.await(() -> PrefsUtils.getLong("update.show.time") > 0);

        // a second start the same day: no second shortcut, no second daily report
        start(-1);
        // The count is cumulative over the whole test, so it stays 1 and the stored date, now
        // today, suppresses the daily event.
        assertEquals(1, shortcuts(app));
        assertEquals(daily + 1, events("firebase_user"));

        // signing up: Firebase signs in with the account's JWT
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        ((EditText) signup.findViewById(R.id.accountTxt)).setText("home" + System.nanoTime() + "@xbase.example");
        ((EditText) signup.findViewById(R.id.passwordTxt)).setText("secret1");
        // loginButton on the signup screen submits the e-mail and password typed above.
        TestServer.tap(signup.findViewById(R.id.loginButton));
        // The Firebase sign-in follows the account signup asynchronously, so the test polls for a
        // current user.
        TestServer.await(() -> FirebaseAuth.getInstance().getCurrentUser() != null);
        // The Firebase user id equals the account's user id, which shows that the sign-in used
        // this account's JWT.
        assertEquals(AccountClient.getInstance().getAccount().getUserId(), FirebaseAuth.getInstance().getCurrentUser().getUid());
        assertFalse(SettingsStore.getInstance().getAccountJwt().isEmpty());
    }

    /**
     * Counts INSTALL_SHORTCUT broadcasts among all intents the application has broadcast, so a
     * repeated install would raise the count above 1.
     */
    private static int shortcuts(Application app) {
        int count = 0;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(sent.getAction())) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void resultsAreRoutedToTheirTabs() throws Exception {
        // The test begins logged out, so the "new base" button has to ask for a login.
        TestServer.start();
        if (AccountClient.getInstance().isLoggedIn()) {
            AccountClient.getInstance().logout();
        }
        HomeActivity home = start(0).get();
        // login from My Base's "new base" button: back on My Base once logged in
        TestServer.tap(home.findViewById(R.id.tab_mybase));
        // Baseline for the public My Base impression event that the login result should add to.
        int shown = events("mybase_pub_show");
        shadowOf(home).clearNextStartedActivities();
        // Tapping "new base" while logged out starts the login guide, captured below.
        TestServer.tap(home.findViewById(R.id.new_button));
        Intent login = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginSignupGuidActivity.class.getName(), login.getComponent().getClassName());
        // The account is created through TestServer instead of the login screen; the next line
        // then reports success as if the login screen had returned it.
        TestServer.signUp();
        // receiveResult looks up the request code the activity used for that intent and delivers
        // RESULT_OK under it.
        shadowOf(home).receiveResult(login, Activity.RESULT_OK, null);
        assertEquals(shown + 1, events("mybase_pub_show"));
        assertEquals(View.VISIBLE, home.findViewById(R.id.fragment_base_container).getVisibility());

        // the private gallery's lock (513): passed shows the album, failed hides it
        View album = home.findViewById(R.id.classify_gid_container);
        // The event name depends on the activity's settingLock field at this moment: one name for
        // a lock just set, another for an unlock.
        String passed = home.settingLock ? "glry_pri_setlock_suc" : "glry_pri_unlock_suc";
        // callOnActivityResult calls onActivityResult directly with the given request code, so no
        // screen has to be started first.
        shadowOf(home).callOnActivityResult(513, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, album.getVisibility());
        assertEquals(1, events(passed));
        shadowOf(home).callOnActivityResult(513, Activity.RESULT_CANCELED, null);
        assertEquals(View.GONE, album.getVisibility());
        assertEquals(1, events("glry_pri_unlock_fail"));
        // the private My Base's lock (514): passed shows the private list, failed the public one
        shadowOf(home).callOnActivityResult(514, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, home.findViewById(R.id.private_ll).getVisibility());
        shadowOf(home).callOnActivityResult(514, Activity.RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, home.findViewById(R.id.public_ll).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.private_ll).getVisibility());

        // device admin granted (10003): the album closes and the protection notice shows
        shadowOf(home).callOnActivityResult(513, Activity.RESULT_OK, null);
        // requestDeviceAdmin starts the system device-admin screen for request code 10003; that
        // intent is then answered with RESULT_OK.
        DeviceProtectUtil.Instance.requestDeviceAdmin(home, 10003);
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), Activity.RESULT_OK, null);
        // The album closes asynchronously after the result, so the test polls for it.
        TestServer.await(() -> album.getVisibility() == View.GONE);
        assertEquals(1, events("device_enable_suc"));
        assertNotNull(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                home.getString(R.string.device_protect_enabled)));
    }

    @Test
    public void backTwiceLeavesAndTheBigDownloadCacheIsCleared() throws Exception {
        TestServer.start();
        // The cache directory lives under external storage in ".XBaseGallery/cache".
        File cache = new File(MediaFileUtils.getExternalStoragePath() + "/.XBaseGallery/cache/");
        cache.mkdirs();
        try (RandomAccessFile big = new RandomAccessFile(new File(cache, "a.mp4.xtmv"), "rw")) {
            // setLength makes a 101 MB file without writing its contents, which puts the cache
            // just over the 100 MB limit checked below.
            big.setLength(101L * 1024 * 1024);
        }
        ActivityController<HomeActivity> controller = start(3);
        HomeActivity home = controller.get();
        // The first press only shows the cancel_app toast and keeps the activity open.
        home.onBackPressed();
        assertFalse(home.isFinishing());
        assertEquals(home.getString(R.string.cancel_app), ShadowToast.getTextOfLatestToast());
        // the second press must come within 1.5 s
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
        home.onBackPressed();
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
        // Leaving by the back key is recorded in SettingsStore, and the test polls until it is
        // stored.
        TestServer.await(() -> SettingsStore.getInstance().isExitByBack());

        // The activity is destroyed here, after which the oversized cache directory is deleted as
        // a whole; the await polls until it is gone.
        controller.pause().stop().destroy();
        TestServer.await(() -> !cache.exists());
        // below 100 MB the cache stays
        cache.mkdirs();
        try (RandomAccessFile small = new RandomAccessFile(new File(cache, "b.mp4.xtmv"), "rw")) {
            // A 99 MB file stays below the limit.
            small.setLength(99L * 1024 * 1024);
        }
        start(3).pause().stop().destroy();
        // Nothing should happen here, so there is no condition to wait for; a short sleep and a
        // drained main looper give any cleanup its chance before the file is checked.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertTrue(new File(cache, "b.mp4.xtmv").exists());
    }
}
