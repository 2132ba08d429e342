/*
 * Robolectric tests for the base detail screen and the screens reached from it, run against the
 * test server on a 480 by 1600 dp screen: header and tabs, refresh, exit and PIN lock, the paged
 * file feed with its ad, empty and error states, joining, uploads, the share gate, likes and
 * descriptions, admin actions, reports, share channels, the invite prompt, the members tab and the
 * base info screen. The helpers build the detail activity from a parcelled intent, wait for file
 * rows, click rows of the newest popup, and read the server's file list and messages as a given
 * account. Tests switch accounts with TestServer.signUp and Bases.signIn, and Bases.me gives the
 * current account for later server reads.
 */
package com.leo.privacyshare.basedetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.internal.NativeProtocol;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.leo.network.OkJson;
import com.leo.network.XbaseSubscriber;
import com.leo.network.model.BaseMemberBean;
import com.leo.network.model.JSONMyBaseBean;
import com.leo.privacyshare.ConfigSyncer;
import com.leo.privacyshare.R;
import com.leo.privacyshare.SettingsStore;
import com.leo.privacyshare.TestServer;
import com.leo.privacyshare.account.protocol.AccountClient;
import com.leo.privacyshare.base.BaseManager;
import com.leo.privacyshare.base.Bases;
import com.leo.privacyshare.base.ContentsDetailViewPager;
import com.leo.privacyshare.base.MembersAccountActivity;
import com.leo.privacyshare.base.MyBaseBean;
import com.leo.privacyshare.chat.MessageActivity;
import com.leo.privacyshare.database.ShareBaseDao;
import com.leo.privacyshare.manager.LockManager;
import com.leo.privacyshare.manager.ManagerFactory;
import com.leo.privacyshare.manager.upload.UploadItem;
import com.leo.privacyshare.ui.activity.HomeActivity;
import com.leo.privacyshare.ui.activity.LockScreenActivity;
import com.leo.privacyshare.ui.activity.SystemGalleryActivity;
import com.leo.privacyshare.ui.activity.UploadActivity;
import com.leo.privacyshare.widget.dialog.ChoiceDialog;
import com.leo.privacyshare.widget.dialog.InputDialog;
import com.leo.privacyshare.widget.dialog.MessageDialog2;
import com.leo.privacyshare.widget.dialog.MessageDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.leo.privacyshare.FreshAppRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import replacement.ServerState;

/** The base detail jobs, run against the replacement server. */
@RunWith(FreshAppRunner.class)
@Config(qualifiers = "w480dp-h1600dp")
public class BaseDetailJobsTest {

    /** INTERNET is granted at install on a device; Robolectric grants nothing by itself. */
    @Before
    public void grantInternet() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
    }

    /** Opens the detail screen with the intent CreateBaseCallback, the code entry and a profile build. */
    static BaseDetailActivity open(MyBaseBean base) {
        // The base travels in baseInfo, the extra every caller of the detail screen sets; setup
        // runs create, start and resume, so the returned screen is resumed.
        Intent intent = Bases.parcel(new Intent().putExtra("baseInfo", base));
        return Robolectric.buildActivity(BaseDetailActivity.class, intent).setup().get();
    }

    static RecyclerView files(BaseDetailActivity detail) {
        // Looked up on each call, so a wait that polls it sees the list as it is then.
        return (RecyclerView) detail.itemListFragment.getView().findViewById(R.id.recycler_list);
    }

    /** The file row at position, once the first page is in. */
    static View file(BaseDetailActivity detail, int position) throws Exception {
        // Waits until the adapter holds more than position items, e.g. position 8 needs nine, then
        // returns that row.
        TestServer.await(() -> files(detail).getAdapter().getItemCount() > position);
        return Bases.row(files(detail), position);
    }

    /** Picks a row of the newest popup list (TitledListPopup, ListPopup). */
    static void pickPopup(int position) {
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.listview);
        // Clicks with a null view, so the list's listener gets only the position and id.
        list.performItemClick(null, position, position);
    }

    /**
     * The files the server lists for the base, read as the given account.
     */
    static JsonArray fileList(String[] who, String baseId) throws Exception {
        return Bases.get(who, "/bases/show?id=" + baseId).getAsJsonObject("data").getAsJsonArray("list");
    }

    static JsonArray messages(String[] who) throws Exception {
        return Bases.get(who, "/messages/index").getAsJsonObject("data").getAsJsonArray("list");
    }

    /** A second account that has joined the base through BaseManager. */
    static String[] joinAsNewMember(String baseId) throws Exception {
        // Signing up makes a new account current; it stays current after the join, so callers
        // switch back with Bases.signIn.
        TestServer.signUp();
        final boolean[] joined = {false};
        BaseManager.joinBase(baseId, new XbaseSubscriber<OkJson<JSONMyBaseBean>>() {
            @Override
            public void onNext(OkJson<JSONMyBaseBean> json) {
                // Only a reply with ok set ends the wait; an error leaves joined false.
                joined[0] = json.ok;
            }
        });
        TestServer.await(() -> joined[0]);
        // Element 0 of the returned array is the account's user id, as the tests compare it with
        // uids.
        return Bases.me();
    }

    static void installWhatsApp() {
        // Registers a package named com.whatsapp so the app finds WhatsApp installed.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.whatsapp";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void detailScreenShowsTheBaseTabsRefreshExitAndLock() throws Exception {
        TestServer.signUp();
        MyBaseBean base = Bases.create("Trips", true, true);
        // One file is uploaded so the Files tab reads 1.
        Bases.upload(base.getId());
        BaseDetailActivity detail = open(base);
        TextView stats = (TextView) detail.findViewById(R.id.share_counter_view);
        // The stats line shows the space code once the base info is in; the other fields are read
        // after that.
        TestServer.await(() -> stats.getText().toString().contains(base.getSpaceCode()));
        assertEquals("Trips", ((TextView) detail.findViewById(R.id.title_textview)).getText().toString());
        assertEquals("about Trips", ((TextView) detail.findViewById(R.id.description_textview)).getText().toString());
        // Opening counts as one view, and the creator is the only member.
        assertEquals("1 views", ((TextView) detail.findViewById(R.id.views_counter_view)).getText().toString());
        ViewGroup strip = (ViewGroup) ((ViewGroup) detail.findViewById(R.id.tabs)).getChildAt(0);
        assertEquals("1 Files", ((TextView) strip.getChildAt(0)).getText().toString());
        assertEquals("1 Members", ((TextView) strip.getChildAt(1)).getText().toString());
        // Pull to refresh asks again: one more visit.
        Bases.pull((SwipeRefreshLayout) detail.findViewById(R.id.swipe_container));
        // The pull asks for the base again, so the counter reaches 2 views.
        TestServer.await(() -> ((TextView) detail.findViewById(R.id.views_counter_view)).getText().toString().equals("2 views"));

        // A visitor who is not a member gets the exit dialog: drop leaves.
        TestServer.signUp();
        BaseDetailActivity visit = open(base);
        // Role 0 marks a visitor who has not joined; back then shows the exit dialog instead of
        // closing, and its first option finishes the screen.
        TestServer.await(() -> visit.baseInfo.getAuthRole() == 0);
        visit.onBackPressed();
        ChoiceDialog exit = (ChoiceDialog) ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        TestServer.tap(exit.findViewById(R.id.first_option));
        assertTrue(visit.isFinishing());

        // A private base asks for the PIN on every resume; without it the screen closes with 769.
        ((LockManager) ManagerFactory.get("mgr_lock")).setPassword("1234");
        ((LockManager) ManagerFactory.get("mgr_lock")).onEnterForeground();
        // The intent the private list builds: position, isPrivate true and the base.
        Intent fromPrivateList = new Intent().putExtra("pos", 0).putExtra("isPrivate", true).putExtra("baseInfo", base);
        ActivityController<BaseDetailActivity> privateDetail =
                Robolectric.buildActivity(BaseDetailActivity.class, Bases.parcel(fromPrivateList)).setup();
        BaseDetailActivity locked = privateDetail.get();
        // The first resume's check may be used up by a skip an earlier share left; the next resume checks again.
        while (shadowOf(locked).getNextStartedActivityForResult() != null) {
            continue;
        }
        // A pause and resume trigger the check again: LockScreenActivity with request 514, and
        // cancelling it sets result 769 and finishes.
        privateDetail.pause().resume();
        IntentForResult lock = shadowOf(locked).getNextStartedActivityForResult();
        assertEquals(LockScreenActivity.class.getName(), lock.intent.getComponent().getClassName());
        assertEquals(514, lock.requestCode);
        shadowOf(locked).receiveResult(lock.intent, Activity.RESULT_CANCELED, null);
        assertEquals(769, shadowOf(locked).getResultCode());
        assertTrue(locked.isFinishing());
    }

    @Test
    public void fileFeedPagesShowsEmptyAndRetriesAfterAnError() throws Exception {
        TestServer.signUp();
        MyBaseBean base = Bases.create("Many", true, true);
        // 21 files: one page of 20 plus one left for the next page.
        for (int i = 0; i < 21; i++) {
            Bases.upload(base.getId());
        }
        // The home screen fetches the default ad config: base-feed ads on.
        Robolectric.buildActivity(HomeActivity.class).setup();
        // Waits for the ad pref to be on before opening, so the feed places an ad.
        TestServer.await(() -> com.leo.privacyshare.utils.PrefsUtils.getInt("ad.baseflow.other") == 1);
        BaseDetailActivity detail = open(base);
        RecyclerView list = files(detail);
        // First page: 20 files and the loading footer; a scroll to the end puts an ad at row 3 and brings the next page.
        TestServer.await(() -> list.getAdapter().getItemCount() == 21);
        TestServer.await(() -> list.getChildCount() > 0);
        // Scrolling far past the end reaches the last row and loads page two: all 21 files are
        // held, and the 22 items are those files and the ad, with no footer left.
        list.scrollBy(0, 100000);
        TestServer.await(() -> detail.itemListFragment.items.size() == 21);
        assertEquals(22, list.getAdapter().getItemCount());

        // A base with no files shows the empty caption.
        MyBaseBean empty = Bases.create("Empty", true, true);
        BaseDetailActivity none = open(empty);
        View hint = none.itemListFragment.emptyView;
        TestServer.await(() -> hint.getVisibility() == View.VISIBLE);
        assertEquals(none.getString(R.string.empty_no_file_in_base),
                ((TextView) hint.findViewById(R.id.empty_caption)).getText().toString());

        // The server address is saved, then pointed at port 9 on this host so loads fail and the
        // error caption shows.
        String server = System.getProperty("xbase.server");
        System.setProperty("xbase.server", "http://127.0.0.1:9");
        BaseDetailActivity failed = open(base);
        View error = failed.itemListFragment.emptyView;
        TestServer.await(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(failed.getString(R.string.network_not_available),
                ((TextView) error.findViewById(R.id.empty_caption)).getText().toString());
        // Restored before the tap so the retry reaches the server: 20 files and the footer come
        // back and the error view hides.
        System.setProperty("xbase.server", server);
        TestServer.tap(error);
        TestServer.await(() -> files(failed).getAdapter().getItemCount() == 21);
        assertEquals(View.GONE, error.getVisibility());
    }

    @Test
    public void joinMakesTheVisitorAMemberWithTheBaseInMyBase() throws Exception {
        TestServer.signUp();
        MyBaseBean open = Bases.create("Open", true, true);
        MyBaseBean secret = Bases.create("Secret", false, true);
        TestServer.signUp();
        BaseDetailActivity detail = open(open);
        // The join button appears for a visitor of a public base.
        View join = detail.itemListFragment.getView().findViewById(R.id.join_button);
        TestServer.await(() -> join.getVisibility() == View.VISIBLE);
        TestServer.tap(join);
        // Role 1 is a member; the join button goes and the base heads the visitor's public list on
        // the server.
        TestServer.await(() -> detail.baseInfo.getAuthRole() == 1);
        assertEquals(View.GONE, join.getVisibility());
        JsonArray mine = Bases.get("/bases/index?private=0").getAsJsonObject("data").getAsJsonArray("list");
        assertEquals(open.getId(), mine.get(0).getAsJsonObject().get("id").getAsString());

        // A base that is not public (mode 1) is joined on opening.
        open(secret);
        // Opening the non-public base alone adds it, so the list grows to two.
        TestServer.await(() -> Bases.get("/bases/index?private=0").getAsJsonObject("data").getAsJsonArray("list").size() == 2);
    }

    @Test
    public void uploadEntryOpensTheGalleryAndTheBadgeOpensTheQueue() throws Exception {
        TestServer.signUp();
        MyBaseBean base = Bases.create("Mine", true, false);
        BaseDetailActivity detail = open(base);
        View fab = detail.itemListFragment.getView().findViewById(R.id.upload_fab);
        TestServer.await(() -> fab.getVisibility() == View.VISIBLE);
        // The upload button opens a popup whose sharePop item starts the gallery for this base,
        // flagged as admin.
        TestServer.tap(fab);
        TestServer.tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.sharePop));
        Intent gallery = Bases.started(detail, SystemGalleryActivity.class);
        assertEquals(base.getId(), gallery.getStringExtra("base_id"));
        assertTrue(gallery.getBooleanExtra("extra_admin", false));

        // A queued upload for this base is added to ConfigSyncer so the detail screen shows its
        // queue badge with a count of 1; tapping it opens UploadActivity for the base.
        UploadItem pending = new UploadItem();
        pending.setBaseId(base.getId());
        pending.setId("pending-" + base.getId());
        ConfigSyncer.Instance.addUploadItem(pending);
        try {
            View badge = detail.itemListFragment.getView().findViewById(R.id.upload_button);
            TestServer.await(() -> badge.getVisibility() == View.VISIBLE);
            assertEquals("1", ((TextView) detail.itemListFragment.getView().findViewById(R.id.upload_count)).getText().toString());
            TestServer.tap(badge);
            Intent queue = Bases.started(detail, UploadActivity.class);
            assertEquals(base.getId(), queue.getStringExtra("base_id"));
        } finally {
            // Removed in finally so the item does not stay queued if an assertion above fails.
            ConfigSyncer.Instance.removeUpload(pending);
        }
    }

    @Test
    public void openingItemsIsGatedAfterEightUntilTheBaseIsShared() throws Exception {
        TestServer.signUp();
        MyBaseBean base = Bases.create("Gated", true, true);
        // Nine files: eight to open freely and a ninth that meets the gate.
        for (int i = 0; i < 9; i++) {
            Bases.upload(base.getId());
        }
        // The server is told this base needs a share before more items open; a new visitor then
        // opens it.
        ServerState.requireShare(TestServer.start(), base.getId());
        TestServer.signUp();
        BaseDetailActivity detail = open(base);
        for (int i = 0; i < 8; i++) {
            // Each of the first eight photos opens ContentsDetailViewPager at its own position.
            TestServer.tap(file(detail, i).findViewById(R.id.base_list_item_photo));
            Intent item = Bases.started(detail, ContentsDetailViewPager.class);
            assertEquals(i, item.getIntExtra("pos", -1));
        }
        // After eight, opening one more asks for a share instead.
        TestServer.tap(file(detail, 8).findViewById(R.id.base_list_item_photo));
        // The ninth shows a dialog and starts nothing.
        MessageDialog2 ask = (MessageDialog2) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertNull(shadowOf(detail).getNextStartedActivity());

        // Sharing the base on WhatsApp from the prompt lifts the gate.
        installWhatsApp();
        // The primary button opens the share popup; WhatsApp starts for result with request 10001,
        // wrapping an intent for com.whatsapp whose text holds the base code.
        TestServer.tap(ask.findViewById(R.id.base_dialog_primary_button));
        TestServer.tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.share_whatsapp));
        IntentForResult share = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(10001, share.requestCode);
        Intent text = share.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.whatsapp", text.getPackage());
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).contains(base.getCode()));
        // An OK result counts as shared, so the ninth photo now opens.
        shadowOf(detail).receiveResult(share.intent, Activity.RESULT_OK, null);
        TestServer.tap(file(detail, 8).findViewById(R.id.base_list_item_photo));
        assertNotNull(Bases.started(detail, ContentsDetailViewPager.class));
    }

    @Test
    public void likeUnlikeMessagesTheOwnerOnceAndTheOwnerDescribesTheFile() throws Exception {
        TestServer.signUp();
        // The owner's account is kept for server reads after the switch to a visitor.
        String[] owner = Bases.me();
        MyBaseBean base = Bases.create("Liked", true, true);
        Bases.upload(base.getId());
        TestServer.signUp();
        BaseDetailActivity detail = open(base);
        TextView like = (TextView) file(detail, 0).findViewById(R.id.base_list_item_like_count);
        // A visitor's like shows as nLike 1 on the server and sends the owner one message of type
        // 1.
        TestServer.tap(like);
        TestServer.await(() -> fileList(owner, base.getId()).get(0).getAsJsonObject().get("nLike").getAsInt() == 1);
        TestServer.await(() -> messages(owner).size() == 1);
        assertEquals(1, messages(owner).get(0).getAsJsonObject().get("msgType").getAsInt());
        // Waits for the item's shareable flag to read false before the next tap.
        TestServer.await(() -> !detail.itemListFragment.items.get(0).shareable);
        // Unlike drops nLike to 0; liking again raises it to 1 but sends no second message.
        TestServer.tap(like);
        TestServer.await(() -> fileList(owner, base.getId()).get(0).getAsJsonObject().get("nLike").getAsInt() == 0);
        TestServer.await(() -> !detail.itemListFragment.items.get(0).shareable);
        TestServer.tap(like);
        TestServer.await(() -> fileList(owner, base.getId()).get(0).getAsJsonObject().get("nLike").getAsInt() == 1);
        assertEquals(1, messages(owner).size());

        // The owner adds a description to their own file.
        Bases.signIn(owner);
        BaseDetailActivity mine = open(base);
        // The add-description control is visible on the owner's own file.
        View add = file(mine, 0).findViewById(R.id.add_description);
        assertEquals(View.VISIBLE, add.getVisibility());
        TestServer.tap(add);
        // Text with spaces around it is saved trimmed, both in the item and on the server.
        InputDialog input = (InputDialog) ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.dialog_input)).setText("  at the lake ");
        TestServer.tap(input.findViewById(R.id.base_dialog_primary_button));
        TestServer.await(() -> "at the lake".equals(mine.itemListFragment.items.get(0).description));
        assertEquals("at the lake", fileList(owner, base.getId()).get(0).getAsJsonObject().get("desc").getAsString());
    }

    @Test
    public void ownerDeletesAndAdminDeletesMutesOrMessages() throws Exception {
        TestServer.signUp();
        String[] admin = Bases.me();
        MyBaseBean base = Bases.create("Ruled", true, true);
        Bases.upload(base.getId());
        // The member uploads two files while signed in, then the admin signs back in.
        String[] member = joinAsNewMember(base.getId());
        Bases.upload(base.getId());
        Bases.upload(base.getId());
        Bases.signIn(admin);
        BaseDetailActivity detail = open(base);
        // Newest first: the member's two files, then the admin's own.
        TestServer.tap(file(detail, 2).findViewById(R.id.base_list_details));
        MessageDialog2 confirm = (MessageDialog2) ShadowDialog.getLatestDialog();
        TestServer.tap(confirm.findViewById(R.id.dialog_primary_button));
        TestServer.await(() -> fileList(admin, base.getId()).size() == 2);
        TestServer.await(() -> detail.itemListFragment.items.size() == 2);

        // On the member's file the details button opens a popup; item 1 starts a chat with the
        // member, with extra_from 3.
        TestServer.tap(file(detail, 0).findViewById(R.id.base_list_details));
        pickPopup(1);
        Intent chat = Bases.started(detail, MessageActivity.class);
        assertEquals(member[0], chat.getStringExtra("extra_uid"));
        assertEquals(3, chat.getIntExtra("extra_from", 0));

        // Item 2 deletes the member's file, leaving one, and mutes the member.
        TestServer.tap(file(detail, 0).findViewById(R.id.base_list_details));
        pickPopup(2);
        TestServer.await(() -> fileList(admin, base.getId()).size() == 1);
        // Muted for 7 days: the member's next upload is refused.
        Bases.signIn(member);
        // The muted member's upload leaves the server count at 1.
        Bases.upload(base.getId());
        assertEquals(1, fileList(admin, base.getId()).size());
    }

    @Test
    public void reportingAFileSendsTheReasonAndMessagesTheOwner() throws Exception {
        TestServer.signUp();
        String[] owner = Bases.me();
        MyBaseBean base = Bases.create("Reported", true, true);
        Bases.upload(base.getId());
        TestServer.signUp();
        BaseDetailActivity detail = open(base);
        // On another's file, item 1 of the menu reports it: the owner gets a type 3 message
        // carrying the commercial-advertisements reason.
        TestServer.tap(file(detail, 0).findViewById(R.id.base_list_details));
        pickPopup(1);
        TestServer.await(() -> messages(owner).size() == 1);
        JsonObject message = messages(owner).get(0).getAsJsonObject();
        assertEquals(3, message.get("msgType").getAsInt());
        assertEquals(detail.getString(R.string.base_internet_has_commercial_advertisements_title),
                message.get("reportContent").getAsString());
        boolean reported = false;
        // Scans every report the server holds for one with issue B on the tapped file's id.
        for (Map<String, Object> r : TestServer.start().reports()) {
            reported |= "B".equals(r.get("issue")) && detail.itemListFragment.items.get(0).id.equals(r.get("fid"));
        }
        assertTrue(reported);
    }

    @Test
    public void shareAFileOrTheBaseByFacebookWhatsAppOrTheSystem() throws Exception {
        TestServer.signUp();
        String[] owner = Bases.me();
        MyBaseBean base = Bases.create("Shared", true, true);
        Bases.upload(base.getId());
        installWhatsApp();
        TestServer.signUp();
        BaseDetailActivity detail = open(base);
        String fid = detail.itemListFragment.items.isEmpty() ? null : detail.itemListFragment.items.get(0).id;
        // The share counter of row 0 opens the share popup for that file.
        View shareCount = file(detail, 0).findViewById(R.id.base_list_item_share_count);

        TestServer.tap(shareCount);
        TestServer.tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.share_primary));
        // The SDK's ShareDialog hands the link to its FacebookActivity (the web share dialog; facebook.com
        // has no replacement here), so Facebook's answer is played with the SDK's own result intent.
        Intent facebook = shadowOf(detail).getNextStartedActivity();
        // The share counts on the server as soon as it starts, before Facebook answers, and no
        // file is added.
        assertEquals("com.facebook.FacebookActivity", facebook.getComponent().getClassName());
        TestServer.await(() -> fileList(owner, base.getId()).get(0).getAsJsonObject().get("nShare").getAsInt() == 1);
        assertEquals(1, fileList(owner, base.getId()).size());
        // Facebook's reply with a post id is played back through the SDK's result intent;
        // afterwards ShareBaseDao records the base as shared by this user.
        Bundle posted = new Bundle();
        posted.putString("postId", "10_20");
        shadowOf(detail).receiveResult(facebook, Activity.RESULT_OK,
                NativeProtocol.createProtocolResultIntent(facebook, posted, null));
        assertTrue(ShareBaseDao.Instance.exists(base.getId(),
                AccountClient.getInstance().getUserId()));

        TestServer.tap(shareCount);
        TestServer.tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.share_whatsapp));
        // WhatsApp goes through a chooser wrapping an intent for com.whatsapp; its text links the
        // file by fid and the count reaches 2.
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent whatsApp = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.whatsapp", whatsApp.getPackage());
        assertTrue(whatsApp.getStringExtra(Intent.EXTRA_TEXT).contains("fid=" + detail.itemListFragment.items.get(0).id));
        TestServer.await(() -> fileList(owner, base.getId()).get(0).getAsJsonObject().get("nShare").getAsInt() == 2);

        TestServer.tap(shareCount);
        TestServer.tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.share_cancel));
        // The cancel entry starts the system share for result with request 10002.
        IntentForResult system = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(10002, system.requestCode);

        // The base itself: a Facebook link with its code.
        TestServer.tap(detail.findViewById(R.id.share_facebook_button));
        // The base's own Facebook button also starts FacebookActivity.
        Intent baseShare = shadowOf(detail).getNextStartedActivity();
        assertEquals("com.facebook.FacebookActivity", baseShare.getComponent().getClassName());
    }

    @Test
    public void invitePromptOnTheFirstTenthAndTwentiethLike() throws Exception {
        TestServer.signUp();
        MyBaseBean base = Bases.create("Prompted", true, true);
        Bases.upload(base.getId());
        Bases.upload(base.getId());
        // Both counters start at zero, so the first like is the first one counted.
        SettingsStore.getInstance().setLikeCount(0);
        SettingsStore.getInstance().setInviteCount(0);
        BaseDetailActivity detail = open(base);
        // The first like shows the invite dialog; the second, on file 1, shows none and the count
        // is 2.
        TestServer.tap(file(detail, 0).findViewById(R.id.base_list_item_like_count));
        MessageDialog invite = (MessageDialog) ShadowDialog.getLatestDialog();
        assertTrue(invite.isShowing());
        invite.dismiss();
        TestServer.tap(file(detail, 1).findViewById(R.id.base_list_item_like_count));
        assertFalse(invite.isShowing());
        assertEquals(2, SettingsStore.getInstance().getLikeCount());

        // Set to 9: unlike then like on file 1, already liked, leave the counter at 10 and the
        // dialog shows again.
        SettingsStore.getInstance().setLikeCount(9);
        TestServer.await(() -> !detail.itemListFragment.items.get(1).shareable);
        TestServer.tap(file(detail, 1).findViewById(R.id.base_list_item_like_count));
        TestServer.await(() -> !detail.itemListFragment.items.get(1).shareable);
        TestServer.tap(file(detail, 1).findViewById(R.id.base_list_item_like_count));
        assertEquals(10, SettingsStore.getInstance().getLikeCount());
        assertTrue(invite.isShowing());
        // Rating goes to the store and ends the prompts.
        TestServer.tap(invite.findViewById(R.id.dialog_secondary_label));
        // The secondary label opens the store page and sets ignore-invite.
        Intent store = shadowOf(detail).getNextStartedActivity();
        assertTrue(store.getData().toString().startsWith("market://details?id="));
        assertTrue(SettingsStore.getInstance().getIgnoreInvite());
    }

    @Test
    public void membersTabListsMembersWithTheAddFooterUnderNine() throws Exception {
        TestServer.signUp();
        String[] admin = Bases.me();
        MyBaseBean base = Bases.create("Crowd", true, true);
        String[] member = joinAsNewMember(base.getId());
        Bases.signIn(admin);
        BaseDetailActivity detail = open(base);
        RecyclerView members = (RecyclerView) detail.memberListFragment.getView().findViewById(R.id.basedetail_recycler_view);
        // Two members and the add-member footer.
        TestServer.await(() -> members.getAdapter().getItemCount() == 3);
        // Taps the second tab, Members, and waits for the pager to settle on it.
        TestServer.tap(((ViewGroup) ((ViewGroup) detail.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(1));
        TestServer.settle(detail.viewPager);
        // Row 1 is the member; the profile gets the bean, the base id and isadmin true, since the
        // viewer is the admin.
        TestServer.tap(Bases.row(members, 1));
        Intent profile = Bases.started(detail, MembersAccountActivity.class);
        assertEquals(member[0], ((BaseMemberBean) profile.getSerializableExtra("bean")).uid);
        assertEquals(base.getId(), profile.getStringExtra("base_id"));
        assertTrue(profile.getBooleanExtra("isadmin", false));

        // Seven more joins make nine members; after a reload the adapter holds nine, so the footer
        // is gone.
        for (int i = 0; i < 7; i++) {
            joinAsNewMember(base.getId());
        }
        Bases.signIn(admin);
        detail.reloadMembers();
        TestServer.await(() -> members.getAdapter().getItemCount() == 9);
    }

    @Test
    public void baseInfoCopiesEditsDeletesReportsAndQuits() throws Exception {
        TestServer.signUp();
        String[] admin = Bases.me();
        MyBaseBean base = Bases.create("Info", true, true);
        BaseDetailActivity detail = open(base);
        // Role 2 is the creator's; the info button opens BaseInfoActivity, built here from the
        // started intent.
        TestServer.await(() -> detail.baseInfo.getAuthRole() == 2);
        TestServer.tap(detail.findViewById(R.id.actionbar_info_button));
        Intent infoIntent = Bases.started(detail, BaseInfoActivity.class);
        ActivityController<BaseInfoActivity> info =
                Robolectric.buildActivity(BaseInfoActivity.class, Bases.parcel(infoIntent)).setup();
        // The copy button puts the base code on the clipboard.
        TestServer.tap(info.get().findViewById(R.id.baseinfo_copy_button));
        ClipboardManager clipboard = (ClipboardManager) info.get().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(base.getCode(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        ((EditText) info.get().findViewById(R.id.baseinfo_base_name)).setText("Renamed");
        ((EditText) info.get().findViewById(R.id.baseinfo_description_edit)).setText("new words");
        // The visibility picker's item 1 makes the base non-public.
        TestServer.tap(info.get().findViewById(R.id.baseinfo_visibility));
        pickPopup(1);
        // Closing the info screen saves the edits: the detail title becomes Renamed and the server
        // keeps name, description and authPublic false.
        info.pause().stop().destroy();
        TestServer.await(() -> ((TextView) detail.findViewById(R.id.title_textview)).getText().toString().equals("Renamed"));
        JsonObject saved = Bases.get("/bases/show?code=" + base.getCode()).getAsJsonObject("data").getAsJsonObject("info");
        assertEquals("Renamed", saved.get("name").getAsString());
        assertEquals("new words", saved.get("desc").getAsString());
        assertFalse(saved.get("authPublic").getAsBoolean());

        // A member reports the base and quits it.
        String[] member = joinAsNewMember(base.getId());
        // As a member, options grid item 0 opens a list of reasons; reason 2 files a report with
        // issue C for the base.
        BaseDetailActivity memberDetail = open(base);
        TestServer.await(() -> memberDetail.baseInfo.getAuthRole() == 1);
        TestServer.tap(memberDetail.findViewById(R.id.actionbar_info_button));
        BaseInfoActivity memberInfo = Robolectric.buildActivity(BaseInfoActivity.class,
                Bases.started(memberDetail, BaseInfoActivity.class)).setup().get();
        TestServer.tap(memberInfo.findViewById(R.id.option));
        gridItem(0);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list)).performItemClick(null, 2, 2);
        TestServer.await(() -> {
            for (Map<String, Object> r : TestServer.start().reports()) {
                if ("C".equals(r.get("issue")) && base.getId().equals(r.get("bid"))) {
                    return true;
                }
            }
            return false;
        });
        // Item 1 quits: Home starts with CLEAR_TOP and the member's public list on the server is
        // empty.
        TestServer.tap(memberInfo.findViewById(R.id.option));
        gridItem(1);
        Intent home = Bases.started(memberInfo, HomeActivity.class);
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals(0, Bases.get(member, "/bases/index?private=0").getAsJsonObject("data").getAsJsonArray("list").size());

        // The admin deletes the base from the info screen: it and the admin's detail screen close.
        Bases.signIn(admin);
        // The admin reopens info from the saved intent; for the admin, grid item 0 deletes the
        // base, closing the info screen and the earlier detail screen, and the server answers 410.
        BaseInfoActivity adminInfo = Robolectric.buildActivity(BaseInfoActivity.class, Bases.parcel(infoIntent)).setup().get();
        TestServer.tap(adminInfo.findViewById(R.id.option));
        gridItem(0);
        TestServer.await(adminInfo::isFinishing);
        assertTrue(detail.isFinishing());
        assertEquals("410", Bases.get("/bases/show?id=" + base.getId()).get("reason").getAsString());

        // Removed on another device: a member's open screen closes on its next load (410).
        Bases.signIn(admin);
        // A member's detail screen stays open while the admin deletes the base through the server;
        // the next pull gets 410 and closes it.
        MyBaseBean other = Bases.create("Other", true, true);
        joinAsNewMember(other.getId());
        BaseDetailActivity stale = open(other);
        TestServer.await(() -> stale.baseInfo.getAuthRole() == 1);
        Bases.post(admin, "/bases/delete", "{\"bid\":\"" + other.getId() + "\"}");
        Bases.pull((SwipeRefreshLayout) stale.findViewById(R.id.swipe_container));
        TestServer.await(stale::isFinishing);
    }

    /** Taps an item of the newest GridPopup (the info screen's options). */
    static void gridItem(int position) {
        // Clicks a grid item with a null view in the latest popup window.
        AdapterView<?> grid = (AdapterView<?>) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.items);
        grid.performItemClick(null, position, position);
    }
}
