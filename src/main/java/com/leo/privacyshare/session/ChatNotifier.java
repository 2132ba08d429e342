/*
 * Singleton that shows chat notifications and watches a per-user session record in the Firebase
 * Realtime Database. The enum constructor keeps the session node synced and logs connection
 * changes. registerSession writes this device's uid and JWT under the user's child and then
 * listens to that child, logging out when a different token appears there; unregisterSession
 * removes that listener. showNotification and buildChatId are static and need no registration.
 */
package com.leo.privacyshare.session;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.leo.privacyshare.App;
import com.leo.privacyshare.R;
import com.leo.privacyshare.SettingsStore;
import com.leo.privacyshare.account.protocol.AccountClient;
import com.leo.privacyshare.chat.ChatNodeNames;
import com.leo.privacyshare.chat.MessageActivity;
import com.leo.privacyshare.chat.model.RecentChatModel;
import com.leo.privacyshare.ui.activity.HomeActivity;
import com.leo.privacyshare.utils.AppLog;
import com.leo.privacyshare.utils.ChatHashUtils;
import com.leo.privacyshare.utils.ToastUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public enum ChatNotifier {
    Instance;

    private static final String TAG = ChatNotifier.class.getSimpleName();
    /**
     * Root of all session records; each user's record sits under a child named by that user's id.
     */
    private DatabaseReference chatRef = FirebaseDatabase.getInstance().getReference().child(ChatNodeNames.sessionNode);
    private ValueEventListener sessionListener;

    ChatNotifier() {
        chatRef.keepSynced(true);
        // Logging only: reports each change in the database connection state.
        FirebaseDatabase.getInstance().getReference(".info/connected").addValueEventListener(new ValueEventListener(){
            @Override
            public final void onDataChange(DataSnapshot dataSnapshot) {
                boolean connected = dataSnapshot.getValue(Boolean.class);
                if (connected) {
                    AppLog.debug(TAG, "connected");
                } else {
                    AppLog.debug(TAG, "disconnected");
                }
            }

            @Override
            public final void onCancelled(DatabaseError databaseError) {
                System.err.println("Listener was cancelled");
            }
        });
    }

    public static void showNotification(RecentChatModel chatItem) {
        Context context = App.getInstance().getApplicationContext();
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context);

        // Back stack for the tap: HomeActivity with choose_tab 2 sits underneath MessageActivity,
        // which opens the chat.
        Intent notificationIntent = new Intent(context, HomeActivity.class);
        // CLEAR_TASK makes the tapped notification start a fresh task instead of stacking on an
        // existing one.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationIntent.putExtra("choose_tab", 2);

        Intent chattingIntent = new Intent(context, MessageActivity.class);
        chattingIntent.putExtra("extra_from", 4);
        chattingIntent.putExtra("extra_chat", chatItem);
        chattingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Intent[] activities = {notificationIntent, chattingIntent};

        // The group id must parse as an int. It serves as the request code here and as the
        // notification id below, so a new message in the same group replaces the earlier
        // notification, and UPDATE_CURRENT refreshes its extras.
        PendingIntent pIntent = PendingIntent.getActivities(context,Integer.parseInt(chatItem.getGroupId()),activities, PendingIntent.FLAG_UPDATE_CURRENT);

        // Build the notification, setting the standard content intent
        mBuilder.setContentTitle(chatItem.getSenderName());

        // Types 1, 3 and 5 set body text; any other type, or JSON that fails to parse, leaves only
        // the title.
        switch(chatItem.getLastMessageType()){
            case 1:
                mBuilder.setContentText(chatItem.getLastMessage());
                break;
            case 3:
                try {
                    JSONObject jsonObject = new JSONObject(chatItem.getLastMessage());
                    // For type 3 the shown text is the formatted "report_content", not the raw report
                    // text.
                    mBuilder.setContentText(ChatHashUtils.format(jsonObject.optString("report_content")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 5:
                try {
                    // Type 5 stores JSON and shows its content field; optString gives an empty
                    // string when the field is absent.
                    mBuilder.setContentText(new JSONObject(chatItem.getLastMessage()).optString("content"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }

        mBuilder.setAutoCancel(true);
        //set default notification settings
        mBuilder.setDefaults(Notification.DEFAULT_ALL);
        mBuilder.setSmallIcon(R.drawable.notification_icon);
        mBuilder.setContentIntent(pIntent);

        Notification notification = mBuilder.build();
        NotificationManager notificationManager = (NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(Integer.parseInt(chatItem.getGroupId()), notification);
        // Records the posted notification id in SettingsStore.
        SettingsStore.getInstance().addNotificationId(chatItem.getGroupId());
    }

    public final void registerSession(){
        Map<String, Object> sessionInfo = new HashMap<>();
        // Both account reads need a signed-in user; the same user id names the child that is
        // written, listened to and later unregistered.
        sessionInfo.put("uid", AccountClient.getInstance().getAccount().getUserId());
        sessionInfo.put("session", SettingsStore.getInstance().getAccountJwt());

        // The write goes out before the listener is added, so the first snapshot already carries
        // this device's token and does not trigger a logout.
        chatRef.child(AccountClient.getInstance().getAccount().getUserId()).updateChildren(sessionInfo);

        sessionListener = new ValueEventListener(){
            @Override
            public final void onDataChange(DataSnapshot dataSnapshot) {
                HashMap map = (HashMap) dataSnapshot.getValue();
                String session = (String) map.get("session");
                String uid = (String) map.get("uid");

                // Logs out only when the record belongs to the current user and its session
                // differs from the local JWT, as when another login writes its own token there.
                if(uid.equals(AccountClient.getInstance().getAccount().getUserId()) &&
                        !session.equals(SettingsStore.getInstance().getAccountJwt())){
                    AccountClient.getInstance().logout();
                    App.getInstance().cancelNotifications();
                    ToastUtils.showToast(R.string.session_invalid);
                }
            }

            @Override
            public final void onCancelled(DatabaseError databaseError) {
            }
        };

        chatRef.child(AccountClient.getInstance().getAccount().getUserId()).addValueEventListener(sessionListener);
    }

    /**
     * Reads the user id at call time, so it must run before the account switches users, or the
     * listener stays on the old child.
     */
    public final void unregisterSession(){
        if(sessionListener!=null){
            chatRef.child(AccountClient.getInstance().getAccount().getUserId()).removeEventListener(sessionListener);
            sessionListener = null;
        }
    }

    /**
     * The result does not depend on argument order, because the larger id always comes first:
     * buildChatId("a","b") and buildChatId("b","a") both build "b&a" and return its hashCode as
     * text, "95453". Hash values can be negative, giving a leading minus.
     */
    public static String buildChatId(String userA, String userB){
        String chatId = "";
        if(userA.compareTo(userB)>0){
            chatId =  String.format("%s&%s", userA, userB);
        }else{
            chatId =  String.format("%s&%s", userB, userA);
        }

        return String.valueOf(chatId.hashCode());
    }
}
