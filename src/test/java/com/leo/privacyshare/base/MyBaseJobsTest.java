/*
 * Robolectric tests that drive the My Base tab of HomeActivity against the test server: creating a
 * base, the public and private lists with their new-file badges, moving a base between them, the
 * PIN overlay, the signed-out state, joining by code and a member's profile. The helpers open the
 * tab, poll the nested fragment managers until the wanted page has a view, unlock the private page
 * by clicking its PIN keys, and click rows in popup lists. Each test first starts the server or
 * signs up, seeds bases through Bases, then opens screens and waits with TestServer.await for
 * results that arrive asynchronously.
 */
package com.leo.privacyshare.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.leo.network.model.BaseMemberBean;
import com.leo.privacyshare.R;
import com.leo.privacyshare.TestServer;
import com.leo.privacyshare.account.LoginSignupGuidActivity;
import com.leo.privacyshare.account.protocol.AccountClient;
import com.leo.privacyshare.basedetail.BaseDetailActivity;
import com.leo.privacyshare.database.ShareBaseTableDao;
import com.leo.privacyshare.fragment.PasswdLockFragment;
import com.leo.privacyshare.manager.LockManager;
import com.leo.privacyshare.manager.ManagerFactory;
import com.leo.privacyshare.ui.activity.HomeActivity;
import com.leo.privacyshare.chat.MessageActivity;
import com.leo.privacyshare.widget.dialog.MessageDialog2;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.leo.privacyshare.FreshAppRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import java.util.Collections;
import java.util.List;


/** The My Base jobs, run from HomeActivity against the replacement server. */
@RunWith(FreshAppRunner.class)
public class MyBaseJobsTest {

    /**
     * Runs HomeActivity through create, start and resume, then taps the My Base tab; the tab's
     * pages attach later, so callers reach them through page, which waits.
     */
    private static HomeActivity openMyBase() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestServer.tap(home.findViewById(R.id.tab_mybase));
        return home;
    }

    /**
     * Polls until a page of the given class, held in a MybaseFragment tab's child fragment
     * manager, has a view, and returns it; the unchecked cast holds because only instances of that
     * class are ever stored.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T page(HomeActivity home, Class<T> type) throws Exception {
        // A one-slot array, because the lambda below may capture only effectively final locals yet
        // has to hand the match back.
        final Fragment[] found = {null};
        TestServer.await(() -> {
            for (Fragment tab : home.getSupportFragmentManager().getFragments()) {
                // Only MybaseFragment tabs are searched; any other tab gives null, which becomes
                // an empty list so the inner loop does nothing.
                List<Fragment> pages = tab instanceof MybaseFragment ? tab.getChildFragmentManager().getFragments() : null;
                for (Fragment f : pages == null ? Collections.<Fragment>emptyList() : pages) {
                    // A fragment counts only once its view exists; when several match, the last
                    // one in list order is kept.
                    found[0] = type.isInstance(f) && f.getView() != null ? f : found[0];
                }
            }
            return found[0] != null;
        });
        return (T) found[0];
    }

    private static RecyclerView publicList(HomeActivity home) throws Exception {
        // Each page keeps its list under its own id: my_base_recylerview here, recycler_view on
        // the private page.
        return (RecyclerView) page(home, MyBasePublicFolderFragment.class).getView().findViewById(R.id.my_base_recylerview);
    }

    private static RecyclerView privateList(HomeActivity home) throws Exception {
        return (RecyclerView) page(home, MyBasePrivateFolderFragment.class).getView().findViewById(R.id.recycler_view);
    }

    /** Opens the private page and enters the PIN on its lock overlay. */
    private static void unlockPrivate(HomeActivity home, String pin) throws Exception {
        // Settling the pager after the tab tap lets the private page finish becoming current
        // before it is looked up.
        TestServer.tap(home.findViewById(R.id.private_tab));
        TestServer.settle(home.findViewById(R.id.viewpager));
        MyBasePrivateFolderFragment page = page(home, MyBasePrivateFolderFragment.class);
        // The keypad sits two fragments deep: lock_container holds a fragment whose own child
        // manager holds the keypad in fragment_holder, and each level attaches on its own, hence
        // the two waits.
        TestServer.await(() -> page.getChildFragmentManager().findFragmentById(R.id.lock_container) != null);
        Fragment lock = page.getChildFragmentManager().findFragmentById(R.id.lock_container);
        TestServer.await(() -> lock.getChildFragmentManager().findFragmentById(R.id.fragment_holder) != null);
        View keys = lock.getChildFragmentManager().findFragmentById(R.id.fragment_holder).getView();
        // Indexed by digit, so ids[c - '0'] is the key for that digit: for 1234 the clicks go to
        // tv_pinkey1, 2, 3 and 4 in turn; a character other than 0 to 9 falls outside the array
        // and throws.
        int[] ids = {R.id.tv_pinkey0, R.id.tv_pinkey1, R.id.tv_pinkey2, R.id.tv_pinkey3, R.id.tv_pinkey4,
                R.id.tv_pinkey5, R.id.tv_pinkey6, R.id.tv_pinkey7, R.id.tv_pinkey8, R.id.tv_pinkey9};
        for (char c : pin.toCharArray()) {
            keys.findViewById(ids[c - '0']).performClick();
        }
        // Advances the main looper by 300 ms so work posted with a delay after the last key runs
        // before the caller checks the overlay.
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Sets the PIN; the app then comes to the foreground, which arms the lock. */
    private static void setPin() {
        ((LockManager) ManagerFactory.get("mgr_lock")).setPassword("1234");
        ((LockManager) ManagerFactory.get("mgr_lock")).onEnterForeground();
    }

    /**
     * Taps the anchor, then clicks a row in the application's latest popup window, which must be
     * the one that tap opened; position must be a laid-out row, since getChildAt returns only
     * attached children.
     */
    private static void pick(int anchor, Dialog dialog, int position) {
        TestServer.tap(dialog.findViewById(anchor));
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.listview);
        list.performItemClick(list.getChildAt(position), position, position);
    }

    /**
     * The number of entries the server's /bases/index lists under data.list for the query, e.g.
     * private=1 for private bases.
     */
    private static int count(String query) throws Exception {
        return Bases.get("/bases/index?" + query).getAsJsonObject("data").getAsJsonArray("list").size();
    }

    @Test
    public void createBaseFromThePlusButton() throws Exception {
        TestServer.signUp();
        HomeActivity home = openMyBase();
        TestServer.tap(home.findViewById(R.id.new_button));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.base_name_input)).setText("Trips");
        ((EditText) dialog.findViewById(R.id.base_desc_input)).setText("summer");
        // Choosing only the base type leaves Create disabled; it enables once the invite option is
        // picked too.
        pick(R.id.base_type_select, dialog, 0);
        assertFalse(dialog.findViewById(R.id.create_button).isEnabled());
        pick(R.id.invite_select, dialog, 1);
        assertTrue(dialog.findViewById(R.id.create_button).isEnabled());
        TestServer.tap(dialog.findViewById(R.id.create_button));
        // Creation opens the detail screen with the new base in baseInfo and is_create set.
        Intent next = Bases.started(home, BaseDetailActivity.class);
        MyBaseBean bean = (MyBaseBean) next.getSerializableExtra("baseInfo");
        assertEquals("Trips", bean.getShareBaseName());
        assertTrue(next.getBooleanExtra("is_create", false));
        // Type row 0 with invite row 1 gives a base that is both public and open for uploads.
        assertTrue(bean.isAuthPublic() && bean.isAuthUpload());
        // The public list reloads to hold the one new base, and the dialog has closed.
        TestServer.await(() -> publicList(home).getAdapter().getItemCount() == 1);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void publicAndPrivateListsKeepTheNewFileBadgeAndOpenABase() throws Exception {
        TestServer.signUp();
        setPin();
        // The second base is moved to private before the home screen opens, so the public list
        // holds only Open, at row 0.
        MyBaseBean open = Bases.create("Open", true, true);
        MyBaseBean hidden = Bases.create("Hidden", true, true);
        final boolean[] moved = {false};
        BaseManager.getInstance().setBasePrivate(hidden.getId(), true, new BaseManager.BaseOperationCallback() {
            public void onResult(boolean ok) {
                moved[0] = ok;
            }

            // Errors are ignored, so a failed move leaves moved[0] false and the wait below never
            // succeeds.
            public void onError4(int code) {
            }
        });
        TestServer.await(() -> moved[0]);
        HomeActivity home = openMyBase();
        RecyclerView list = publicList(home);
        TestServer.tap(Bases.row(list, 0));
        Intent intent = Bases.started(home, BaseDetailActivity.class);
        // Extras for a public row: its position, isPrivate false and the tapped base.
        assertEquals(0, intent.getIntExtra("pos", -1));
        assertFalse(intent.getBooleanExtra("isPrivate", true));
        assertEquals(open.getId(), ((MyBaseBean) intent.getSerializableExtra("baseInfo")).getId());
        // The detail screen keeps the file count it saw in share_base_table; a new file shows as a badge.
        Robolectric.buildActivity(BaseDetailActivity.class, intent).setup();
        // Waits until the detail screen has stored its row in share_base_table, so the count kept
        // there predates the upload below.
        TestServer.await(() -> !ShareBaseTableDao.Instance.queryShareBases().isEmpty());
        // One more file on the server, then a pull refresh: the row's badge should read 1, the
        // files added since the stored count.
        Bases.upload(open.getId());
        Bases.pull((SwipeRefreshLayout) page(home, MyBasePublicFolderFragment.class).getView()
                .findViewById(R.id.my_base_fragment_main_swipelayout));
        TextView badge = (TextView) Bases.row(list, 0).findViewById(R.id.new_badge);
        TestServer.await(() -> badge.getVisibility() == View.VISIBLE && "1".equals(badge.getText().toString()));

        // The same checks on the private list, which first needs the PIN from setPin.
        unlockPrivate(home, "1234");
        RecyclerView hiddenList = privateList(home);
        SwipeRefreshLayout hiddenRefresh = (SwipeRefreshLayout) page(home, MyBasePrivateFolderFragment.class).getView().findViewById(R.id.refresh_layout);
        // A pull shows the spinner until the reload ends; a row tapped before then is rebound and loses the tap.
        hiddenRefresh.setRefreshing(true);
        Bases.pull(hiddenRefresh);
        // Waits for the spinner to stop so the tap below lands on a row that will not be rebound.
        TestServer.await(() -> !hiddenRefresh.isRefreshing());
        TestServer.tap(Bases.row(hiddenList, 0));
        Intent hiddenIntent = Bases.started(home, BaseDetailActivity.class);
        // A private row marks its intent with isPrivate true.
        assertTrue(hiddenIntent.getBooleanExtra("isPrivate", false));
        assertEquals(hidden.getId(), ((MyBaseBean) hiddenIntent.getSerializableExtra("baseInfo")).getId());
        Robolectric.buildActivity(BaseDetailActivity.class, hiddenIntent).setup();
        // The table now holds two rows, one for each base opened in detail.
        TestServer.await(() -> ShareBaseTableDao.Instance.queryShareBases().size() == 2);
        Bases.upload(hidden.getId());
        Bases.pull((SwipeRefreshLayout) page(home, MyBasePrivateFolderFragment.class).getView().findViewById(R.id.refresh_layout));
        TextView hiddenBadge = (TextView) Bases.row(hiddenList, 0).findViewById(R.id.new_badge);
        // The private row's badge also shows the one file uploaded after its count was stored.
        TestServer.await(() -> hiddenBadge.getVisibility() == View.VISIBLE && "1".equals(hiddenBadge.getText().toString()));
    }

    @Test
    public void moveABaseToPrivateAndBack() throws Exception {
        TestServer.signUp();
        // The PIN is set before the home screen opens so the private page can be unlocked with
        // 1234 below.
        setPin();
        Bases.create("Moving", true, true);
        HomeActivity home = openMyBase();
        View publicRow = Bases.row(publicList(home), 0);
        // A long press shows the row's overlay holding the toggle that moves the base.
        publicRow.performLongClick();
        assertEquals(View.VISIBLE, publicRow.findViewById(R.id.overlay_container).getVisibility());
        TestServer.tap(publicRow.findViewById(R.id.toggle));
        // Moving empties the public list, and the server then counts one private base.
        TestServer.await(() -> publicList(home).getAdapter().getItemCount() == 0);
        assertEquals(1, count("private=1"));

        // On the private page the same long press and toggle move it back: no private bases remain
        // and the public list holds it again.
        unlockPrivate(home, "1234");
        View privateRow = Bases.row(privateList(home), 0);
        privateRow.performLongClick();
        TestServer.tap(privateRow.findViewById(R.id.toggle));
        TestServer.await(() -> privateList(home).getAdapter().getItemCount() == 0);
        assertEquals(0, count("private=1"));
        assertEquals(1, publicList(home).getAdapter().getItemCount());
    }

    @Test
    public void privateListSitsBehindThePinOverlay() throws Exception {
        TestServer.signUp();
        setPin();
        HomeActivity home = openMyBase();
        // A wrong PIN leaves the overlay visible with a PasswdLockFragment still as keypad; the
        // right PIN sets it to GONE.
        unlockPrivate(home, "9999");
        MyBasePrivateFolderFragment page = page(home, MyBasePrivateFolderFragment.class);
        View overlay = page.getView().findViewById(R.id.lock_container);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertTrue(page.getChildFragmentManager().findFragmentById(R.id.lock_container)
                .getChildFragmentManager().findFragmentById(R.id.fragment_holder) instanceof PasswdLockFragment);
        unlockPrivate(home, "1234");
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void loggedOutEmptyStateOffersSignUp() throws Exception {
        // Starts the server without signing up and logs out, so My Base opens signed out.
        TestServer.start();
        AccountClient.getInstance().logout();
        HomeActivity home = openMyBase();
        View page = page(home, MyBasePublicFolderFragment.class).getView();
        // The empty view's status entry is waited for; tapping it and the plus button both lead to
        // LoginSignupGuidActivity.
        TestServer.await(() -> page.findViewById(R.id.my_base_empty_view_status) != null);
        TestServer.tap(page.findViewById(R.id.my_base_empty_view_status));
        assertNotNull(Bases.started(home, LoginSignupGuidActivity.class));
        TestServer.tap(home.findViewById(R.id.new_button));
        assertNotNull(Bases.started(home, LoginSignupGuidActivity.class));
    }

    @Test
    public void joinByCodeOpensTheBaseOrClearsTheFields() throws Exception {
        TestServer.signUp();
        MyBaseBean base = Bases.create("Coded", false, true);
        // The code entry is reached from the home screen's code button, without opening My Base.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestServer.tap(home.findViewById(R.id.code));
        Intent intent = Bases.started(home, InputBaseCodeActivity.class);
        InputBaseCodeActivity input = Robolectric.buildActivity(InputBaseCodeActivity.class, intent).setup().get();
        int[] fields = {R.id.et_input_code_first, R.id.et_input_code_second, R.id.et_input_code_third, R.id.et_input_code_fourth};
        // A code whose first letter differs from the base's, so it cannot match: a code starting
        // with Z gets YYYY, any other gets ZZZZ.
        String unknown = base.getCode().startsWith("Z") ? "YYYY" : "ZZZZ";
        // One character per field; filling the fourth submits with no button tap, and a wrong code
        // shows the invalid-code toast and empties all four fields.
        for (int i = 0; i < 4; i++) {
            ((EditText) input.findViewById(fields[i])).setText(unknown.substring(i, i + 1));
        }
        TestServer.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(input.getString(R.string.invalid_base_code), ShadowToast.getTextOfLatestToast());
        for (int field : fields) {
            assertEquals("", ((EditText) input.findViewById(field)).getText().toString());
        }
        // The right code opens the detail screen for that base and finishes the entry screen.
        for (int i = 0; i < 4; i++) {
            ((EditText) input.findViewById(fields[i])).setText(base.getCode().substring(i, i + 1));
        }
        Intent detail = Bases.started(input, BaseDetailActivity.class);
        assertEquals(base.getId(), ((MyBaseBean) detail.getSerializableExtra("baseInfo")).getId());
        assertTrue(input.isFinishing());
    }

    @Test
    public void memberProfileListsTheirBasesAndAsksForALockedOnesCode() throws Exception {
        TestServer.signUp();
        final boolean[] named = {false};
        // Names the first account Ann and waits for the callback before going on.
        AccountClient.getInstance().updateUserInfo(1, "Ann", "", "", (code, ok, m) -> named[0] = true);
        TestServer.await(() -> named[0]);
        MyBaseBean open = Bases.create("Open", true, true);
        MyBaseBean locked = Bases.create("Locked", false, true);
        // Ann's member bean is filled while she is signed in; the second sign-up then makes a new
        // account the viewer of her profile.
        BaseMemberBean ann = new BaseMemberBean();
        ann.uid = AccountClient.getInstance().getUserId();
        ann.gender = 1;
        TestServer.signUp();
        // The intent MemberListFragment builds for a tapped member.
        Intent intent = new Intent().putExtra("bean", ann).putExtra("base_id", open.getId())
                .putExtra("basename", "Open").putExtra("isadmin", false);
        MembersAccountActivity profile = Robolectric.buildActivity(MembersAccountActivity.class, Bases.parcel(intent)).setup().get();
        RecyclerView list = (RecyclerView) profile.findViewById(R.id.recyclerView);
        // Three items arrive; the taps below use row 1 as the open base and row 2 as the locked
        // one.
        TestServer.await(() -> list.getAdapter().getItemCount() == 3);
        assertEquals("Ann", ((TextView) profile.findViewById(R.id.nameText)).getText().toString());
        // Gender 1 shows the pc_boy icon.
        assertEquals(R.drawable.pc_boy, shadowOf(((android.widget.ImageView) profile.findViewById(R.id.genderIcon))
                .getDrawable()).getCreatedFromResId());

        TestServer.tap(Bases.row(list, 1));
        assertEquals(open.getId(), ((MyBaseBean) Bases.started(profile, BaseDetailActivity.class)
                .getSerializableExtra("baseInfo")).getId());
        // The locked base's action asks through a dialog; its primary button opens a chat asking
        // Ann for that base's code.
        TestServer.tap(Bases.row(list, 2).findViewById(R.id.locked_base_action));
        MessageDialog2 ask = (MessageDialog2) ShadowDialog.getLatestDialog();
        TestServer.tap(ask.findViewById(R.id.base_dialog_primary_button));
        Intent chat = Bases.started(profile, MessageActivity.class);
        assertTrue(chat.getBooleanExtra("extra_is_askcode", false));
        assertEquals(locked.getId(), chat.getStringExtra("extra_base_id"));
        assertEquals(ann.uid, chat.getStringExtra("extra_uid"));
    }
}
