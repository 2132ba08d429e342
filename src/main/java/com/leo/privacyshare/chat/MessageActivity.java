/*
 * Shows a one-to-one chat screen and sends messages to the other user. onCreate works out the
 * peer, the chat id (groupId) and any draft from the launch extras, which differ by fromType, then
 * loads stored messages when Google Play services is present, or only locally stored recommend
 * messages when it is not. Every send, whether typed, automatic (report or ask-code) or from the
 * delete dialog, sets currentMessage first and then calls registerListeners. registerListeners
 * makes sure both users have a recent-chat entry and passes to checkBlockAndSend, which either
 * posts a greeting or appends and sends the message. onStop saves the input box as the draft, and
 * onDestroy stops the new-message listener.
 */
package com.leo.privacyshare.chat;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.leo.imageloader.ImageLoader;
import com.leo.imageloader.ImageOptions;
import com.leo.network.model.BaseMemberBean;
import com.leo.privacyshare.R;
import com.leo.privacyshare.account.protocol.AccountClient;
import com.leo.privacyshare.base.MembersAccountActivity;
import com.leo.privacyshare.chat.message.MessageAdapter;
import com.leo.privacyshare.chat.model.ChatMessage2;
import com.leo.privacyshare.chat.model.RecentChatModel;
import com.leo.privacyshare.session.ChatNotifier;
import com.leo.privacyshare.database.RecommendMessageDao;
import com.leo.privacyshare.sdk.SdkWrapper;
import com.leo.privacyshare.ui.activity.BaseActivity;
import com.leo.privacyshare.utils.AppCommonUtils;
import com.leo.privacyshare.utils.PrefsUtils;
import com.leo.privacyshare.widget.CustomRecyclerView;
import com.leo.privacyshare.widget.dialog.MessageDialog2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MessageActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = MessageActivity.class.getSimpleName();

    /**
     * Extra keys read in onCreate: EXTRA_CHAT for fromType 1, 4 and 5; the uid, nickname, avatar,
     * base and admin keys for fromType 2 and 3; EXTRA_IS_ASKCODE only for 2; EXTRA_IS_REPORT and
     * EXTRA_IS_FILE_ID only for 3.
     */
    public static final String EXTRA_FROM = "extra_from";
    public static final String EXTRA_CHAT = "extra_chat";
    public static final String EXTRA_UID = "extra_uid";
    public static final String EXTRA_NICKNAME = "extra_nickname";
    public static final String EXTRA_AVATAR = "extra_avatar";
    public static final String EXTRA_BASE_ID = "extra_base_id";
    public static final String EXTRA_BASE_NAME = "extra_base_name";
    public static final String EXTRA_IS_ADMIN = "extra_is_admin";
    public static final String EXTRA_IS_REPORT = "extra_is_report";
    public static final String EXTRA_IS_FILE_ID = "extra_is_file_id";
    public static final String EXTRA_IS_ASKCODE = "extra_is_askcode";
    /**
     * uid is the other user in the chat, while userId below is the signed-in account; many calls
     * take both, so swapping them changes whose data is read or written.
     */
    String uid;
    String nickname;
    String avatar;
    String userId;
    String baseId;
    String baseName;
    boolean isAdmin;
    String fileId;

    /**
     * Chat id shared by both users; it keys unread counts, drafts, recent-chat entries and the
     * message repository, so it must be set before any of those are touched.
     */
    String groupId;

    CustomRecyclerView messageList;

    EditText inputEdit;
    Button sendButton;

    /**
     * The message the next registerListeners call will send; each caller assigns it right before
     * calling, because checkBlockAndSend reads it later in an async callback.
     */
    ChatMessage2 currentMessage;
    MessageAdapter adapter;
    /**
     * Launch mode from EXTRA_FROM; values outside 1–5 leave uid, nickname and groupId unset.
     */
    int fromType = 1;
    List<ChatMessage2> messages = new ArrayList<>();
    ChatMessageRepository chatHelper;
    /**
     * Cleared by the first onResult of either load, after which scrolling to the top no longer
     * asks for older pages.
     */
    boolean hasMore = true;
    boolean isReport = false;
    boolean isAskCode = false;
    /**
     * Page size for both the first load and each older-page load at the top of the list.
     */
    int pageSize = 50;
    /**
     * Computed near the end of onCreate; the scroll and input-click listeners read it only after
     * user interaction, by which time it is set.
     */
    boolean playServicesAvailable = false;
    private String draft;

    /**
     * Filled only when Play services is missing, from RecommendMessageDao, and shown by the
     * adapter next to messages.
     */
    List<ChatMessageInfo> extraItems = new ArrayList<>();
    /**
     * Becomes true only when this send added uid to the stored set; if uid was already there it
     * stays false and the set is checked again on the next send.
     */
    private boolean hasRecordedSender = false;
    private RecommendChatBean chatBean;

    private ImageView avatarView;
    private TextView nameView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);

        userId = AccountClient.getInstance().getAccount().getUserId();

        Intent it = getIntent();
        fromType = it.getIntExtra(EXTRA_FROM, 1);

        // Types 1 and 4 take everything, including the stored draft and the chat id, from a
        // RecentChatModel; the other types build the chat id from the two user ids.
        if (fromType == 1 || fromType == 4) {
            RecentChatModel chat = it.getParcelableExtra(EXTRA_CHAT);
            uid = chat.getSenderId();
            nickname = chat.getSenderName();
            avatar = chat.getSenderAvatar();
            draft = chat.getDraft();
            groupId = chat.getGroupId();
        } else if (fromType == 2) {
            uid = it.getStringExtra(EXTRA_UID);
            nickname = it.getStringExtra(EXTRA_NICKNAME);
            avatar = it.getStringExtra(EXTRA_AVATAR);
            baseId = it.getStringExtra(EXTRA_BASE_ID);
            baseName = it.getStringExtra(EXTRA_BASE_NAME);
            isAdmin = it.getBooleanExtra(EXTRA_IS_ADMIN, false);
            isAskCode = it.getBooleanExtra(EXTRA_IS_ASKCODE, false);
            groupId = ChatNotifier.Instance.buildChatId(userId, uid);
        } else if (fromType == 3) {
            uid = it.getStringExtra(EXTRA_UID);
            nickname = it.getStringExtra(EXTRA_NICKNAME);
            avatar = it.getStringExtra(EXTRA_AVATAR);
            baseId = it.getStringExtra(EXTRA_BASE_ID);
            baseName = it.getStringExtra(EXTRA_BASE_NAME);
            isAdmin = it.getBooleanExtra(EXTRA_IS_ADMIN, false);
            isReport = it.getBooleanExtra(EXTRA_IS_REPORT, false);
            fileId = it.getStringExtra(EXTRA_IS_FILE_ID);
            groupId = ChatNotifier.Instance.buildChatId(userId, uid);
        } else if (fromType == 5) {
            chatBean = it.getParcelableExtra(EXTRA_CHAT);
            uid = chatBean.getUid();
            avatar = chatBean.getAvatar();
            nickname = chatBean.getNickname();
            groupId = ChatNotifier.Instance.buildChatId(userId, uid);
        }

        // The adapter holds the same list instances, so every later change to messages or
        // extraItems must be followed by a notify call on it.
        adapter = new MessageAdapter(messages, extraItems, this, nickname);
        adapter.setOnItemClickListener(adapterListener);

        avatarView = (ImageView) findViewById(R.id.user_logo);
        nameView = (TextView) findViewById(R.id.title_text);
        messageList = (CustomRecyclerView) findViewById(R.id.list_messages);
        messageList.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        messageList.setAdapter(adapter);

        findViewById(R.id.back_btn).setOnClickListener(this);
        inputEdit = (EditText) findViewById(R.id.input_field);
        sendButton = (Button) findViewById(R.id.send_btn);
        sendButton.setOnClickListener(this);

        // A draft exists only for types 1 and 4, so send is enabled here without waiting for the
        // text watcher.
        if (!TextUtils.isEmpty(draft)) {
            inputEdit.setText(draft);
            sendButton.setEnabled(true);
        }

        // 重置未读消息数
        RecentChatManager.Instance.resetUnreadCount(groupId);

        ImageOptions options = AppCommonUtils.createImageOptions();
        ImageLoader.getInstance().displayImage(avatar, avatarView, options);
        nameView.setText(nickname);
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the avatar opens the profile only when uid differs from "0", passing
                // base and admin data that may be null for types 1, 4 and 5.
                if (!uid.equals("0")) {
                    // 进入用户profile
                    SdkWrapper.onEvent("msg_account");
                    Intent intent = new Intent(MessageActivity.this, MembersAccountActivity.class);
                    BaseMemberBean bean = new BaseMemberBean();
                    bean.uid = uid;
                    bean.name = nickname;
                    bean.avatar = avatar;
                    intent.putExtra("bean", bean);
                    intent.putExtra("basename", baseName);
                    intent.putExtra("base_id", baseId);
                    intent.putExtra("isadmin", isAdmin);
                    startActivity(intent);
                    SdkWrapper.onEvent("chat_account");
                }
            }
        });

        inputEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimming means input that is only whitespace keeps send disabled; the text
                // actually sent is not trimmed.
                if (!TextUtils.isEmpty(s.toString().trim())) {
                    sendButton.setEnabled(true);
                } else {
                    sendButton.setEnabled(false);
                }
            }
        });

        messageList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
                int firstPosition = llm.findFirstVisibleItemPosition();
                // Older messages are loaded only when scrolling stops with the first row visible,
                // more pages may exist, and Play services is present; the id of messages.get(0),
                // the oldest shown, is the paging cursor.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && firstPosition == 0 && hasMore && playServicesAvailable) {
                    // reached the top of the list, load older messages
                    chatHelper.loadMessagesFrom(messages.get(0).getId(), pageSize, new ChatMessageRepository.MessageListener() {
                        @Override
                        public void onMessage(ChatMessage2 message) {

                        }

                        @Override
                        public void onMessages(List<ChatMessage2> messageList) {
                            // Older messages go to the front, and notifying that exact range keeps
                            // the current rows in place instead of jumping.
                            messages.addAll(0, messageList);
                            adapter.notifyItemRangeInserted(0, messageList.size());
                        }

                        @Override
                        public void onResult(boolean success) {
                            // Any completion, successful or not, stops further paging.
                            hasMore = false;
                        }
                    });
                    SdkWrapper.onEvent("chat_loadmore");
                }
            }
        });
        inputEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without Play services the input is disabled on tap and the update check runs, so
                // nothing can be typed or sent.
                if (!playServicesAvailable) {
                    // 请更新googleplay服务
                    inputEdit.setEnabled(false);
                    AppCommonUtils.checkGooglePlayServices(MessageActivity.this, 1);
                }
            }
        });

        // Created before the Play services check because the scroll listener and the sends use it
        // whatever path is taken.
        chatHelper = new ChatMessageRepository(groupId);
        /**
         * 判断设备是否有googleplay服务
         */
        playServicesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this.getApplicationContext()) == ConnectionResult.SUCCESS;
        if (playServicesAvailable) {
            chatHelper.loadMessages(pageSize, new ChatMessageRepository.MessageListener() {
                @Override
                public void onMessage(ChatMessage2 message) {
                }

                @Override
                public void onMessages(List<ChatMessage2> loaded) {
                    // A null list means no stored history; new messages are still listened for,
                    // with a start time of 0 while the list is empty.
                    if (loaded == null) {
                        // 没有消息处理
                        chatHelper.listenNewMessages(new ChatMessageRepository.MessageListener() {
                            @Override
                            public void onMessage(final ChatMessage2 message) {
                                messages.add(message);
                                adapter.notifyItemInserted(messages.size() - 1);
                                messageList.smoothScrollToPosition(messages.size() - 1);
                            }

                            @Override
                            public void onResult(boolean success) {

                            }

                            @Override
                            public void onMessages(List<ChatMessage2> messageList) {
                            }
                        }, messages.isEmpty() ? 0 : messages.get(messages.size() - 1).getCreateTime());
                        // Report (type 3) and ask-code (type 2) come from different launch types,
                        // so at most one of these fires; each builds its message and sends it at
                        // once through registerListeners without the user typing.
                        if (isReport) {
                            currentMessage = chatHelper.createReportMessage(baseName, baseId, fileId);
                            registerListeners();
                        }
                        if (isAskCode) {// 来自询问的分享
                            currentMessage = chatHelper.createShareMessage(baseId, baseName);
                            registerListeners();
                        }
                    } else {
                        // History is shown and scrolled to the newest row, and then listening
                        // starts from the createTime of the last loaded message.
                        messages.addAll(loaded);
                        adapter.notifyDataSetChanged();
                        messageList.scrollToPosition(messages.size() - 1);
                        chatHelper.listenNewMessages(new ChatMessageRepository.MessageListener() {
                            @Override
                            public void onMessage(ChatMessage2 message2) {
                                messages.add(message2);
                                adapter.notifyItemInserted(messages.size() - 1);
                                messageList.smoothScrollToPosition(messages.size() - 1);
                            }

                            @Override
                            public void onResult(boolean success) {

                            }

                            @Override
                            public void onMessages(List<ChatMessage2> messageList) {
                            }
                        }, messages.isEmpty() ? 0 : messages.get(messages.size() - 1).getCreateTime());
                        if (isReport) {// 直接发送制定消息
                            currentMessage = chatHelper.createReportMessage(baseName, baseId, fileId);
                            registerListeners();
                        }
                        if (isAskCode) {// 来自询问的分享
                            currentMessage = chatHelper.createShareMessage(baseId, baseName);
                            registerListeners();
                        }
                    }
                }

                @Override
                public void onResult(boolean success) {
                    hasMore = false;
                }
            });
        } else {
            // Fallback path: reads the stored recommend messages between userId and uid on a
            // computation thread and delivers the list to the main thread, where the adapter is
            // updated.
            Observable.create(new Observable.OnSubscribe() {
                @Override
                public void call(Object o) {
                    Subscriber subscriber = (Subscriber) o;
                    List<ChatMessageInfo> list = RecommendMessageDao.Instance.queryMessages(userId, uid);
                    subscriber.onNext(list);
                    subscriber.onCompleted();
                }
            }).subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber() {
                        @Override
                        public void onCompleted() {
                            // Unsubscribes once the single list has arrived; errors are ignored
                            // and nothing is shown.
                            this.unsubscribe();
                        }

                        @Override
                        public void onError(Throwable e) {
                        }

                        @Override
                        public void onNext(Object o) {
                            List<ChatMessageInfo> list = (List<ChatMessageInfo>) o;
                            if (list != null) {
                                extraItems.addAll(list);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });

        }

        SdkWrapper.onEvent("chat_show");
    }

    /**
     * Appends one message to the end, notifies only that row and scrolls to it; every send path
     * uses this so the list and adapter stay in step.
     */
    final void addMessage(final ChatMessage2 message) {
        messages.add(message);
        adapter.notifyItemInserted(messages.size() - 1);
        messageList.smoothScrollToPosition(messages.size() - 1);
    }

    /**
     * A row click asks for confirmation, and on OK the row at that position is removed from
     * messages and from the adapter.
     */
    private MessageAdapter.OnItemClickListener adapterListener = new MessageAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(final int position) {
            {// 删除的dialog对话框
                final MessageDialog2 dialog = new MessageDialog2(MessageActivity.this);
                dialog.setTitleText(getString(R.string.message_setting_delete));
                dialog.setPrimaryRes(R.string.sdk_ok);
                dialog.setSecondaryRes(R.string.cancel);
                dialog.setPrimaryListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The removed message becomes currentMessage and goes through
                        // registerListeners like a new send.
                        currentMessage = messages.remove(position);
                        adapter.notifyItemRemoved(position);
                        registerListeners();
                        dialog.dismiss();
                    }
                });
                dialog.setSecondaryListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        }
    };

    @Override
    public void onClick(View v) {
        // Only the back and send buttons are handled; send first updates the local statistics,
        // then clears the input and sends.
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.send_btn:
                {// 新增统计数量
                    // Sent-message counter per account, for example a stored 4 becomes 5 after
                    // this tap.
                    String key = "send.message.count" + userId;
                    int count = PrefsUtils.getInt(key);
                    count++;
                    PrefsUtils.putInt(key, count);
                }
                if (!hasRecordedSender) {
                    String key = "send.message.people" + userId;
                    Set<String> set = PrefsUtils.getStringSet(key);
                    // A null set is replaced by a new HashSet; uid is added and written back only
                    // when it is not already present.
                    if (set == null || !set.contains(uid)) {
                        if (set == null) {
                            set = new HashSet<>();
                        }
                        set.add(uid);
                        PrefsUtils.putStringSet(key, set);
                        hasRecordedSender = true;
                    }
                }
                // Sending to someone removes them from the local block list before the block check
                // in checkBlockAndSend runs.
                ChatBlockManager.Instance.unblockUser(uid);
                SdkWrapper.onEvent("chat_send");
                String text = inputEdit.getText().toString();
                inputEdit.setText("");
                // The untrimmed text is read before the field is cleared and is wrapped as a
                // message of type 1.
                currentMessage = chatHelper.createMessage(text, 1);
                registerListeners();
                break;
        }
    }

    /**
     * Two async lookups: the first creates the current user's recent-chat entry, showing the
     * peer's avatar and nickname, if it is missing; the second checks the peer's entry and then
     * sends, with isNewChat true when the peer has none.
     */
    final void registerListeners() {
        // 本地创建自己及对方的会话数据
        // 检查自己的接口数据，如果自己接口数据没有则创建，如果对方接口数据没有则创建
        RecentChatManager.Instance.findRecentChatByUser(userId, groupId,
                new RecentChatManager.RecentChatCallback() {
                    @Override
                    public void onEmpty() {
                        RecentChatManager.Instance.createRecentChat(groupId, userId, avatar, nickname, uid);
                    }
                });
        // 创建对方的接口数据
        RecentChatManager.Instance.findRecentChatByUser(uid, groupId,
                new RecentChatManager.RecentChatCallback() {
                    // The peer already has this chat, so the message is sent with no extra setup.
                    @Override
                    public void onChatAdded(RecentChatModel model) {
                        checkBlockAndSend(false);
                    }

                    @Override
                    public void onEmpty() {
                        checkBlockAndSend(true);
                    }
                });
    }

    /**
     * Entry point for every send. A blocked peer gets a greeting from sendGreeting instead of
     * currentMessage. Otherwise a new chat first creates the peer's recent entry, showing the
     * current user's avatar and nickname.
     */
    private void checkBlockAndSend(final boolean isNewChat) {
        // 检测对方是否已经存在屏蔽列表
        ChatBlockManager.Instance.isBlocked(uid, new ChatBlockManager.BlockCallback() {
            @Override
            public void onResult(boolean isBlock) {
                if (isBlock) {
                    addMessage(chatHelper.sendGreeting());
                    return;
                }
                if (isNewChat) {
                    // 对方没有被屏蔽则正常发送消息
                    RecentChatManager.Instance.createRecentChat(groupId, uid,
                            AccountClient.getInstance().getAvatar2(),
                            AccountClient.getInstance().getNickName2(),
                            userId);
                    // Type 3 messages skip the notice and file marks and the first-chat event.
                    if (currentMessage.getType() == 3) {
                        final ChatMessage2 message = currentMessage;
                        addMessage(message);
                        chatHelper.sendMessage(message, new ChatMessageRepository.MessageListener() {
                            @Override
                            public void onMessage(ChatMessage2 message2) {
                                // Status 1 is set on the returned message, and the row is found by
                                // the original object so the adapter redraws that row.
                                message2.setSendStatus(1);
                                adapter.notifyItemChanged(messages.indexOf(message));
                                chatHelper.markSending(message.getId());
                                // 更新最近消息
                                RecentChatManager.Instance.updateLastMessage(message2, groupId, true);
                            }
                        });
                    } else {
                        // For launches from a base (2) or a file (3), a mark JSON goes out before
                        // the first message of a new chat.
                        if (fromType == 2) {
                            String json = ChatMessageRepository.buildNoticeJson(baseName, baseId, isAdmin);
                            chatHelper.sendMark(json);
                        }
                        if (fromType == 3) {
                            String json = ChatMessageRepository.buildFileJson(baseName, baseId, fileId);
                            chatHelper.sendMark(json);
                        }
                        final ChatMessage2 message = currentMessage;
                        addMessage(message);
                        chatHelper.sendMessage(message, new ChatMessageRepository.MessageListener() {
                            @Override
                            public void onMessage(ChatMessage2 message2) {
                                message2.setSendStatus(1);
                                adapter.notifyItemChanged(messages.indexOf(message));
                                chatHelper.markSending(message.getId());
                                // 更新最近消息
                                RecentChatManager.Instance.updateLastMessage(message2, groupId, true);
                            }
                        });
                        // Counts the first chat only when this new message is the only one in the
                        // list, for example an empty history plus this send gives size 1.
                        if (messages.size() == 1) SdkWrapper.onEvent("chat_first");
                    }
                } else {
                    // Existing chat: the message is appended and sent without creating an entry or
                    // sending marks.
                    final ChatMessage2 message = currentMessage;
                    addMessage(message);
                    chatHelper.sendMessage(message, new ChatMessageRepository.MessageListener() {
                        @Override
                        public void onMessage(ChatMessage2 message2) {
                            message2.setSendStatus(1);
                            adapter.notifyItemChanged(messages.indexOf(message));
                            chatHelper.markSending(message.getId());
                            // 更新最近消息
                            RecentChatManager.Instance.updateLastMessage(message2, groupId, true);
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Stops the listener started by listenNewMessages so it does not keep adding to this
        // activity's list after destroy.
        super.onDestroy();
        // 停止联系人的监听
        chatHelper.stopListening();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves whatever is in the input box, even empty text, as the chat draft on every stop;
        // types 1 and 4 read it back when the chat is reopened.
        String text = inputEdit.getText().toString();
        RecentChatManager.Instance.updateDraft(groupId, text);
    }
}
