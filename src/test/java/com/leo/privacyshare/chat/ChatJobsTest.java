package com.leo.privacyshare.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.leo.network.OkJson;
import com.leo.network.XBaseHeader;
import com.leo.network.XbaseRequestClient;
import com.leo.network.XbaseSubscriber;
import com.leo.network.model.MessageContent;
import com.leo.network.param.SendMessageParam;
import com.leo.network.response.MessageIndexResponse;
import com.leo.privacyshare.R;
import com.leo.privacyshare.Settings.SettingsActivity;
import com.leo.privacyshare.SettingsStore;
import com.leo.privacyshare.TestServer;
import com.leo.privacyshare.account.LoginActivity;
import com.leo.privacyshare.account.LoginSignupGuidActivity;
import com.leo.privacyshare.account.protocol.AccountClient;
import com.leo.privacyshare.base.Bases;
import com.leo.privacyshare.base.InputBaseCodeActivity;
import com.leo.privacyshare.base.MyBaseBean;
import com.leo.privacyshare.basedetail.BaseDetailActivity;
import com.leo.privacyshare.chat.message.LeoFireBaseMessagingService;
import com.leo.privacyshare.chat.message.LeoFirebaseInstanceIDService;
import com.leo.privacyshare.chat.message.MessageApi;
import com.leo.privacyshare.chat.message.MessageListActivity;
import com.leo.privacyshare.chat.model.ChatMessage2;
import com.leo.privacyshare.chat.model.RecentChatModel;
import com.leo.privacyshare.database.ChatMessageDao;
import com.leo.privacyshare.database.RecommendChatDao;
import com.leo.privacyshare.database.RecommendMessageDao;
import com.leo.privacyshare.session.ChatNotifier;
import com.leo.privacyshare.square.WebViewActivity;
import com.leo.privacyshare.ui.activity.HomeActivity;
import com.leo.privacyshare.utils.PrefsUtils;
import com.leo.rx.RxBus;
import com.leo.rx.model.AdConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.leo.privacyshare.FreshAppRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import replacement.ReplacementServer;

/**
 * The chat jobs, run from the app's screens against the replacement server. Two accounts signed up
 * through the app chat through the one in-memory Firebase tree; the test switches the logged-in
 * account as the app does (logout, then login and the login event).
 */
@RunWith(FreshAppRunner.class)
public class ChatJobsTest {

    private final List<ActivityController<HomeActivity>> homes = new ArrayList<>();

    /** Closes the home screens this test opened, so their chat lists stop listening. */
    @After
    public void closeHomes() {
        for (ActivityController<HomeActivity> home : homes) {
            home.destroy();
        }
    }

    /** Switches the logged-in account through AccountClient and stores it, as the app keeps it; returns the uid. */
    private static String switchTo(String email) throws Exception {
        AccountClient.getInstance().logout();
        boolean[] done = {false};
        AccountClient.getInstance().login(email, "secret1", (code, ok, message) -> done[0] = true);
        TestServer.await(() -> done[0]);
        AccountClient.getInstance().saveToPreferences();
        return AccountClient.getInstance().getUserId();
    }

    /** Switches the account, then posts the login event as the login screens do. */
    private static String logIn(String email) throws Exception {
        String uid = switchTo(email);
        RxBus.getInstance().post(new AdConfig());
        ShadowLooper.idleMainLooper();
        return uid;
    }

    /** The home screen with its chat tab selected. */
    private HomeActivity chatTab() {
        homes.add(Robolectric.buildActivity(HomeActivity.class).setup());
        HomeActivity home = homes.get(homes.size() - 1).get();
        TestServer.tap(home.findViewById(R.id.tab_message));
        return home;
    }

    /** Opens a conversation as a member's profile does (MembersAccountActivity.onAvatarClick). */
    private static MessageActivity chatWith(String uid) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageActivity.class);
        intent.putExtra("extra_uid", uid);
        intent.putExtra("extra_nickname", "Peer");
        intent.putExtra("extra_avatar", "");
        intent.putExtra("extra_base_id", "b1");
        intent.putExtra("extra_base_name", "Trips");
        intent.putExtra("extra_is_admin", false);
        intent.putExtra("extra_from", 2);
        return Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
    }

    /** Opens what the activity started last, with the intent it built. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Types the text and taps send; waits until the message shows as sent. */
    private static void send(MessageActivity chat, String text) throws Exception {
        ((EditText) chat.findViewById(R.id.input_field)).setText(text);
        TestServer.tap(chat.findViewById(R.id.send_btn));
        TestServer.await(() -> !chat.messages.isEmpty() && text.equals(last(chat).getContent()) && last(chat).getSendStatus() == 1);
    }

    private static ChatMessage2 last(MessageActivity chat) {
        return chat.messages.get(chat.messages.size() - 1);
    }

    /** The row at the position, laid out tall enough to hold every row. */
    private static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 8000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Picks an item of the list dialog shown last (ArrayDialog). */
    private static void choose(int index) {
        ListView items = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list);
        items.performItemClick(items.getAdapter().getView(index, null, items), index, index);
        ShadowLooper.idleMainLooper();
    }

    /** The value of a Firebase node, read once. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> node(String path) {
        Object[] value = {null};
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        ShadowLooper.idleMainLooper();
        return (Map<String, Object>) value[0];
    }

    @Test
    public void chatTabListsConversationsOrOffersLogin() throws Exception {
        TestServer.start();
        AccountClient.getInstance().logout();
        HomeActivity home = chatTab();
        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_login).getVisibility());
        TestServer.tap(home.findViewById(R.id.login));
        assertEquals(LoginSignupGuidActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        String a = TestServer.signUp();
        String uidA = AccountClient.getInstance().getUserId();
        logIn(TestServer.signUp());
        send(chatWith(uidA), "hello A");

        logIn(a);
        RecyclerView list = home.findViewById(R.id.recycler_chat_list);
        TestServer.await(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(View.GONE, home.findViewById(R.id.layout_login).getVisibility());
        assertEquals("hello A", text(row(list, 1), R.id.message_text));
        assertEquals("1", text(row(list, 1), R.id.unread_badge));
        assertEquals("1", ((TextView) home.findViewById(R.id.dot)).getText().toString());
    }

    @Test
    public void conversationBetweenTwoAccountsSendsReadsAndPagesBack() throws Exception {
        String a = TestServer.signUp();
        String uidA = AccountClient.getInstance().getUserId();
        String b = TestServer.signUp();
        String uidB = AccountClient.getInstance().getUserId();
        HomeActivity home = chatTab();
        logIn(a);
        MessageActivity chatA = chatWith(uidB);
        send(chatA, "hello B");
        // A new chat from a base sends the base notice first; both go under message/{groupId}.
        String group = ChatNotifier.buildChatId(uidA, uidB);
        assertEquals(2, node(ChatNodeNames.messageNode + "/" + group).size());

        logIn(b);
        RecyclerView list = home.findViewById(R.id.recycler_chat_list);
        TestServer.await(() -> list.getAdapter().getItemCount() == 2 && "hello B".equals(text(row(list, 1), R.id.message_text)));
        TestServer.tap(row(list, 1).findViewById(R.id.group_chat_item));
        MessageActivity chatB = next(home, MessageActivity.class);
        TestServer.await(() -> chatB.messages.size() == 2);
        assertEquals("hello B", last(chatB).getContent());
        assertEquals("0", String.valueOf(node(ChatNodeNames.recentNode + "/" + recentOf(uidB, group)).get("counter")));
        // The reply takes the existing-chat path; then enough messages for a second page.
        send(chatB, "hi A");
        for (int i = 1; i <= 50; i++) {
            send(chatB, "m" + i);
        }
        logIn(a);
        TestServer.await(() -> list.getAdapter().getItemCount() == 2 && "m50".equals(text(row(list, 1), R.id.message_text)));
        assertEquals("51", text(row(list, 1), R.id.unread_badge));
        TestServer.tap(row(list, 1).findViewById(R.id.group_chat_item));
        MessageActivity again = next(home, MessageActivity.class);
        TestServer.await(() -> again.messages.size() == 50);
        assertEquals("m1", again.messages.get(0).getContent());
        // Scrolled to the top, the older page comes in before it: A's own base notice stays hidden.
        again.messageList.smoothScrollToPosition(0);
        TestServer.await(() -> again.messages.size() == 52);
        assertEquals("hello B", again.messages.get(0).getContent());
        assertEquals("hi A", again.messages.get(1).getContent());
    }

    @Test
    public void sendStaysOffUntilSomethingIsTyped() throws Exception {
        TestServer.signUp();
        String uidB = AccountClient.getInstance().getUserId();
        TestServer.signUp();
        String group = ChatNotifier.buildChatId(AccountClient.getInstance().getUserId(), uidB);
        MessageActivity chat = chatWith(uidB);
        View sendButton = chat.findViewById(R.id.send_btn);
        TestServer.tap(sendButton);
        ((EditText) chat.findViewById(R.id.input_field)).setText("   ");
        TestServer.tap(sendButton);
        assertFalse(sendButton.isEnabled());
        assertTrue(chat.messages.isEmpty());
        assertEquals(null, node(ChatNodeNames.messageNode + "/" + group));
        send(chat, "hello");
    }

    @Test
    public void blockedUsersMessageIsNotSentUntilUnblockedAndAChatCanBeDeleted() throws Exception {
        String a = TestServer.signUp();
        String uidA = AccountClient.getInstance().getUserId();
        String b = TestServer.signUp();
        String uidB = AccountClient.getInstance().getUserId();
        String group = ChatNotifier.buildChatId(uidA, uidB);
        HomeActivity home = chatTab();
        RecyclerView list = home.findViewById(R.id.recycler_chat_list);
        logIn(a);
        send(chatWith(uidB), "one");

        // B blocks A from the chat list: the row and B's entry go, forbid/{B}/{A} is written.
        logIn(b);
        TestServer.await(() -> list.getAdapter().getItemCount() == 2);
        row(list, 1).findViewById(R.id.group_chat_item).performLongClick();
        choose(1);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(null, recentOf(uidB, group));
        assertEquals(uidA, node(ChatNodeNames.forbidNode + "/" + uidB).get(uidA));

        // A's next message is not sent: A gets the greeting instead.
        logIn(a);
        MessageActivity chatA = chatWith(uidB);
        ((EditText) chatA.findViewById(R.id.input_field)).setText("two");
        TestServer.tap(chatA.findViewById(R.id.send_btn));
        TestServer.await(() -> chatA.messages.size() == 2 && last(chatA).getType() == 4);
        assertFalse(node(ChatNodeNames.messageNode + "/" + group).toString().contains("two"));

        // B writing to A lifts the block; A's messages get through again.
        logIn(b);
        send(chatWith(uidA), "back");
        assertEquals(null, node(ChatNodeNames.forbidNode + "/" + uidB));
        logIn(a);
        send(chatWith(uidB), "three");

        // A deletes the chat: the row and A's entry go, the messages stay.
        TestServer.await(() -> list.getAdapter().getItemCount() == 2);
        row(list, 1).findViewById(R.id.group_chat_item).performLongClick();
        choose(0);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(null, recentOf(uidA, group));
        assertTrue(node(ChatNodeNames.messageNode + "/" + group).toString().contains("three"));
    }

    /** Sends an inbox item to the owner as the base screens do after a like (1), save (2) or report (3). */
    private static void inboxItem(int type, String to, String fileId) throws Exception {
        SendMessageParam param = new SendMessageParam();
        param.mUid = to;
        param.mTs = System.currentTimeMillis();
        param.mMessageType = type;
        param.mContent = new MessageContent();
        param.mContent.mUid = AccountClient.getInstance().getUserId();
        param.mContent.mName = "Bob";
        param.mContent.mThumb = "https://share-files.example/files/" + fileId + ".thumb";
        param.mContent.mBaseId = "b1";
        param.mContent.mBaseName = "Trips";
        param.mContent.mFileId = fileId;
        param.mContent.mReportReason = type == 3 ? "spam" : null;
        boolean[] done = {false};
        MessageApi.sendMessage2(param, new XbaseSubscriber<OkJson<String>>() {
            @Override
            public void onNext(OkJson<String> json) {
                done[0] = json.ok;
            }
        });
        TestServer.await(() -> done[0]);
    }

    @Test
    public void inboxPullsLikesSavesAndReportsIntoTheDatabaseAndReadsThem() throws Exception {
        String a = TestServer.signUp();
        String uidA = AccountClient.getInstance().getUserId();
        TestServer.signUp();
        inboxItem(1, uidA, "f1");
        inboxItem(2, uidA, "f2");
        inboxItem(3, uidA, "f3");

        // The app starts with A's stored account; the chat tab pulls the inbox.
        switchTo(a);
        HomeActivity home = chatTab();
        TestServer.await(() -> ChatMessageDao.INSTANCE.countUnread(uidA) == 3);
        // The pulled items are acknowledged on the server: the next pull is empty.
        MessageIndexResponse left = XbaseRequestClient.Instance.getXBaseApiService()
                .getMessageList(XBaseHeader.Instance.getHeadersMap()).toBlocking().first().data;
        assertTrue(left.list.isEmpty());

        RecyclerView list = home.findViewById(R.id.recycler_chat_list);
        TestServer.tap(row(list, 0).findViewById(R.id.group_chat_item));
        ActivityController<MessageListActivity> inbox = Robolectric.buildActivity(
                MessageListActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        RecyclerView rows = inbox.get().findViewById(R.id.message_list);
        TestServer.await(() -> rows.getAdapter().getItemCount() == 4);
        // Newest first: the report with its reason, then the save and the like.
        assertEquals("spam", text(row(rows, 0), R.id.report_text));
        assertEquals("Bob", text(row(rows, 2), R.id.nickname));
        inbox.pause().stop().destroy();
        TestServer.await(() -> ChatMessageDao.INSTANCE.countUnread(uidA) == 0);
    }

    /** Logs out from the settings screen's title-bar option. */
    private static void logOutInSettings() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TestServer.tap(settings.findViewById(R.id.title_bar_settings).findViewById(R.id.option));
        assertFalse(AccountClient.getInstance().isLoggedIn());
    }

    @Test
    public void pushTokenIsRegisteredOncePerVersionAndOnLoginAndEmptiedOnLogout() throws Exception {
        ReplacementServer server = TestServer.start();
        String token = FirebaseInstanceId.getInstance().getToken();
        String a = TestServer.signUp();
        String uid = AccountClient.getInstance().getUserId();
        // The chat tab registers the token once for a newly installed app version.
        SettingsStore.getInstance().setVersionCode(0);
        chatTab();
        TestServer.await(() -> token.equals(server.pushToken(uid)) && SettingsStore.getInstance().getVersionCode() == 1);
        logOutInSettings();
        TestServer.await(() -> "".equals(server.pushToken(uid)));
        logIn(a);
        chatTab();
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("", server.pushToken(uid));
        // A refreshed token is sent again, and so is the token at every login from the login screen.
        Robolectric.buildService(LeoFirebaseInstanceIDService.class, new Intent()).create().startCommand(0, 1);
        TestServer.await(() -> token.equals(server.pushToken(uid)));
        logOutInSettings();
        TestServer.await(() -> "".equals(server.pushToken(uid)));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup().get();
        ((EditText) login.findViewById(R.id.accountTxt)).setText(a);
        shadowOf(login).setCurrentFocus(login.findViewById(R.id.passwordTxt));
        ((EditText) login.findViewById(R.id.passwordTxt)).setText("secret1");
        TestServer.tap(login.findViewById(R.id.loginButton));
        TestServer.await(() -> token.equals(server.pushToken(uid)));
    }

    /** Hands a push message to the messaging service as Android delivers it; returns what it posted. */
    private static Notification push(String... pairs) {
        Intent intent = new Intent();
        for (int i = 0; i < pairs.length; i += 2) {
            intent.putExtra(pairs[i], pairs[i + 1]);
        }
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
        Robolectric.buildService(LeoFireBaseMessagingService.class, intent).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        List<Notification> all = shadowOf(manager).getAllNotifications();
        return all.isEmpty() ? null : all.get(0);
    }

    /** The intents a notification's tap starts or sends. */
    private static List<Intent> tap(Notification n) {
        return Arrays.asList(shadowOf(n.contentIntent).getSavedIntents());
    }

    @Test
    public void pushMessagesPostNotificationsThatLeadToTheirScreens() throws Exception {
        TestServer.start();
        // 1: an update newer than the installed version; its tap has ComRecevier download the APK.
        assertEquals(null, push("type", "1", "title", "Update", "versionCode", "1", "url", "http://x.example/a.apk"));
        Notification update = push("type", "1", "title", "Update", "desc", "v2", "versionCode", "2", "url", "http://x.example/a.apk");
        assertEquals("Update", update.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(shadowOf(update.contentIntent).isBroadcastIntent());
        update.contentIntent.send();
        DownloadManager downloads = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        // The receiver enqueues the download and records its id.
        TestServer.await(() -> shadowOf(downloads).getRequest(SettingsStore.getInstance().getDownId()) != null);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(SettingsStore.getInstance().getDownId()));
        assertEquals("http://x.example/a.apk", request.getUri().toString());
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        ShadowLooper.idleMainLooper();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.download_completed), ShadowToast.getTextOfLatestToast());

        // 2: a web page; 3: the app; 4: a base's detail over home; 5: a page in the app's web view.
        Intent page = tap(push("type", "2", "title", "News", "url", "news.example/today")).get(0);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://news.example/today", page.getDataString());
        assertEquals(HomeActivity.class.getName(), tap(push("type", "3", "title", "Hi")).get(0).getComponent().getClassName());
        List<Intent> base = tap(push("type", "4", "title", "Base", "baseId", "b7"));
        assertEquals(HomeActivity.class.getName(), base.get(0).getComponent().getClassName());
        assertEquals("b7", ((MyBaseBean) base.get(1).getSerializableExtra("baseInfo")).getId());
        List<Intent> web = tap(push("type", "5", "title", "Web", "url", "https://web.example/p"));
        assertEquals(WebViewActivity.class.getName(), web.get(1).getComponent().getClassName());
        assertEquals("https://web.example/p", web.get(1).getStringExtra("WEBVIEW_URL"));

        // An inbox push (msgType) while logged in: a row in the inbox table and the chat tab's count.
        String a = TestServer.signUp();
        HomeActivity home = chatTab();
        String uid = logIn(a);
        assertEquals(null, push("title", "Neither type nor msgType")); // dropped, no crash
        assertEquals(null, push("msgType", "1", "ts", "1000", "content", "{\"uid\":\"7\",\"name\":\"Bob\",\"thumb\":\"https://f.example/t\",\"basename\":\"Trips\"}"));
        TestServer.await(() -> ChatMessageDao.INSTANCE.countUnread(uid) == 1);
        RecyclerView list = home.findViewById(R.id.recycler_chat_list);
        TestServer.await(() -> "1".equals(text(row(list, 0), R.id.count)));
        assertEquals("1", ((TextView) home.findViewById(R.id.dot)).getText().toString());
    }

    @Test
    public void aSecondPushOfATypeOpensItsOwnPageOrBase() throws Exception {
        TestServer.start();
        Notification regatta = push("type", "5", "title", "Regatta", "url", "https://web.example/regatta");
        Notification drill = push("type", "5", "title", "Lifeboat drill", "url", "https://web.example/drill");
        assertEquals("https://web.example/drill", tap(drill).get(1).getStringExtra("WEBVIEW_URL"));
        assertEquals("https://web.example/regatta", tap(regatta).get(1).getStringExtra("WEBVIEW_URL"));
        Notification b7 = push("type", "4", "title", "Base", "baseId", "b7");
        Notification b8 = push("type", "4", "title", "Base", "baseId", "b8");
        assertEquals("b8", ((MyBaseBean) tap(b8).get(1).getSerializableExtra("baseInfo")).getId());
        assertEquals("b7", ((MyBaseBean) tap(b7).get(1).getSerializableExtra("baseInfo")).getId());
    }

    @Test
    public void anotherDevicesSessionLogsOutAndChatNotificationsCarryTheirGroupIds() throws Exception {
        String a = TestServer.signUp();
        chatTab();
        String uid = logIn(a);
        // Signed in to Firebase with the account's JWT, the app writes its session.
        TestServer.await(() -> node(ChatNodeNames.sessionNode + "/" + uid) != null
                && SettingsStore.getInstance().getAccountJwt().equals(node(ChatNodeNames.sessionNode + "/" + uid).get("session")));

        // In the background, a peer's new chat posts a notification whose id is the group id.
        homes.get(0).pause().stop();
        String group = ChatNotifier.buildChatId(uid, "9999");
        RecentChatModel chat = new RecentChatModel();
        chat.setId("peerchat" + uid);
        chat.setGroupId(group);
        chat.setUserId(uid);
        chat.setSenderId("9999");
        chat.setSenderName("Bob");
        chat.setLastMessage("are you there?");
        chat.setLastMessageType(1);
        chat.setCounter(1);
        FirebaseDatabase.getInstance().getReference(ChatNodeNames.recentNode).child(chat.getId()).updateChildren(chat.toMap());
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        TestServer.await(() -> shadowOf(manager).getNotification(Integer.parseInt(group)) != null);
        Notification n = shadowOf(manager).getNotification(Integer.parseInt(group));
        assertEquals("are you there?", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntents()[1];
        assertEquals(4, open.getIntExtra("extra_from", 0));
        assertEquals(group, ((RecentChatModel) open.getParcelableExtra("extra_chat")).getGroupId());

        // Another device signs in to the same account: this one is logged out with the toast.
        Map<String, Object> other = new HashMap<>();
        other.put("uid", uid);
        other.put("session", "jwt-of-another-device");
        FirebaseDatabase.getInstance().getReference(ChatNodeNames.sessionNode).child(uid).updateChildren(other);
        TestServer.await(() -> !AccountClient.getInstance().isLoggedIn());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.session_invalid), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(manager).getNotification(Integer.parseInt(group)));
    }

    @Test
    public void starBaseOwnerGreetsWithARecommendationChat() throws Exception {
        // "Sunsets" is named a star base in the server's config; the owner has another public base.
        TestServer.signUp();
        String uidB = AccountClient.getInstance().getUserId();
        String sunsets = Bases.create("Sunsets", true, false).getCode();
        String harbours = Bases.create("Harbours", true, false).getCode();
        String a = TestServer.signUp();
        HomeActivity home = chatTab();
        String uidA = logIn(a);

        // A opens the base by its code on the discovery tab and joins it (BaseItemListFragment.joinBase posts the owner).
        TestServer.tap(home.findViewById(R.id.tab_discovery));
        TestServer.tap(home.findViewById(R.id.code));
        InputBaseCodeActivity input = Robolectric.buildActivity(InputBaseCodeActivity.class, Bases.started(home, InputBaseCodeActivity.class)).setup().get();
        int[] fields = {R.id.et_input_code_first, R.id.et_input_code_second, R.id.et_input_code_third, R.id.et_input_code_fourth};
        for (int i = 0; i < 4; i++) {
            ((EditText) input.findViewById(fields[i])).setText(sunsets.substring(i, i + 1));
        }
        BaseDetailActivity detail = Robolectric.buildActivity(BaseDetailActivity.class, Bases.started(input, BaseDetailActivity.class)).setup().get();
        View join = detail.findViewById(R.id.join_button);
        TestServer.await(() -> join.getVisibility() == View.VISIBLE);
        TestServer.tap(join);

        // Back on the chat tab, the owner's greeting row: the configured text, then the owner's public bases.
        TestServer.tap(home.findViewById(R.id.tab_message));
        RecyclerView list = home.findViewById(R.id.recycler_chat_list);
        String greeting = "Welcome! Have a look at my other public bases:\n#Sunsets " + sunsets + "\n#Harbours " + harbours;
        TestServer.await(() -> list.getAdapter().getItemCount() > 1 && greeting.equals(text(row(list, 1), R.id.message_text)));
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.unread_badge).getVisibility());
        assertEquals(1, PrefsUtils.getInt("recommend.message.init" + uidA));
        // The greeting is kept in SQLite for the offline chat; its Firebase message is removed once sent.
        TestServer.await(() -> !RecommendChatDao.Instance.queryChats(uidA).isEmpty());
        assertEquals(uidB, RecommendChatDao.Instance.queryChats(uidA).get(0).getUid());
        assertEquals(sunsets + "," + harbours, RecommendMessageDao.Instance.queryMessages(uidA, uidB).get(0).getAvatar());
        String group = ChatNotifier.buildChatId(uidA, uidB);
        TestServer.await(() -> node(ChatNodeNames.messageNode + "/" + group) == null && recentOf(uidB, group) != null);
    }

    /** The id of the user's recent/ entry for the group. */
    private static String recentOf(String uid, String group) {
        for (Map.Entry<String, Object> e : node(ChatNodeNames.recentNode).entrySet()) {
            Map<?, ?> entry = (Map<?, ?>) e.getValue();
            if (uid.equals(entry.get("userId")) && group.equals(entry.get("groupId"))) {
                return e.getKey();
            }
        }
        return null;
    }

}
