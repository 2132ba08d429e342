/*
 * Turns Firebase data messages into system notifications or stored chat messages. A message with a
 * non-empty "type" is parsed into a PushPayload, whose type picks the tap action: an
 * update-download broadcast, a browser URL, the home screen, a base detail screen or an in-app web
 * view. A notification is posted only when one of those actions was built. Messages without "type"
 * are handled only while an account is logged in: a "msgType" of 1 to 3 builds a ChatMessage from
 * the "ts" and JSON "content" fields, stores it with ChatMessageDao and, once stored, hands it to
 * MessageNotifier on the main thread.
 */
package com.leo.privacyshare.chat.message;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.leo.imageloader.ImageLoader;
import com.leo.privacyshare.R;
import com.leo.privacyshare.TaskExecutor;
import com.leo.privacyshare.account.protocol.AccountClient;
import com.leo.privacyshare.base.MyBaseBean;
import com.leo.privacyshare.basedetail.BaseDetailActivity;
import com.leo.privacyshare.chat.model.ChatMessage;
import com.leo.privacyshare.database.ChatMessageDao;
import com.leo.privacyshare.square.WebViewActivity;
import com.leo.privacyshare.ui.activity.HomeActivity;
import com.leo.privacyshare.utils.AppCommonUtils;
import com.leo.privacyshare.utils.AppLog;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LeoFireBaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = LeoFireBaseMessagingService.class.getSimpleName();

    @Override
    public final void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        AppLog.verbose(TAG, "message = " + remoteMessage.getData().toString());
        AppLog.verbose(TAG, "message = " + remoteMessage.getData().get("content"));
        Map<String, String> data = remoteMessage.getData();
        String dataMessage = data.get("type");
        // The presence of "type" alone decides between the notification path and the chat path.
        if (!TextUtils.isEmpty(dataMessage)) {
            // Yeah we got a message, better create a notification for it
            PushPayload payload = new PushPayload(data);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);

            mBuilder.setContentTitle(payload.title);

            mBuilder.setContentText(payload.description);
            AppLog.verbose(TAG, "title = " + payload.title + " desc = " + payload.description);
            mBuilder.setAutoCancel(true);
            mBuilder.setSmallIcon(2130837785);
            // With no bigImage the notification simply has no large icon.
            if (!TextUtils.isEmpty(payload.largeIconUrl)) {
                mBuilder.setLargeIcon(ImageLoader.getInstance().loadBitmap(payload.largeIconUrl));
            }

            PendingIntent resultPendingIntent = null;
            switch (payload.type) {
                case 1: {
                    // upgrade for update version
                    int currentCode = AppCommonUtils.getVersionCode(getApplicationContext());
                    // Only a strictly newer version is announced: with an installed code of 12, a
                    // payload versionCode of 12 returns here and 13 continues. An absent
                    // versionCode stays 0, so that case always returns.
                    if (payload.versionCode <= currentCode) {
                        return;
                    }
                    // This action is the one ComRecevier's onReceive matches before it reads the
                    // "url" extra set here.
                    Intent resultIntent = new Intent(getApplicationContext().getResources().getString(R.string.action_download_apk));
                    resultIntent.putExtra("url", payload.url);
                    // FLAG_UPDATE_CURRENT lets a newer push replace the URL extra on an existing
                    // pending intent with request code 1, and FLAG_ONE_SHOT lets it fire once.
                    resultPendingIntent = PendingIntent.getBroadcast(this, 1, resultIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

                    break;
                }
                case 2: {
                    // jump to url
                    if (payload.url != null) {
                        Intent myIntent = new Intent();
                        myIntent.setAction(Intent.ACTION_VIEW);
                        Uri uri = payload.url.startsWith("http") || payload.url.startsWith("https") ? Uri.parse(payload.url) : Uri.parse("http://" + payload.url);
                        myIntent.setData(uri);

                        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        resultPendingIntent = PendingIntent.getActivity(this, 2, myIntent, PendingIntent.FLAG_ONE_SHOT);
                    } else {
                        // content not valid
                        return;
                    }
                    break;
                }
                case 3: {
                    // open the app
                    Intent myIntent = new Intent(this, HomeActivity.class);

                    myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    resultPendingIntent = PendingIntent.getActivity(this, 3, myIntent, PendingIntent.FLAG_ONE_SHOT);

                    break;
                }
                case 4: {
                    // navigate to the base detail

                    Intent myIntent = new Intent(this, HomeActivity.class);

                    Intent detailIntent = new Intent(this, BaseDetailActivity.class);
                    detailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    MyBaseBean myBaseBean = new MyBaseBean();
                    myBaseBean.setId(payload.baseId);
                    Bundle bundle = new Bundle();
                    // Only the id of the bean passed as "baseInfo" is filled, taken from the
                    // payload's baseId.
                    bundle.putSerializable("baseInfo", myBaseBean);
                    detailIntent.putExtras(bundle);
                    // getActivities puts HomeActivity beneath the detail screen, so Back leads
                    // home. Using data.hashCode() as the request code keeps pending intents from
                    // different payloads apart.
                    resultPendingIntent = PendingIntent.getActivities(this, data.hashCode(), new Intent[]{myIntent, detailIntent}, PendingIntent.FLAG_ONE_SHOT);
                    break;
                }
                case 5: {
                    // open the url in webview
                    if (payload.url != null) {
                        Intent myIntent = new Intent(this, HomeActivity.class);
                        Intent webViewIntent = new Intent(this, WebViewActivity.class);
                        // Same prefix rule as type 2, but the URL travels as the WEBVIEW_URL extra
                        // instead of as intent data.
                        String url = payload.url.startsWith("http") || payload.url.startsWith("https") ? payload.url : "http://" + payload.url;
                        webViewIntent.putExtra("WEBVIEW_URL", url);
                        webViewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        resultPendingIntent = PendingIntent.getActivities(this, data.hashCode(), new Intent[]{myIntent, webViewIntent}, PendingIntent.FLAG_ONE_SHOT);
                    } else {
                        return;
                    }
                    break;
                }
                default:
                    break;
            }

            // Unknown types leave this null, so nothing is posted for them.
            if (resultPendingIntent != null) {
                mBuilder.setContentIntent(resultPendingIntent);

                mBuilder.setDefaults(Notification.DEFAULT_ALL);
                Notification notification = mBuilder.build();
                // Any isCancel value other than "1" (see PushPayload) makes the notification
                // survive swipe and clear-all.
                if (!payload.cancelable) {
                    notification.flags |= Notification.FLAG_NO_CLEAR;
                }

                NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // The notification's hash code serves as its id, so separate pushes normally show
                // side by side instead of replacing each other.
                mNotifyMgr.notify(notification.hashCode(), notification);
            }
        } else if (AccountClient.getInstance().isLoggedIn()) {
            String msgType = data.get("msgType");
            if (TextUtils.isEmpty(msgType)) {
                return;
            }
            int type = Integer.parseInt(msgType);
            switch (type) {
                case 1:
                case 2:
                case 3: {
                    final ChatMessage chatMessage = buildChatMessage(data);
                    chatMessage.setMsgType(type);
                    // myUid is set at the end of buildChatMessage, so if the content JSON failed
                    // to parse it stays unset and the message is dropped here.
                    if (!TextUtils.isEmpty(chatMessage.getMyUid())) {
                        long ret = ChatMessageDao.INSTANCE.insert(chatMessage);
                        // insert returns a positive row id only when the row was written.
                        if (ret > 0) {
                            // success
                            List<ChatMessage> chatMessageList = ChatMessageDao.INSTANCE.getUnreadMessages(AccountClient.getInstance().getAccount().getUserId());
                            // The id is copied from the first entry of the current user's unread
                            // list before dispatch, so listeners receive a message carrying a
                            // database id.
                            chatMessage.setId(chatMessageList.get(0).getId());
                            // onMessageReceived runs off the main thread, so the notifier is
                            // called through the main-thread executor.
                            TaskExecutor.runOnMainThread(new Runnable() {
                                @Override
                                public final void run() {
                                    MessageNotifier.Instance.dispatchMessage(chatMessage);
                                }
                            });
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Reads "ts" as a long and the "content" JSON string through opt getters, which give "", 0 or
     * false for missing keys. Read status starts at 0 (unread). If the content is not valid JSON,
     * the exception is printed and a message with only its time set is returned.
     */
    private static ChatMessage buildChatMessage(Map<String, String> data) {
        ChatMessage message = new ChatMessage();
        try {
            message.setTime(Long.parseLong(data.get("ts")));
            JSONObject jsonObject = new JSONObject(data.get("content"));
            message.setmUserId(jsonObject.optString("uid"));
            message.setmNickName(jsonObject.optString("name"));
            message.setmUserImg(jsonObject.optString("avatar"));
            message.setFileId(jsonObject.optString("fileid"));
            message.setmThumbnail(jsonObject.optString("thumb"));
            message.setmAssetType(jsonObject.optInt("assettype"));
            message.setBaseId(jsonObject.optString("baseid"));
            message.setBaseName(jsonObject.optString("basename"));
            message.setOwner(jsonObject.optBoolean("isOwner"));
            message.setReportContent(jsonObject.optString("reportReason"));
            message.setReadStatus(0);
            message.setMyUid(AccountClient.getInstance().getAccount().getUserId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return message;
    }

    /**
     * Parses the notification keys of the data map with defaults: a missing isCancel means
     * cancelable, a missing type means 3, and a missing or empty versionCode leaves 0. Other
     * fields stay null when absent.
     */
    private final class PushPayload {

        int type;

        String url;

        String largeIconUrl;

        String title;

        String description;

        String baseId;

        boolean cancelable;

        int versionCode;

        public PushPayload(Map<String, String> data) {
            title = data.get("title");
            largeIconUrl = data.get("bigImage");
            String str = data.get("isCancel");
            if (str != null) {
                // Only the exact string "1" keeps the notification cancelable, so "0" or "true"
                // both make it sticky.
                cancelable = str.equals("1");
            } else {
                cancelable = true;
            }

            if (data.get("type") != null) {
                type = Integer.parseInt(data.get("type"));
            } else {
                type = 3;
            }
            description = data.get("desc");
            url = data.get("url");
            baseId = data.get("baseId");
            str = data.get("versionCode");
            if (!TextUtils.isEmpty(str)) {
                versionCode = Integer.parseInt(str);
            }
        }
    }
}
