package com.leo.privacyshare.chat;

import android.text.TextUtils;

import com.google.firebase.database.g;
import com.google.firebase.database.k;
import com.google.firebase.database.o;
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

    private com.google.firebase.database.e database;
    private com.google.firebase.database.a_2 childListener;

    private k recentQuery;
    private String currentUserId;

    private Set<String> userChatIds;

    RecentChatManager() {
        userChatIds = new HashSet<>();
        database = g.a().a(ChatNodeNames.recentNode);
        database.a(true);
        currentUserId = AccountClient.getInstance().getUserId();
    }

    public final void refreshUserId() {
        currentUserId = AccountClient.getInstance().getUserId();
    }

    public final void findRecentChatByUser(String myId, String partnerId, final RecentChatCallback callback) {
        database.d("groupId").c(partnerId).b(new o() {
            @Override
            public final void a(com.google.firebase.database.b_2 dataSnapshot) {
                boolean exist = false;
                if (dataSnapshot.a()) {
                    for (com.google.firebase.database.b_2 snapshot : dataSnapshot.f()) {
                        try {
                            RecentChatModel chat = snapshot.a(RecentChatModel.class);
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
            public final void a(com.google.firebase.database.c databaseError) {

            }
        });
    }

    public final RecentChatModel createRecentChat(String partnerId, String userId, String senderAvatar, String senderName, String chatId) {
        RecentChatModel chat = new RecentChatModel();
        String id = database.a().c();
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
        database.a(map);
        return chat;
    }

    public final void loadRecentChats(final RecentChatCallback callback) {
        recentQuery = database.d("userId").c(currentUserId);
        recentQuery.b(new o() {
            @Override
            public final void a(com.google.firebase.database.b_2 dataSnapshot) {
                if (dataSnapshot.a()) {
                    List<RecentChatModel> chats = new ArrayList<>();
                    RecentChatModel chat;
                    for (com.google.firebase.database.b_2 snapshot : dataSnapshot.f()) {
                        chat = snapshot.a(RecentChatModel.class);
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
            public final void a(com.google.firebase.database.c databaseError) {
                callback.onEmpty();
                SdkWrapper.onEvent("msg_chat_fail");
            }
        });
    }

    public final void listenRecentChats(final RecentChatCallback callback) {
        childListener = new com.google.firebase.database.a_2() {
            @Override
            public final void a(com.google.firebase.database.b_2 dataSnapshot) {
                try {
                    if (dataSnapshot.a()) {
                        final RecentChatModel chat = dataSnapshot.a(RecentChatModel.class);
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
            public final void b(com.google.firebase.database.b_2 dataSnapshot) {
                if (dataSnapshot.a()) {
                    RecentChatModel chat = dataSnapshot.a(RecentChatModel.class);
                    callback.onChatChanged(chat);

                    boolean foreground = App.getInstance().isForeground();
                    if (!foreground) {
                        ChatNotifier.Instance.showNotification(chat);
                    }
                }
            }
        };

        recentQuery.a(childListener);
    }

    public final void stopListening() {
        if (childListener != null && recentQuery != null) {
            recentQuery.b(childListener);
        }

        userChatIds.clear();
    }

    public final void deleteRecentChat(String chatId) {
        database.a(chatId).a(new com.google.firebase.database.e.a_2() {
            @Override
            public final void a(com.google.firebase.database.c databaseError) {
                if (databaseError != null) {
                    SdkWrapper.onEvent("msg_chat_tap_fail");
                }
            }
        });

        userChatIds.remove(chatId);
    }

    public final void resetUnreadCount(final String partnerId) {
        database.d("groupId").c(partnerId).b(new o() {
            @Override
            public final void a(com.google.firebase.database.b_2 dataSnapshot) {
                if (dataSnapshot.a()) {
                    RecentChatModel chat;
                    for (com.google.firebase.database.b_2 snapshot : dataSnapshot.f()) {
                        chat = null;
                        try {
                            chat = snapshot.a(RecentChatModel.class);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (chat != null && chat.getUserId().equals(AccountClient.getInstance().getAccount().getUserId())) {
                            chat.setCounter(0);
                            chat.setArchived(false);
                            Map map = chat.toMap();
                            map.remove("updateTime");
                            database.a(chat.getId()).a(map);
                        }
                    }
                }
            }

            @Override
            public final void a(com.google.firebase.database.c databaseError) {

            }
        });
    }

    public final void updateDraft(final String groupId, final String draft) {
        database.d("groupId").c(groupId).b(new o() {
            @Override
            public final void a(com.google.firebase.database.b_2 dataSnapshot) {
                if (dataSnapshot.a()) {
                    RecentChatModel chat;
                    for (com.google.firebase.database.b_2 snapshot : dataSnapshot.f()) {
                        chat = null;
                        try {
                            chat = snapshot.a(RecentChatModel.class);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (chat != null && chat.getUserId().equals(AccountClient.getInstance().getAccount().getUserId())) {
                            if (TextUtils.isEmpty(draft)) {
                                database.a(chat.getId()).a("draft").b();
                            } else {
                                database.a(chat.getId()).a("draft").a((Object) draft);
                            }
                            resetUnreadCount(groupId);
                        }
                    }
                }
            }

            @Override
            public final void a(com.google.firebase.database.c databaseError) {

            }
        });
    }

    public final void updateLastMessage(final ChatMessage2 message, String userId, final boolean isMine) {
        database.d("groupId").c(userId).b(new o() {
            @Override
            public final void a(com.google.firebase.database.b_2 dataSnapshot) {
                if (dataSnapshot.a()) {
                    RecentChatModel chat;
                    for (com.google.firebase.database.b_2 snapshot : dataSnapshot.f()) {
                        chat = null;
                        try {
                            chat = snapshot.a(RecentChatModel.class);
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
                                database.a(chat.getId()).a(map);
                            } else if (message.getType() == 4) {
                                return;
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
                                database.a(chat.getId()).a(map);
                            }
                        }
                    }
                }
            }

            @Override
            public final void a(com.google.firebase.database.c databaseError) {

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
