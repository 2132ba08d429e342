/*
 * Drives the account features end to end under Robolectric: each test opens the app's real
 * activities, types into their fields, taps their views through TestServer.tap and lets the main
 * looper run with TestServer.await until the replacement server's answer has been applied. Screens
 * hand off through the intent the previous activity started, which openNext checks and then
 * builds, so a test walks from the entry screen through login or sign-up to the profile screen.
 * AccountClient and SettingsStore are singletons whose state carries across steps, so entryScreen
 * logs out before opening the entry screen. One test points the "xbase.server" property at a
 * silent socket and then sets it back with TestServer.start.
 */
package com.leo.privacyshare.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.firebase.auth.FirebaseAuth;
import com.leo.network.ServerSetting;
import com.leo.privacyshare.PrivacyConstants;
import com.leo.privacyshare.R;
import com.leo.privacyshare.SettingsStore;
import com.leo.privacyshare.Settings.SettingsJobsTest;
import com.leo.privacyshare.TestServer;
import com.leo.privacyshare.account.protocol.AccountBean;
import com.leo.privacyshare.account.protocol.AccountClient;
import com.leo.privacyshare.utils.AgeUtils;
import com.leo.privacyshare.widget.GalleryFlow;
import com.leo.rx.RxBus;
import com.leo.rx.model.AdConfig;
import com.velvilix.mega.AccountManager.SnsType;
import com.velvilix.mega.internal.Configuration2;
import com.velvilix.mega.internal.account.LoginServiceManager;
import com.velvilix.mega.internal.account.LeoMegaLoginActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.leo.privacyshare.FreshAppRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The account jobs, each run from the app's screens against the replacement server. */
@RunWith(FreshAppRunner.class)
public class AccountJobsTest {

    /**
     * Runs after every test, passed or failed, and hands the cleanup of started apps to
     * SettingsJobsTest.closeApps.
     */
    @After
    public void tearDown() {
        SettingsJobsTest.closeApps();
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, postCreate, resume and visible, so its
        // views exist and are attached before the test reads or taps them.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Opens the screen the activity started last, with the intent it built. */
    private static <T extends Activity> T openNext(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each started
        // screen can be taken once; null means the tap started nothing.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        // The intent is used exactly as the app built it, so any extras it carries reach the new
        // screen.
        return open(type, next);
    }

    private static LoginSignupGuidActivity entryScreen() throws Exception {
        // AccountClient is shared by every test in the JVM, so a logged-in state left by signUp or
        // an earlier step is cleared before the entry screen is built.
        if (AccountClient.getInstance().isLoggedIn()) {
            AccountClient.getInstance().logout();
        }
        LoginSignupGuidActivity entry = open(LoginSignupGuidActivity.class, new Intent());
        ViewFlipper flipper = entry.findViewById(R.id.view_flipper);
        // The flipper fills its slides after creation; waiting for at least one keeps callers from
        // reading text_name before a slide exists.
        TestServer.await(() -> flipper.getChildCount() > 0);
        return entry;
    }

    private static void type(Activity a, int id, String text) {
        EditText input = a.findViewById(id);
        input.requestFocus();
        shadowOf(a).setCurrentFocus(input);
        input.setText(text);
    }

    @Test
    public void entryScreenShowsLoginImagesFetchedAtStart() throws Exception {
        // Starting the app is what fetches the login images into LOGIN_IMAGE_DIR; the entry screen
        // below then shows them.
        SettingsJobsTest.startApp();
        File dir = new File(PrivacyConstants.LOGIN_IMAGE_DIR);
        // listFiles answers null while the directory does not exist yet, so it is checked before
        // counting; exactly one file is expected from the server.
        TestServer.await(() -> dir.listFiles() != null && dir.listFiles().length == 1);
        assertEquals("login0.jpg", dir.listFiles()[0].getName());

        LoginSignupGuidActivity entry = entryScreen();
        ViewFlipper flipper = entry.findViewById(R.id.view_flipper);
        // Two slides: the built-in one plus the one built from the fetched image.
        TestServer.await(() -> flipper.getChildCount() == 2);
        // The first slide is the built-in one; the server's slide follows with its name.
        assertEquals(entry.getString(R.string.login_default_email), ((TextView) entry.findViewById(R.id.text_name)).getText().toString());
        // Advancing the looper's clock by one second lets the flipper's timed switch move to the
        // second slide, index 1, which carries the server's name.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, flipper.getDisplayedChild());
        assertEquals("demo@xbase.example", ((TextView) entry.findViewById(R.id.text_name)).getText().toString());
    }

    @Test
    public void signUpWithEmailThenATakenEmailIsRefused() throws Exception {
        TestServer.start();
        LoginSignupGuidActivity entry = entryScreen();
        TestServer.tap(entry.findViewById(R.id.button_signup));
        SignupActivity signup = openNext(entry, SignupActivity.class);
        // nanoTime makes the address new on every run, so the first sign-up cannot hit an account
        // made earlier on the same server.
        String email = "new" + System.nanoTime() + "@xbase.example";
        type(signup, R.id.accountTxt, email);
        type(signup, R.id.passwordTxt, "secret1");
        // Checked before tapping because a disabled button ignores the tap and the wait below
        // would only fail after its 30 s timeout.
        assertTrue(signup.findViewById(R.id.loginButton).isEnabled());
        TestServer.tap(signup.findViewById(R.id.loginButton));
        TestServer.await(signup::isFinishing);
        assertTrue(AccountClient.getInstance().isLoggedIn());
        assertEquals(email, SettingsStore.getInstance().getAccountEmail());
        // A successful sign-up leads on to the profile screen.
        assertEquals(UserInfoActivity.class.getName(), shadowOf(signup).getNextStartedActivity().getComponent().getClassName());

        // The second attempt reuses the address while logged out, from a fresh sign-up screen.
        AccountClient.getInstance().logout();
        SignupActivity again = open(SignupActivity.class, new Intent());
        type(again, R.id.accountTxt, email);
        type(again, R.id.passwordTxt, "other12");
        TestServer.tap(again.findViewById(R.id.loginButton));
        // The refusal shows only as a toast; the screen stays open and the client stays logged
        // out.
        TestServer.await(() -> again.getString(R.string.login_create_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(again.isFinishing());
        assertFalse(AccountClient.getInstance().isLoggedIn());

        // An address that starts with a capital letter, as keyboards type it, is accepted.
        String capital = "New" + System.nanoTime() + "@xbase.example";
        type(again, R.id.accountTxt, capital);
        TestServer.tap(again.findViewById(R.id.loginButton));
        TestServer.await(again::isFinishing);
        assertEquals(capital, SettingsStore.getInstance().getAccountEmail());
    }

    @Test
    public void emailLoginStoresTheAccountAndRemembersTheEmail() throws Exception {
        // signUp leaves the app logged in with password "secret1"; logging out lets the login
        // screen be tested from the start.
        String email = TestServer.signUp();
        AccountClient.getInstance().logout();
        List<AdConfig> events = new ArrayList<>();
        RxBus.getInstance().observe(AdConfig.class).subscribe(events::add);

        LoginSignupGuidActivity entry = entryScreen();
        TestServer.tap(entry.findViewById(R.id.button_login));
        LoginActivity login = openNext(entry, LoginActivity.class);
        type(login, R.id.accountTxt, email);
        type(login, R.id.passwordTxt, "wrong99");
        TestServer.tap(login.findViewById(R.id.loginButton));
        TestServer.await(() -> login.getString(R.string.str_account_password_error).equals(ShadowToast.getTextOfLatestToast()));
        // The password field still holds "wrong99", so this step checks the unknown-address error
        // for a different address.
        type(login, R.id.accountTxt, "nobody" + System.nanoTime() + "@xbase.example");
        TestServer.tap(login.findViewById(R.id.loginButton));
        TestServer.await(() -> login.getString(R.string.str_account_not_exist).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(AccountClient.getInstance().isLoggedIn());

        type(login, R.id.accountTxt, email);
        type(login, R.id.passwordTxt, "secret1");
        events.clear();
        TestServer.tap(login.findViewById(R.id.loginButton));
        TestServer.await(login::isFinishing);
        assertTrue(AccountClient.getInstance().isLoggedIn());
        // The session from the login response is stored as the account sid.
        assertEquals(AccountClient.getInstance().getAccount().getSession(), SettingsStore.getInstance().getAccountSid());
        // Login type 0 marks an e-mail login; the social logins below store 1 for Facebook and 2
        // for Twitter.
        TestServer.await(() -> SettingsStore.getInstance().getLoginType() == 0);
        assertEquals(1, events.size());
        assertEquals(UserInfoActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // Handing the entry screen an OK result from LoginActivity makes it finish itself.
        shadowOf(entry).receiveResult(new Intent(entry, LoginActivity.class), Activity.RESULT_OK, null);
        assertTrue(entry.isFinishing());

        AccountClient.getInstance().logout();
        // After logout the last address is kept as the login e-mail, and a new login screen fills
        // it in.
        TestServer.await(() -> email.equals(SettingsStore.getInstance().getLoginUserEmail()));
        LoginActivity next = open(LoginActivity.class, new Intent());
        assertEquals(email, ((EditText) next.findViewById(R.id.accountTxt)).getText().toString());
    }

    @Test
    public void facebookAndTwitterLoginThroughTheLoginSdk() throws Exception {
        TestServer.start();
        Configuration2 sns = Configuration2.getInstance(RuntimeEnvironment.getApplication());
        // Both SDK app ids must be present before either button is tapped.
        TestServer.await(() -> sns.getFacebookAppId() != null && sns.getTwitterAppId() != null);
        // The same flow runs once per button, each time from a logged-out entry screen.
        for (int button : new int[]{R.id.button_facebook, R.id.button_twitter}) {
            LoginSignupGuidActivity entry = entryScreen();
            TestServer.tap(entry.findViewById(button));
            // The SDK starts its login screen from the application.
            Intent next = SettingsJobsTest.nextStartedThrough(LoginServiceManager.getInstance(entry)
                    .getAccountService(button == R.id.button_facebook ? SnsType.LEO_MEGA_SNS_TYPE_FACEBOOK : SnsType.LEO_MEGA_SNS_TYPE_TWITTER).getContext());
            LeoMegaLoginActivity mega = open(LeoMegaLoginActivity.class, next);
            // The web view shows the platform's page; its redirect comes back to the SDK.
            ViewGroup content = mega.findViewById(android.R.id.content);
            TestServer.await(() -> content.getChildCount() > 0);
            // The web view is the first child of the content view's first child in the SDK's
            // layout.
            WebView web = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
            // The loaded URL is rewritten onto the replacement server and fetched without
            // following redirects, so the 302 and its Location can be handed to the web view
            // client as the web view would.
            HttpURLConnection get = (HttpURLConnection) new URL(ServerSetting.rewrite(shadowOf(web).getLastLoadedUrl())).openConnection();
            get.setInstanceFollowRedirects(false);
            assertEquals(302, get.getResponseCode());
            // True means the SDK's client took the redirect itself and completes the login.
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, get.getHeaderField("Location")));
            TestServer.await(entry::isFinishing);
            assertTrue(mega.isFinishing());
            AccountBean account = AccountClient.getInstance().getAccount();
            String sns1 = button == R.id.button_facebook ? "facebook" : "twitter";
            // The server names social accounts "facebook user …" or "twitter user …" and gives
            // them an avatar under /files/sns-.
            assertTrue(account.getNickName(), account.getNickName().startsWith(sns1 + " user "));
            assertTrue(account.getAvatar(), account.getAvatar().contains("/files/sns-"));
            int loginType = button == R.id.button_facebook ? 1 : 2;
            TestServer.await(() -> SettingsStore.getInstance().getLoginType() == loginType);
            assertEquals(account.getSession(), SettingsStore.getInstance().getAccountSid());
        }
    }

    /** Signs up and opens the app, which asks for the profile since the account has no nickname. */
    private static UserInfoActivity profileSetupFromStart() throws Exception {
        TestServer.signUp();
        return SettingsJobsTest.started(SettingsJobsTest.startApp(), UserInfoActivity.class);
    }

    private static void chooseAge(UserInfoActivity info, int item) {
        TestServer.tap(info.findViewById(R.id.age_layout));
        // The age choices open in a popup window, so the latest popup of the application is taken
        // and the item tapped inside its content.
        PopupWindow ages = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        TestServer.tap(ages.getContentView().findViewById(item));
    }

    @Test
    public void profileSetupWithALuckyNameAndADefaultAvatar() throws Exception {
        UserInfoActivity info = profileSetupFromStart();
        info.onBackPressed();
        // Back on the profile screen leaves it open while the new account has no profile.
        assertFalse("back is blocked until the profile is saved", info.isFinishing());

        TestServer.tap(info.findViewById(R.id.lucky_btn));
        String name = ((EditText) info.findViewById(R.id.nickname_input)).getText().toString();
        String lucky = new String(SettingsJobsTest.readAll(info.getAssets().open("lucky_name.txt")), "UTF-8");
        // The lucky button must pick a whole line of the lucky_name.txt asset; splitting on \r?\n
        // accepts either line ending.
        assertTrue(name, !name.isEmpty() && java.util.Arrays.asList(lucky.split("\\r?\\n")).contains(name));
        TestServer.tap(info.findViewById(R.id.male_icon));
        // Name and gender alone keep submit disabled; it enables only once an age is chosen.
        assertFalse(info.findViewById(R.id.submit_btn).isEnabled());
        chooseAge(info, R.id.thirdItem);
        assertEquals(info.getString(R.string.age_adult), ((TextView) info.findViewById(R.id.age_text)).getText().toString());
        assertTrue(info.findViewById(R.id.submit_btn).isEnabled());
        TestServer.tap(info.findViewById(R.id.submit_btn));
        TestServer.await(info::isFinishing);

        AccountBean account = AccountClient.getInstance().getAccount();
        assertEquals(name, account.getNickName());
        assertEquals(name, SettingsStore.getInstance().getAccountNickname());
        assertEquals(1, account.getGender());
        assertEquals(AgeUtils.getBirthYearBoundary(3), account.getBirthday());
        // The default avatar chosen is one the server serves.
        HttpURLConnection get = (HttpURLConnection) new URL(ServerSetting.rewrite(account.getAvatar())).openConnection();
        // The default avatar URL, rewritten onto the replacement server, must answer 200.
        assertEquals(account.getAvatar(), 200, get.getResponseCode());
    }

    @Test
    public void profileSetupWithOwnPhoto() throws Exception {
        UserInfoActivity info = profileSetupFromStart();
        ((EditText) info.findViewById(R.id.nickname_input)).setText("Cleo");
        TestServer.tap(info.findViewById(R.id.female_icon));
        chooseAge(info, R.id.firstItem);
        // The fifth slot is one's own photo.
        GalleryFlow gallery = info.findViewById(R.id.avatar_gallery);
        // The own-photo slot sits two places past the gallery's initial selection.
        int own = gallery.getSelectedItemPosition() + 2;
        gallery.setSelection(own);
        TestServer.tap(info.findViewById(R.id.submit_btn));
        // Submitting with the own-photo slot chosen but no photo shows the custom_please toast and
        // keeps the screen open.
        assertEquals(info.getString(R.string.custom_please), ShadowToast.getTextOfLatestToast());
        assertFalse(info.isFinishing());

        // A photo is prepared first, then clicking the slot starts the pick, and pickAndCrop
        // answers the pick and crop screens.
        SettingsJobsTest.takePhoto();
        gallery.performItemClick(gallery.getSelectedView(), own, own);
        SettingsJobsTest.pickAndCrop(info);
        // The uploaded photo shows in its slot.
        TestServer.await(() -> gallery.getSelectedView().findViewById(R.id.upload_btn).getVisibility() == View.VISIBLE);
        assertTrue(AccountClient.getInstance().getAccount().getAvatar().startsWith("https://share-files.example/files/"));
        String uploaded = AccountClient.getInstance().getAccount().getAvatar();
        TestServer.tap(info.findViewById(R.id.submit_btn));
        TestServer.await(info::isFinishing);
        assertEquals("Cleo", AccountClient.getInstance().getAccount().getNickName());
        assertEquals(0, AccountClient.getInstance().getAccount().getGender());
        // Submitting keeps the uploaded photo as the avatar instead of replacing it with a
        // default.
        assertEquals(uploaded, AccountClient.getInstance().getAccount().getAvatar());
    }

    @Test
    public void sessionChecksRefreshTheJwtAndLogOutOnAnInvalidSession() throws Exception {
        String email = TestServer.signUp();
        AccountClient.getInstance().logout();
        SettingsJobsTest.startApp();
        LoginActivity login = open(LoginActivity.class, new Intent());
        type(login, R.id.accountTxt, email);
        type(login, R.id.passwordTxt, "secret1");
        TestServer.tap(login.findViewById(R.id.loginButton));
        TestServer.await(login::isFinishing);
        // The login event makes the home screen fetch a JWT and sign in to Firebase with it.
        String uid = AccountClient.getInstance().getUserId();
        // The Firebase user's uid must equal the account's user id, which shows the JWT sign-in
        // completed.
        TestServer.await(() -> FirebaseAuth.getInstance().getCurrentUser() != null
                && uid.equals(FirebaseAuth.getInstance().getCurrentUser().getUid()));
        assertEquals(AccountClient.getInstance().getAccount().getmJwt(), SettingsStore.getInstance().getAccountJwt());

        // Signing in on another device ends this session: the next profile save gets 463.
        UserInfoActivity info = SettingsJobsTest.started(login, UserInfoActivity.class);
        // A raw sign-in with the same credentials gives the account a new session, so the session
        // the app holds is no longer valid.
        HttpURLConnection other = (HttpURLConnection) new URL(ServerSetting.rewrite("https://account.service.example/account/sign_in")).openConnection();
        other.setRequestMethod("POST");
        other.setDoOutput(true);
        other.getOutputStream().write(("{\"email\":\"" + email + "\",\"password\":\"secret1\"}").getBytes("UTF-8"));
        assertEquals(200, other.getResponseCode());
        ((EditText) info.findViewById(R.id.nickname_input)).setText("Dan");
        TestServer.tap(info.findViewById(R.id.male_icon));
        chooseAge(info, R.id.secondItem);
        TestServer.tap(info.findViewById(R.id.submit_btn));
        // The save is refused for the stale session and the app logs itself out.
        TestServer.await(() -> !AccountClient.getInstance().isLoggedIn());
        assertEquals(info.getString(R.string.invalid_session_hint), ShadowToast.getTextOfLatestToast());
        // Logout clears the stored sid to an empty string and signs out of Firebase.
        assertEquals("", SettingsStore.getInstance().getAccountSid());
        TestServer.await(() -> FirebaseAuth.getInstance().getCurrentUser() == null);
    }

    @Test
    public void forgotPasswordForKnownAndUnknownEmail() throws Exception {
        String email = TestServer.signUp();
        AccountClient.getInstance().logout();
        LoginActivity login = open(LoginActivity.class, new Intent());
        TestServer.tap(login.findViewById(R.id.forget_txt));
        ForgetPswdActivity forget = openNext(login, ForgetPswdActivity.class);
        // An address whose domain has no dot is refused before any request.
        type(forget, R.id.inputEmail, "nobody@xbaseexample");
        TestServer.tap(forget.findViewById(R.id.veriyEmailButton));
        // The format check gives its toast at once with no request, so no wait is needed.
        assertEquals(forget.getString(R.string.email_invalid_format), ShadowToast.getTextOfLatestToast());
        type(forget, R.id.inputEmail, "nobody" + System.nanoTime() + "@xbase.example");
        TestServer.tap(forget.findViewById(R.id.veriyEmailButton));
        // An unknown address is answered with a dialog, not a toast.
        TestServer.await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog refused = ShadowDialog.getLatestDialog();
        assertEquals(forget.getString(R.string.EmailNotRegistered), dialogText(refused, R.id.dialog_message));
        TestServer.tap(refused.findViewById(R.id.dialog_confirm_button));
        // Confirming the refusal keeps the screen open so another address can be typed.
        assertFalse(forget.isFinishing());

        type(forget, R.id.inputEmail, email);
        TestServer.tap(forget.findViewById(R.id.veriyEmailButton));
        // Waits for a dialog other than the refusal, since the latest one is still that dialog
        // until the answer arrives.
        TestServer.await(() -> ShadowDialog.getLatestDialog() != refused);
        Dialog sent = ShadowDialog.getLatestDialog();
        assertEquals(forget.getString(R.string.str_request_send), dialogText(sent, R.id.dialog_message));
        TestServer.tap(sent.findViewById(R.id.dialog_confirm_button));
        // Confirming the sent dialog closes the screen.
        assertTrue(forget.isFinishing());

        // Back while the server has not answered yet: the answer shows no dialog on the closed screen.
        ForgetPswdActivity left = open(ForgetPswdActivity.class, new Intent());
        type(left, R.id.inputEmail, email);
        // A socket on a free port accepts the connection but never answers, so the request is
        // still pending when back is pressed; closing the accepted socket then ends it with an
        // error.
        try (ServerSocket slow = new ServerSocket(0)) {
            System.setProperty("xbase.server", "http://127.0.0.1:" + slow.getLocalPort());
            TestServer.tap(left.findViewById(R.id.veriyEmailButton));
            Socket pending = slow.accept();
            left.onBackPressed();
            pending.close();
        }
        // The button becomes clickable again once the request has ended.
        TestServer.await(() -> left.findViewById(R.id.veriyEmailButton).isClickable());
        assertSame(sent, ShadowDialog.getLatestDialog());
        // Points the property back at the shared server for the tests that follow.
        TestServer.start();
    }

    private static String dialogText(Dialog dialog, int id) {
        // Reads the text of a view inside the app's custom dialog layout.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
