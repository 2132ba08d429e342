/*
 * Tests for the Settings screen, each in a sandbox of its own through FreshAppRunner, against the
 * replacement server that TestServer starts. Each test starts HomeActivity through startApp and
 * reaches Settings by tapping the gallery tab and then the gear. It then drives one row and checks
 * the screen, SettingsStore, AccountClient or the server. Robolectric records the screens an
 * activity starts instead of running them, so the tests build each recorded Intent themselves and
 * hand results back with receiveResult in the order the system would. Every started HomeActivity
 * is kept in apps and ended in tearDown. State a test changes in the singletons, such as a lock,
 * is undone before it ends.
 */
package com.leo.privacyshare.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.leo.analytics.LeoAgent;
import com.leo.network.OkJson;
import com.leo.network.ServerSetting;
import com.leo.network.XbaseSubscriber;
import com.leo.privacyshare.R;
import com.leo.privacyshare.SettingsStore;
import com.leo.privacyshare.LegacyMediaStore;
import com.leo.privacyshare.TestServer;
import com.leo.privacyshare.account.LoginActivity;
import com.leo.privacyshare.account.LoginSignupGuidActivity;
import com.leo.privacyshare.account.protocol.AccountClient;
import com.leo.privacyshare.chat.message.MessageApi;
import com.leo.privacyshare.imageCrop.ClipImageActivity;
import com.leo.privacyshare.manager.LockManager;
import com.leo.privacyshare.manager.ManagerFactory;
import com.leo.analytics.LeoTracker;
import com.leo.privacyshare.sdk.update.UpdateActivity;
import com.leo.privacyshare.ui.activity.HelpActivity;
import com.leo.privacyshare.ui.activity.HomeActivity;
import com.leo.privacyshare.ui.activity.LockScreenActivity;
import com.leo.privacyshare.ui.activity.LockSettingActivity;
import com.leo.privacyshare.utils.AgeUtils;
import com.leo.privacyshare.widget.CommonTitleBar;
import com.leo.rx.model.Counter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.leo.privacyshare.FreshAppRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import replacement.ReplacementServer;

/** The Settings jobs, each run from the gallery tab's gear against the replacement server. */
@RunWith(FreshAppRunner.class)
public class SettingsJobsTest {

    /** The next screen of this type the activity started; others it started on the way are skipped. */
    public static <T extends Activity> T started(Activity from, Class<T> type) {
        // getNextStartedActivity removes each intent it returns, so the intents skipped here are
        // gone for later calls on the same activity.
        Intent next;
        while ((next = shadowOf(from).getNextStartedActivity()) != null) {
            if (type.getName().equals(next.getComponent().getClassName())) {
                return Robolectric.buildActivity(type, next).setup().get();
            }
        }
        // The test fails once the recorded intents run out without a match; fail throws, so the
        // null return is never reached.
        fail(type.getSimpleName() + " was not started");
        return null;
    }

    /**
     * The next activity started through this context. Robolectric gives each test a new
     * application while the app's singletons keep the one of the first test in this JVM, and what
     * they start is recorded by that application's own instrumentation.
     */
    public static Intent nextStartedThrough(Context context) {
        // The application's base context holds the main thread in mMainThread; that thread's
        // instrumentation keeps the activities started through this application.
        Object thread = ReflectionHelpers.getField(((ContextWrapper) context.getApplicationContext()).getBaseContext(), "mMainThread");
        Object instrumentation = ReflectionHelpers.callInstanceMethod(thread, "getInstrumentation");
        // The started-activity queue is on the instrumentation's shadow, and each call removes the
        // intent it returns, as getNextStartedActivity does elsewhere.
        return ReflectionHelpers.callInstanceMethod(Shadow.extract(instrumentation), "getNextStartedActivity");
    }

    /**
     * The controllers of every HomeActivity started in the current test, kept so closeApps can
     * take each one through the rest of its lifecycle.
     */
    private static final List<ActivityController<HomeActivity>> apps = new ArrayList<>();

    /** Starts the app at its launcher screen; closeApps ends it, so it stops reacting to later logins. */
    public static HomeActivity startApp() throws Exception {
        // TestServer.start runs before the activity is built, so the launcher screen's first
        // requests go to the replacement server.
        TestServer.start();
        ActivityController<HomeActivity> app = Robolectric.buildActivity(HomeActivity.class).setup();
        apps.add(app);
        return app.get();
    }

    public static void closeApps() {
        for (ActivityController<HomeActivity> app : apps) {
            // pause, then stop, then destroy: the order in which an activity leaves the screen on
            // a device.
            app.pause().stop().destroy();
        }
        // Clearing the list keeps a later closeApps from destroying the same controllers twice.
        apps.clear();
    }

    @After
    public void tearDown() {
        closeApps();
    }

    /** Opens the app and Settings from the gallery tab's gear. */
    private static SettingsActivity settingsFromGallery() throws Exception {
        HomeActivity home = startApp();
        TestServer.tap(home.findViewById(R.id.tab_gallery));
        TestServer.tap(home.findViewById(R.id.setting));
        // Taps can start more than one screen on the way, and started skips to the first
        // SettingsActivity among them.
        return started(home, SettingsActivity.class);
    }

    /** Takes a photo: a file in DCIM/Camera listed by the device's media store. */
    public static void takePhoto() throws Exception {
        // The nanoTime suffix gives every photo a new file name, so repeated calls add photos
        // instead of overwriting one; mkdirs creates DCIM/Camera when it is missing.
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/photo" + System.nanoTime() + ".png");
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
            // The photo is 300 by 200 and filled with one colour before being written as a PNG.
            bitmap.eraseColor(0xff3366cc);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Each call builds a new LegacyMediaStore under the media authority, and its onCreate
        // starts an empty table, so the list holds the photo inserted below.
        Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, photo.getAbsolutePath());
        // The images URI makes the provider store media type 1, and the parent folder makes the
        // bucket Camera.
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Drives the photo picker the host just opened (the album, then the photo) and the crop screen
     * the host opens next, handing each screen's result back as the system would.
     */
    public static void pickAndCrop(Activity host) throws Exception {
        Intent toFolders = shadowOf(host).getNextStartedActivity();
        // The folder picker must be the first screen the host has queued; anything queued before
        // it fails the test here.
        assertEquals(ChoosePhotoIconFolderActivity.class.getName(), toFolders.getComponent().getClassName());
        ChoosePhotoIconFolderActivity folders = Robolectric.buildActivity(ChoosePhotoIconFolderActivity.class, toFolders).setup().get();
        GridView grid = folders.findViewById(R.id.gridview);
        // The grid is empty until its albums appear, so the click waits for a first child and then
        // picks position 0.
        TestServer.await(() -> grid.getChildCount() > 0);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent toPhotos = shadowOf(folders).getNextStartedActivity();
        ChoosePhotoIconActivity photos = Robolectric.buildActivity(ChoosePhotoIconActivity.class, toPhotos).setup().get();
        RecyclerView list = photos.findViewById(R.id.photoList);
        TestServer.await(() -> list.getChildCount() > 0);
        TestServer.tap(list.getChildAt(0));
        // Picking a photo finishes the photo list at once, and its result is passed to the folder
        // screen with the Intent that started the photo list.
        assertTrue(photos.isFinishing());
        shadowOf(folders).receiveResult(toPhotos, shadowOf(photos).getResultCode(), shadowOf(photos).getResultIntent());
        assertTrue(folders.isFinishing());
        // The folder screen finishes on that result, and its own result goes to the host with
        // toFolders, the chain a system back-stack would follow.
        shadowOf(host).receiveResult(toFolders, shadowOf(folders).getResultCode(), shadowOf(folders).getResultIntent());
        // Only after the picker's result does the host queue the crop screen.
        Intent toClip = shadowOf(host).getNextStartedActivity();
        ClipImageActivity clip = Robolectric.buildActivity(ClipImageActivity.class, toClip).setup().get();
        TestServer.tap(clip.findViewById(R.id.rl_confirm));
        assertTrue(clip.isFinishing());
        // The crop result reaches the host through toClip, and whatever the host does with the
        // cropped image starts from here.
        shadowOf(host).receiveResult(toClip, shadowOf(clip).getResultCode(), shadowOf(clip).getResultIntent());
    }

    /**
     * The id must name a TextView, or the cast throws.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A signed-up account with a nickname, logged in by e-mail. Returns its e-mail. */
    private static String loggedIn() throws Exception {
        String email = TestServer.signUp();
        boolean[] done = {false};
        // The nickname Ann is set on the server, with 1 as the first argument; the gender test
        // later reads that account as male.
        AccountClient.getInstance().updateUserInfo(1, "Ann", "", "", (code, ok, reason) -> done[0] = ok);
        TestServer.await(() -> done[0]);
        // as the e-mail sign-up screen records
        recordLoginType(0);
        // The account is written to preferences, so later readers of the stored account see this
        // login.
        AccountClient.getInstance().saveToPreferences();
        return email;
    }

    /** The store writes the login type in the background. */
    private static void recordLoginType(int type) throws Exception {
        SettingsStore.getInstance().setLoginType(type);
        // Waiting until the store reads back the type keeps later checks, such as which rows
        // Settings shows, from seeing the old value.
        TestServer.await(() -> SettingsStore.getInstance().getLoginType() == type);
    }

    private static void loggedOut() {
        // logout is only called for a logged-in account, so the helper can run at the start of any
        // test.
        if (AccountClient.getInstance().isLoggedIn()) {
            AccountClient.getInstance().logout();
        }
    }

    private static int rowVisibility(Activity a, int row) {
        // The id names a view inside a row, and the row is hidden through its parent. For
        // nameLayout, the parent is GONE while logged out and VISIBLE when logged in.
        return ((View) a.findViewById(row).getParent()).getVisibility();
    }

    @Test
    public void openLoggedOutThenLoggedInWithTheProfileRefreshedFromTheServer() throws Exception {
        loggedOut();
        SettingsActivity out = settingsFromGallery();
        // Logged out, Settings shows the login prompt and hides the profile and the nickname row.
        assertEquals(View.VISIBLE, out.findViewById(R.id.loginPromptLayout).getVisibility());
        assertEquals(View.GONE, out.findViewById(R.id.profileLayout).getVisibility());
        assertEquals(View.GONE, rowVisibility(out, R.id.nameLayout));

        loggedIn();
        // The account's avatar is changed on the server under its own session.
        HttpURLConnection post = (HttpURLConnection) new URL(ServerSetting.rewrite("https://account.service.example/account/user_info")).openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("X-Leo-Session", AccountClient.getInstance().getAccount().getSession());
        post.getOutputStream().write(("{\"uid\":\"" + AccountClient.getInstance().getUserId() + "\",\"aid\":\"58\"}").getBytes("UTF-8"));
        // 200 means the server took the change before Settings is opened again.
        assertEquals(200, post.getResponseCode());

        // A second Settings screen is opened, now for the logged-in account, and it must pick up
        // the server's avatar.
        SettingsActivity in = settingsFromGallery();
        assertEquals(View.GONE, in.findViewById(R.id.loginPromptLayout).getVisibility());
        assertEquals(View.VISIBLE, in.findViewById(R.id.profileLayout).getVisibility());
        assertEquals("Ann", text(in, R.id.userName));
        // The counts appear only after the server answers, so the test waits for the save count
        // before reading the like count.
        TestServer.await(() -> text(in, R.id.saveCount).length() > 0);
        assertEquals("0", text(in, R.id.likeCount));
        // The avatar from the server goes both into the account and into SettingsStore.
        assertEquals("https://share-files.example/files/58.png", AccountClient.getInstance().getAccount().getAvatar());
        assertEquals("https://share-files.example/files/58.png", SettingsStore.getInstance().getAccountAvatar());
    }

    @Test
    public void logInFromSettingsAndComeBackLoggedIn() throws Exception {
        String email = TestServer.signUp();
        // The account exists on the server but the app is logged out, so the login screen can log
        // in with this e-mail address and password.
        loggedOut();
        SettingsActivity settings = settingsFromGallery();
        TestServer.tap(settings.findViewById(R.id.login));
        Intent toEntry = shadowOf(settings).getNextStartedActivity();
        LoginSignupGuidActivity entry = Robolectric.buildActivity(LoginSignupGuidActivity.class, toEntry).setup().get();
        ViewFlipper flipper = entry.findViewById(R.id.view_flipper);
        // Waiting for the flipper to have pages lets the entry screen finish setting up before its
        // login button is tapped.
        TestServer.await(() -> flipper.getChildCount() > 0);
        TestServer.tap(entry.findViewById(R.id.button_login));
        Intent toLogin = shadowOf(entry).getNextStartedActivity();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        ((EditText) login.findViewById(R.id.accountTxt)).setText(email);
        EditText password = login.findViewById(R.id.passwordTxt);
        password.setText("secret1");
        shadowOf(login).setCurrentFocus(password);
        TestServer.tap(login.findViewById(R.id.loginButton));
        TestServer.await(login::isFinishing);
        // The login type is written in the background; 0 is the value the e-mail login stores.
        TestServer.await(() -> SettingsStore.getInstance().getLoginType() == 0);
        // The OK result goes first to the entry screen, which finishes, and then to Settings,
        // which switches to the profile layout.
        shadowOf(entry).receiveResult(toLogin, Activity.RESULT_OK, null);
        assertTrue(entry.isFinishing());
        shadowOf(settings).receiveResult(toEntry, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.profileLayout).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.loginPromptLayout).getVisibility());
        assertEquals(View.VISIBLE, rowVisibility(settings, R.id.nameLayout));
        assertEquals(View.VISIBLE, rowVisibility(settings, R.id.bindLayout));
    }

    @Test
    public void changeNicknameGenderAndAgeRange() throws Exception {
        loggedIn();
        SettingsActivity settings = settingsFromGallery();
        TestServer.tap(settings.findViewById(R.id.nameLayout));
        Dialog nameDialog = ShadowDialog.getLatestDialog();
        ((EditText) nameDialog.findViewById(R.id.dialog_input)).setText("  Bea ");
        TestServer.tap(nameDialog.findViewById(R.id.base_dialog_primary_button));
        TestServer.await(() -> "Bea".equals(text(settings, R.id.userName)));

        TestServer.tap(settings.findViewById(R.id.genderLayout));
        Dialog genders = ShadowDialog.getLatestDialog();
        // The account is male: the first option shows as chosen.
        assertEquals(R.drawable.icon_option_selected,
                shadowOf(((ImageView) genders.findViewById(R.id.option_first_icon)).getDrawable()).getCreatedFromResId());
        TestServer.tap(genders.findViewById(R.id.option_second));
        // Choosing the second option saves gender 0 to the account.
        TestServer.await(() -> AccountClient.getInstance().getAccount().getGender() == 0);

        TestServer.tap(settings.findViewById(R.id.birthdayLayout));
        PopupWindow ages = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The fourth item is the 34 to 39 age group, and the stored birthday is AgeUtils' boundary
        // year for index 4.
        TestServer.tap(ages.getContentView().findViewById(R.id.fourthItem));
        assertEquals(settings.getString(R.string.age_group_34_39), text(settings, R.id.birthdayText));
        String year = AgeUtils.getBirthYearBoundary(4);
        TestServer.await(() -> year.equals(SettingsStore.getInstance().getAccountBirthday()));
        // The saved profile is the server's answer.
        assertEquals("Bea", SettingsStore.getInstance().getAccountNickname());
        assertEquals(0, SettingsStore.getInstance().getAccountGender());
    }

    @Test
    public void changePasswordForEmailAccountsOnly() throws Exception {
        String email = loggedIn();
        SettingsActivity settings = settingsFromGallery();
        TestServer.tap(settings.findViewById(R.id.bindLayout));
        // For an e-mail account, the bindLayout row opens ChangePassword.
        ChangePassword change = started(settings, ChangePassword.class);
        ((EditText) change.findViewById(R.id.enter_old_pass)).setText("wrong99");
        ((EditText) change.findViewById(R.id.enter_new_pass)).setText("newpass2");
        ((EditText) change.findViewById(R.id.confirm_new_pass)).setText("newpass2");
        // With all three fields filled, the button is enabled.
        assertTrue(change.findViewById(R.id.btn_changepassword).isEnabled());
        TestServer.tap(change.findViewById(R.id.btn_changepassword));
        // A wrong old password ends in the failure toast, and the screen stays open for another
        // try.
        TestServer.await(() -> change.getString(R.string.account_change_password_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(change.isFinishing());
        ((EditText) change.findViewById(R.id.enter_old_pass)).setText("secret1");
        TestServer.tap(change.findViewById(R.id.btn_changepassword));
        TestServer.await(change::isFinishing);
        assertEquals(change.getString(R.string.account_change_password_ok), ShadowToast.getTextOfLatestToast());
        boolean[] in = {false};
        // Logging in with the new password shows that the server has changed it.
        AccountClient.getInstance().login(email, "newpass2", (code, ok, reason) -> in[0] = ok);
        TestServer.await(() -> in[0]);

        // An account from Facebook or Twitter has no password here.
        recordLoginType(1);
        // Login type 1 hides the password row in a newly opened Settings screen.
        assertEquals(View.GONE, rowVisibility(settingsFromGallery(), R.id.bindLayout));
    }

    @Test
    public void chooseTheCountryWithTheLetterBar() throws Exception {
        SettingsActivity settings = settingsFromGallery();
        TestServer.tap(settings.findViewById(R.id.countryLayout));
        Intent toCountries = shadowOf(settings).getNextStartedActivity();
        ChooseCountry countries = Robolectric.buildActivity(ChooseCountry.class, toCountries).setup().get();
        ListView list = countries.findViewById(R.id.registered_country);
        SideBar bar = countries.findViewById(R.id.sidebar);
        // "G" is the 7th of the bar's 27 letters.
        float y = bar.getHeight() * 6.5f / 27;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
        assertEquals("G", text(countries, R.id.section_hint));
        // Idling lets the list finish the jump to the section before the first visible row is
        // read.
        ShadowLooper.idleMainLooper();
        int first = list.getFirstVisiblePosition();
        ContactItem country = (ContactItem) list.getAdapter().getItem(first);
        assertEquals("G", country.getLetter());
        // An F just above the first visible row shows that the list landed on the first G entry,
        // not a later one.
        assertEquals("F", ((ContactItem) list.getAdapter().getItem(first - 1)).getLetter());
        list.performItemClick(list.getChildAt(0), first, first);
        assertTrue(countries.isFinishing());
        // The alpha-2 code is looked up in the countries.xml asset under the country's name, with
        // & written as &amp; as the XML has it, and quoted so the name matches literally.
        java.util.regex.Matcher entry = java.util.regex.Pattern.compile("name=\"" + java.util.regex.Pattern.quote(country.getName().replace("&", "&amp;"))
                + "\" alpha-2=\"(..)\"").matcher(new String(readAll(countries.getAssets().open("countries.xml")), "UTF-8"));
        assertTrue(entry.find());
        assertEquals(entry.group(1), SettingsStore.getInstance().getAccountCountry());
        // The result carries no data, so Settings must read the country from SettingsStore to show
        // its code.
        shadowOf(settings).receiveResult(toCountries, shadowOf(countries).getResultCode(), null);
        assertEquals(entry.group(1), text(settings, R.id.countryText));
    }

    @Test
    public void lockRowOpensTheLockSettingOrTheLockScreenFirst() throws Exception {
        SettingsActivity settings = settingsFromGallery();
        LockManager lock = (LockManager) ManagerFactory.get("mgr_lock");
        // -1 is the lock type before any password is set.
        assertEquals(-1, lock.getLockType());
        TestServer.tap(settings.findViewById(R.id.lockLayout));
        assertEquals(LockSettingActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertEquals(4, Counter.count);

        // With a password set, the row opens the lock screen first and opens the lock setting only
        // after an OK result.
        lock.setPassword("1357");
        try {
            TestServer.tap(settings.findViewById(R.id.lockLayout));
            Intent toLockScreen = shadowOf(settings).getNextStartedActivity();
            assertEquals(LockScreenActivity.class.getName(), toLockScreen.getComponent().getClassName());
            shadowOf(settings).receiveResult(toLockScreen, Activity.RESULT_OK, null);
            Intent toSetting = shadowOf(settings).getNextStartedActivity();
            assertEquals(LockSettingActivity.class.getName(), toSetting.getComponent().getClassName());
            shadowOf(settings).receiveResult(toSetting, Activity.RESULT_OK, null);
            assertEquals(settings.getString(R.string.lock_status_on), text(settings, R.id.lockStatusText));
        } finally {
            // The finally block removes the lock even when an assertion fails, so later tests
            // start without one.
            removeLock();
        }
    }

    /** The app has no way to remove a lock; the test's lock is taken out so later tests in this JVM start without one. */
    private static void removeLock() throws Exception {
        java.lang.reflect.Field type = SettingsStore.class.getDeclaredField("lockType");
        type.setAccessible(true);
        // -1 is the lockType the test reads as no lock, as checked at the start of the lock test.
        type.setInt(SettingsStore.getInstance(), -1);
    }

    @Test
    public void deviceProtectionOnAndOff() throws Exception {
        SettingsActivity settings = settingsFromGallery();
        View icon = settings.findViewById(R.id.deviceProtectIcon);
        assertFalse(icon.isSelected());
        TestServer.tap(icon);
        Intent request = shadowOf(settings).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        ComponentName admin = request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN);
        // The system screen turns the admin on and answers OK.
        DevicePolicyManager dpm = (DevicePolicyManager) settings.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // The admin is marked active before the OK result, as the system screen does, so Settings
        // finds it active when the result arrives.
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(settings).receiveResult(request, Activity.RESULT_OK, null);
        assertTrue(icon.isSelected());

        TestServer.tap(icon);
        Dialog ask = ShadowDialog.getLatestDialog();
        // The first dialog's primary button leaves protection on, while the base dialog's primary
        // button in the next tap turns it off and removes the admin.
        TestServer.tap(ask.findViewById(R.id.dialog_primary_button));
        assertTrue(icon.isSelected());
        assertTrue(dpm.isAdminActive(admin));
        TestServer.tap(icon);
        TestServer.tap(ShadowDialog.getLatestDialog().findViewById(R.id.base_dialog_primary_button));
        assertFalse(icon.isSelected());
        assertFalse(dpm.isAdminActive(admin));
    }

    @Test
    public void checkForUpdateOffersTheServersRelease() throws Exception {
        SettingsActivity settings = settingsFromGallery();
        TestServer.tap(settings.findViewById(R.id.updateLayout));
        // The update screen opens with the offer (layout 4) of the server's release.
        Context updates = LeoTracker.getInstance(settings, null, null).getContext();
        Intent[] offer = {null};
        TestServer.await(() -> {
            // Each poll removes one intent, so intents before the offer are dropped.
            Intent next = nextStartedThrough(updates);
            if (next != null && UpdateActivity.class.getName().equals(next.getComponent().getClassName())
                    && next.getIntExtra("_layout_type_", -1) == 4) {
                offer[0] = next;
            }
            return offer[0] != null;
        });
        // A check started from Settings counts as asked for by the user, and 1.1 is the version of
        // the release the server offers.
        assertTrue(LeoAgent.getUpdateManager().isFromUser());
        assertEquals("1.1", LeoAgent.getUpdateManager().getVersion());
    }

    @Test
    public void helpShowsTheFaqPage() throws Exception {
        SettingsActivity settings = settingsFromGallery();
        TestServer.tap(settings.findViewById(R.id.helpLayout));
        HelpActivity help = started(settings, HelpActivity.class);
        WebView page = help.findViewById(R.id.web_view_layout);
        // The help page loads faq.html from the assets.
        assertEquals("file:///android_asset/faq.html", shadowOf(page).getLastLoadedUrl());
        assertTrue(new String(readAll(help.getAssets().open("faq.html")), "UTF-8").contains("<h1>Help</h1>"));
    }

    public static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // The loop stops when read returns -1 at the end of the stream; the stream is left open
        // for the caller to close.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    public void logOutUnregistersTheTokenAndCollapsesTheLayout() throws Exception {
        loggedIn();
        // The returned server is used to read the push token the server keeps for the account.
        ReplacementServer server = TestServer.start();
        String uid = AccountClient.getInstance().getUserId();
        boolean[] registered = {false};
        MessageApi.registerToken2("device-token", new XbaseSubscriber<OkJson<String>>() {
            @Override
            public void onNext(OkJson<String> reply) {
                registered[0] = reply.ok;
            }
        });
        TestServer.await(() -> registered[0]);
        // The server now holds the token under the account's uid.
        assertEquals("device-token", server.pushToken(uid));

        SettingsActivity settings = settingsFromGallery();
        CommonTitleBar bar = settings.findViewById(R.id.title_bar_settings);
        // The title bar's option button logs out at once, and the screen switches to the
        // logged-out layout.
        TestServer.tap(bar.findViewById(R.id.option));
        assertFalse(AccountClient.getInstance().isLoggedIn());
        // The session id is cleared to "" in SettingsStore.
        assertEquals("", SettingsStore.getInstance().getAccountSid());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.loginPromptLayout).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.profileLayout).getVisibility());
        assertEquals(View.GONE, rowVisibility(settings, R.id.nameLayout));
        // The token is removed in the background, so the test waits until the server's token for
        // the uid is "".
        TestServer.await(() -> "".equals(server.pushToken(uid)));
    }

    @Test
    public void changeTheAvatarWithRetryAfterAFailedUpload() throws Exception {
        TestServer.signUp();
        SettingsActivity settings = settingsFromGallery();
        takePhoto();
        TestServer.tap(settings.findViewById(R.id.user_avatar));
        String server = System.getProperty("xbase.server");
        System.setProperty("xbase.server", "http://127.0.0.1:9");
        pickAndCrop(settings);
        View retry = settings.findViewById(R.id.uploadIcon);
        TestServer.await(() -> retry.getVisibility() == View.VISIBLE);
        // The real server address is restored before retry is tapped, so the second upload reaches
        // it and the retry icon goes away.
        System.setProperty("xbase.server", server);
        TestServer.tap(retry);
        TestServer.await(() -> retry.getVisibility() == View.GONE);
        String avatar = AccountClient.getInstance().getAccount().getAvatar();
        // The avatar is passed as the assertion message, so a failure shows the value that was
        // stored.
        assertTrue(avatar, avatar.startsWith("https://share-files.example/files/"));
    }
}
