package com.leo.privacyshare.chat;

import android.text.TextUtils;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.leo.privacyshare.App;
import com.leo.privacyshare.account.protocol.AccountClient;
import com.leo.privacyshare.chat.model.ChatMessage2;
import com.leo.privacyshare.chat.model.RecentChatModel;
import com.leo.privacyshare.session.ChatNotifier;
import com.leo.privacyshare.sdk.SdkWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public enum RecentChatManager {

    Instance;

    private DatabaseReference database;
    private ChildEventListener childListener;

    private Query recentQuery;
    private String currentUserId;

    private Set<String> userChatIds;

    RecentChatManager() {
        userChatIds = new HashSet<>();
        database = FirebaseDatabase.getInstance().getReference(ChatNodeNames.recentNode);
        database.keepSynced(true);
        currentUserId = AccountClient.getInstance().getUserId();
    }

    public final void refreshUserId() {
        currentUserId = AccountClient.getInstance().getUserId();
    }

    public final void findRecentChatByUser(String myId, String partnerId, final RecentChatCallback callback) {
        database.orderByChild("groupId").equalTo(partnerId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public final void onDataChange(DataSnapshot dataSnapshot) {
                boolean exist = false;
                if (dataSnapshot.exists()) {
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        try {
                            RecentChatModel chat = snapshot.getValue(RecentChatModel.class);
                            if (chat != null && chat.getUserId().equals(myId)) {
                                exist = true;
                                callback.onChatAdded(chat);
                                break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (!exist) {
                        callback.onEmpty();
                    }
                } else {
                    callback.onEmpty();
                }
            }

            @Override
            public final void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    public final RecentChatModel createRecentChat(String partnerId, String userId, String senderAvatar, String senderName, String chatId) {
        RecentChatModel chat = new RecentChatModel();
        String id = database.push().getKey();
        chat.setId(id);
        chat.setGroupId(partnerId);
        chat.setCounter(0);
        chat.setSenderAvatar(senderAvatar);
        chat.setSenderName(senderName);
        chat.setLastMessage("");
        chat.setSenderId(chatId);
        chat.setArchived(false);
        chat.setUserId(userId);
        Map map = new HashMap<>();
        map.put(id, chat.toMap());
        database.updateChildren(map);
        return chat;
    }

    public final void loadRecentChats(final RecentChatCallback callback) {
        recentQuery = database.orderByChild("userId").equalTo(currentUserId);
        recentQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public final void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    List<RecentChatModel> chats = new ArrayList<>();
                    RecentChatModel chat;
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        chat = snapshot.getValue(RecentChatModel.class);
                        if (chat != null) {
                            userChatIds.add(chat.getId());
                            chats.add(chat);
                        }
                    }
                    callback.onChatsLoaded(chats);
                } else {
                    callback.onEmpty();
                }
            }

            @Override
            public final void onCancelled(DatabaseError databaseError) {
                callback.onEmpty();
                SdkWrapper.onEvent("msg_chat_fail");
            }
        });
    }

    public final void listenRecentChats(final RecentChatCallback callback) {
        childListener = new ChildEventListener() {
            @Override
            public final void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
                try {
                    if (dataSnapshot.exists()) {
                        final RecentChatModel chat = dataSnapshot.getValue(RecentChatModel.class);
                        if (!userChatIds.contains(chat.getId())) {
                            callback.onChatAdded(chat);

                            boolean foreground = App.getInstance().isForeground();
                            if (!foreground) {
                                ChatNotifier.Instance.showNotification(chat);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public final void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
                if (dataSnapshot.exists()) {
                    RecentChatModel chat = dataSnapshot.getValue(RecentChatModel.class);
                    callback.onChatChanged(chat);

                    boolean foreground = App.getInstance().isForeground();
                    if (!foreground) {
                        ChatNotifier.Instance.showNotification(chat);
                    }
                }
            }
        };

        recentQuery.addChildEventListener(childListener);
    }

    public final void stopListening() {
        if (childListener != null && recentQuery != null) {
            recentQuery.removeEventListener(childListener);
        }

        userChatIds.clear();
    }

    public final void deleteRecentChat(String chatId) {
        database.child(chatId).removeValue(new DatabaseReference.CompletionListener() {
            @Override
            public final void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError != null) {
                    SdkWrapper.onEvent("msg_chat_tap_fail");
                }
            }
        });

        userChatIds.remove(chatId);
    }

    public final void resetUnreadCount(final String partnerId) {
        database.orderByChild("groupId").equalTo(partnerId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public final void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    RecentChatModel chat;
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        chat = null;
                        try {
                            chat = snapshot.getValue(RecentChatModel.class);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (chat != null && chat.getUserId().equals(AccountClient.getInstance().getAccount().getUserId())) {
                            chat.setCounter(0);
                            chat.setArchived(false);
                            Map map = chat.toMap();
                            map.remove("updateTime");
                            database.child(chat.getId()).updateChildren(map);
                        }
                    }
                }
            }

            @Override
            public final void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    public final void updateDraft(final String groupId, final String draft) {
        database.orderByChild("groupId").equalTo(groupId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public final void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    RecentChatModel chat;
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        chat = null;
                        try {
                            chat = snapshot.getValue(RecentChatModel.class);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (chat != null && chat.getUserId().equals(AccountClient.getInstance().getAccount().getUserId())) {
                            if (TextUtils.isEmpty(draft)) {
                                database.child(chat.getId()).child("draft").removeValue();
                            } else {
                                database.child(chat.getId()).child("draft").setValue((Object) draft);
                            }
                            resetUnreadCount(groupId);
                        }
                    }
                }
            }

            @Override
            public final void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    public final void updateLastMessage(final ChatMessage2 message, String userId, final boolean isMine) {
        database.orderByChild("groupId").equalTo(userId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public final void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    RecentChatModel chat;
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        chat = null;
                        try {
                            chat = snapshot.getValue(RecentChatModel.class);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (chat == null) {
                            continue;
                        } else {
                            if (chat.getUserId().equals(AccountClient.getInstance().getAccount().getUserId())) {
                                if (isMine) {
                                    chat.setCounter(0);
                                } else {
                                    chat.setCounter(chat.getCounter() + 1);
                                }
                                chat.setArchived(false);
                                chat.setLastMessage(message.getContent());
                                chat.setLastMessageType(message.getType());
                                Map map = chat.toMap();
                                database.child(chat.getId()).updateChildren(map);
                            } else if (message.getType() == 4) {
                                continue;
                            } else {
                                if (!isMine) {
                                    chat.setCounter(0);
                                } else {
                                    chat.setCounter(chat.getCounter() + 1);
                                }
                                chat.setArchived(false);
                                chat.setLastMessage(message.getContent());
                                chat.setLastMessageType(message.getType());
                                Map map = chat.toMap();
                                database.child(chat.getId()).updateChildren(map);
                            }
                        }
                    }
                }
            }

            @Override
            public final void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    public static class RecentChatCallback {
        public void onEmpty() {

        }

        public void onChatsLoaded(List<RecentChatModel> list) {

        }

        public void onChatAdded(RecentChatModel chat) {

        }

        public void onChatChanged(RecentChatModel chat) {

        }
    }
}
