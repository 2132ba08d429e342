/*
 * Reads and writes the chat messages of one group under messageNode/<groupId>, each message stored
 * under a push key. Two loaders read history once, either the latest count or the count ending at
 * an anchor key, while listenNewMessages keeps a live query open until stopListening removes it;
 * those two share the childListener and listenerQuery fields. Factory methods build ChatMessage2
 * objects from the current account and a type code, and sendMessage assigns the key and stores
 * them, whereas sendMark writes a type 2 mark directly. Results come back through MessageListener
 * callbacks.
 */
package com.leo.privacyshare.chat;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.leo.privacyshare.App;
import com.leo.privacyshare.R;
import com.leo.privacyshare.account.protocol.AccountClient;
import com.leo.privacyshare.chat.model.ChatMessage2;
import com.leo.privacyshare.sdk.SdkWrapper;
import com.leo.privacyshare.utils.AppLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class ChatMessageRepository {

    /**
     * Every read and write in this class is relative to this group node.
     */
    private DatabaseReference chatRef;
    /**
     * Copied into each message built here, so every stored message names its group.
     */
    private String groupId;

    /**
     * Set by listenNewMessages and read by stopListening; a second listenNewMessages call replaces
     * both fields, so stopListening then detaches only the latest listener.
     */
    private ChildEventListener childListener;
    private Query listenerQuery;

    public ChatMessageRepository(String groupId) {
        this.chatRef = FirebaseDatabase.getInstance().getReference(ChatNodeNames.messageNode).child(groupId);
        // keepSynced keeps this group's messages cached locally even while no listener is
        // attached.
        this.chatRef.keepSynced(true);
        this.groupId = groupId;
    }

    public final void loadMessages(final int count, final MessageListener listener) {
        chatRef.limitToLast(count).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public final void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    // Fewer children than asked means the start of history was reached: with count
                    // 20 and 12 stored, onResult(false) fires first, then onMessages with up to 12
                    // messages; onResult is never called with true here.
                    if (dataSnapshot.getChildrenCount() < count) {
                        listener.onResult(false);
                    }
                    Iterator i = dataSnapshot.getChildren().iterator();
                    List<ChatMessage2> messages = new ArrayList<>();
                    while (true) {
                        if (!i.hasNext()) {
                            break;
                        }
                        // Children that do not map to a ChatMessage2 come back null and are
                        // skipped.
                        ChatMessage2 message = ((DataSnapshot) i.next()).getValue(ChatMessage2.class);
                        if (message != null) {
                            // Hides greetings (type 4) sent by other users; this user's own
                            // greetings stay.
                            if (message.getType() == 4 && !message.getSenderId().equals(AccountClient.getInstance().getUserId())) {
                                continue;
                            }
                            // Hides this user's own marks (type 2), while marks from others are
                            // shown.
                            if (message.getSenderId().equals(AccountClient.getInstance().getUserId()) && message.getType() == 2) {
                                continue;
                            }
                            messages.add(message);
                        }
                    }
                    listener.onMessages(messages);
                } else {
                    // Both an empty node and a cancelled read give onMessages(null) rather than an
                    // empty list, with no onResult call.
                    listener.onMessages(null);
                }
            }

            @Override
            public final void onCancelled(DatabaseError databaseError) {
                listener.onMessages(null);
            }
        });
    }

    public final void listenNewMessages(final MessageListener listener, final long createTime) {
        childListener = new ChildEventListener() {
            @Override
            public final void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                if (snapshot.exists()) {
                    ChatMessage2 message = snapshot.getValue(ChatMessage2.class);
                    if (message != null) {
                        // startAt is inclusive, so the message stamped exactly createTime is also
                        // returned; this check drops it.
                        if (message.getCreateTime() != createTime) {
                            // Together with the next check this passes only messages from other
                            // users whose type is not 4, so this user's own messages never reach
                            // the listener.
                            if (message.getType() != 4 || message.getSenderId().equals(AccountClient.getInstance().getUserId())) {
                                if (!message.getSenderId().equals(AccountClient.getInstance().getUserId())) {
                                    listener.onMessage(message);
                                    // Each delivered message gets its stored status set to 1 after
                                    // the listener has run.
                                    chatRef.child(snapshot.getKey()).child("status").setValue(Integer.valueOf(1));
                                }
                            }
                        }
                    }
                }
            }

            // Changes to existing messages, such as the status updates written above, are not
            // passed on.
            @Override
            public final void onChildChanged(DataSnapshot snapshot, String previousChildName) {

            }
        };
        // Besides new children, onChildAdded also fires once for each stored message already
        // matching the query, so any message newer than createTime is delivered when listening
        // starts.
        listenerQuery = chatRef.orderByChild("createTime").startAt(createTime);
        listenerQuery.addChildEventListener(childListener);
    }

    /**
     * Does nothing if listenNewMessages never ran; the fields keep their values afterwards.
     */
    public final void stopListening() {
        if (childListener != null) {
            if (listenerQuery != null) {
                listenerQuery.removeEventListener(childListener);
            }
        }
    }

    /**
     * A paging variant with the same fewer-than-count rule. Only this user's own marks and the
     * anchor message itself (endAt includes it, and it is already shown) are dropped; other
     * users' greetings are kept. No data sends onResult(false) and then
     * onMessages(null).
     */
    public final void loadMessagesFrom(final String starKey, final int count, final MessageListener listener) {
        // Key order matches time order because keys come from push(); with count 20 this returns
        // the anchor plus up to 19 older messages, so at most 19 are passed on.
        chatRef.orderByKey().endAt(starKey).limitToLast(count).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public final void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    if (dataSnapshot.getChildrenCount() < count) {
                        listener.onResult(false);
                    }
                    Iterator i = dataSnapshot.getChildren().iterator();
                    List<ChatMessage2> messages = new ArrayList<>();
                    while (i.hasNext()) {
                        ChatMessage2 message = ((DataSnapshot) i.next()).getValue(ChatMessage2.class);
                        // Keeps a message unless it is the anchor or a type 2 mark sent by this
                        // user.
                        if (!message.getId().equals(starKey) && (!message.getSenderId().equals(AccountClient.getInstance().getUserId()) || message.getType() != 2)) {
                            messages.add(message);
                        }
                    }
                    listener.onMessages(messages);
                } else {
                    listener.onResult(false);
                    listener.onMessages(null);
                }
                chatRef.orderByKey().endAt(starKey).limitToLast(count).removeEventListener(this);
            }

            @Override
            public final void onCancelled(DatabaseError databaseError) {
                chatRef.orderByKey().endAt(starKey).limitToLast(count).removeEventListener(this);
            }
        });
    }

    /**
     * The message has no id yet (sendMessage assigns it), and the current account must be non-null
     * because its nickname and avatar are read.
     */
    public final ChatMessage2 createMessage(final String content, final int type) {
        ChatMessage2 message = new ChatMessage2();
        message.setSenderName(AccountClient.getInstance().getAccount().getNickName());
        message.setSenderAvatar(AccountClient.getInstance().getAccount().getAvatar());
        message.setGroupId(groupId);
        message.setContent(content);
        message.setCreateTime(new Date().getTime());
        message.setSenderId(AccountClient.getInstance().getUserId());
        message.setStatus(0);
        message.setType(type);
        message.setSendStatus(2);
        return message;
    }

    /**
     * The sender fields come from the arguments, not the current account, while createTime,
     * groupId, status 0 and sendStatus 2 are set the same way as in createMessage.
     */
    public final ChatMessage2 createRecommendMessage(final String content, final String senderName, final String senderAvatar, final String senderId, final int type) {
        AppLog.debug("ChatList","createRecommendMessage+++++");
        ChatMessage2 message = new ChatMessage2();
        message.setSenderName(senderName);
        message.setSenderAvatar(senderAvatar);
        message.setGroupId(groupId);
        message.setContent(content);
        message.setCreateTime(new Date().getTime());
        message.setSenderId(senderId);
        message.setStatus(0);
        message.setType(8);
        message.setSendStatus(2);
        return message;
    }

    /**
     * Writes a type 2 mark directly under a new push key, without setting sendStatus and without a
     * completion callback; both loaders hide this user's own marks.
     */
    public final void sendMark(final String content) {
        SdkWrapper.onEvent("chat_mark");
        String key = chatRef.push().getKey();
        ChatMessage2 message = new ChatMessage2();
        message.setId(key);
        message.setSenderName(AccountClient.getInstance().getAccount().getNickName());
        message.setSenderAvatar(AccountClient.getInstance().getAccount().getAvatar());
        message.setGroupId(groupId);
        message.setContent(content);
        message.setCreateTime(new Date().getTime());
        message.setSenderId(AccountClient.getInstance().getUserId());
        message.setStatus(0);
        message.setType(2);
        Map<String, Object> messageValues = message.toMap();
        Map<String, Object> childUpdates = new HashMap<>();
        // A single-entry updateChildren stores the whole map at <group>/<key>.
        childUpdates.put(message.getId(), messageValues);
        chatRef.updateChildren(childUpdates);
    }

    /**
     * needPrivate chooses the collaboration notice text (true) or the privacy notice text (false);
     * the type 1 written here is a field inside the JSON string, not the ChatMessage2 type.
     */
    public static String buildNoticeJson(final String baseName, final String baseId, final boolean needPrivate) {
        String contentText;
        if (needPrivate) {
            contentText = App.getInstance().getString(R.string.chat_collaboration_notice, baseName);
        } else {
            contentText = App.getInstance().getString(R.string.chat_privacy_notice, baseName);
        }
        String noticeJson = "";
        JSONObject json = new JSONObject();
        try {
            json.put("content", contentText);
            json.put("baseId", baseId);
            json.put("type", 1);
            noticeJson = json.toString();
        } catch (JSONException e) {

        }
        return noticeJson;
    }

    /**
     * Builds the file variant, which carries baseName and fileId as well, with type 2 inside the
     * JSON.
     */
    public static String buildFileJson(final String baseName, final String baseId, final String fileId) {
        String content = App.getInstance().getString(R.string.chat_file, baseName);
        String fileJson = "";
        JSONObject json = new JSONObject();
        try {
            json.put("content", content);
            json.put("baseId", baseId);
            json.put("baseName", baseName);
            json.put("type", 2);
            json.put("fileId", fileId);
            fileJson = json.toString();
        } catch (JSONException e) {

        }
        return fileJson;
    }

    /**
     * Assigns a new key as the id, with createTime taken at the same moment so the two orders
     * agree, and sets sendStatus to 2 before writing. The listener gets onMessage whether or not
     * the write reports an error, and a null listener is allowed.
     */
    public final void sendMessage(final ChatMessage2 message, final MessageListener listener) {
        // The key is taken before the write, so the message passed to the listener already carries
        // its stored id.
        String key = chatRef.push().getKey();
        message.setId(key);
        message.setCreateTime(new Date().getTime());
        message.setSendStatus(2);
        Map<String, Object> messageValues = message.toMap();
        Map<String, Object> childUpdates = new HashMap<>();
        childUpdates.put(key, messageValues);
        chatRef.updateChildren(childUpdates, new DatabaseReference.CompletionListener() {
            @Override
            public final void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (listener != null) {
                    listener.onMessage(message);
                }
            }
        });
    }

    /**
     * Sends the localized greeting as a type 4 message with no listener and passes it to
     * RecentChatManager without waiting for the write; by then sendMessage has already set its id
     * and createTime.
     */
    public final ChatMessage2 sendGreeting() {
        ChatMessage2 message = createMessage(App.getInstance().getString(R.string.chat_greeting), 4);
        message.setSendStatus(1);
        sendMessage(message, null);
        RecentChatManager.Instance.updateLastMessage(message, groupId, true);
        return message;
    }

    /**
     * Builds a type 3 message whose content JSON holds report_content, baseId, fileId and
     * baseName; after a JSONException the fields put so far remain and the message is still built.
     */
    public final ChatMessage2 createReportMessage(final String baseName, final String baseId, final String fileId) {
        String contentText = App.getInstance().getString(R.string.report_user_message, baseName);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("report_content", contentText);
            jsonObject.put("baseId", baseId);
            jsonObject.put("fileId", fileId);
            jsonObject.put("baseName", baseName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return createMessage(jsonObject.toString(), 3);
    }

    /**
     * Builds a type 6 message whose content JSON holds baseId and the lower-case key basename.
     */
    public final ChatMessage2 createShareMessage(final String baseId, final String basename) {
        JSONObject json = new JSONObject();
        try {
            json.put("baseId", baseId);
            json.put("basename", basename);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return createMessage(json.toString(), 6);
    }

    /**
     * Changes only sendStatus on the stored message; any ChatMessage2 held in memory keeps its old
     * value.
     */
    public final void markSending(String messageId) {
        chatRef.child(messageId).child("sendStatus").setValue(Integer.valueOf(1));
    }

    /**
     * Deletes the whole stored message with that id.
     */
    public final void removeMessage(String messageId) {
        chatRef.child(messageId).removeValue();
    }

    /**
     * A class with empty default methods, so callers override only what they need: onMessages for
     * the loaders, onMessage for the live query and sendMessage, and onResult(false) when paging
     * reaches the oldest messages.
     */
    public static class MessageListener {
        public void onMessage(final ChatMessage2 message) {

        }

        public void onMessages(final List<ChatMessage2> messages) {

        }

        public void onResult(final boolean hasMore) {

        }
    }
}
