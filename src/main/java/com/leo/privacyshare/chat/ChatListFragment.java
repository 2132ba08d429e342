package com.leo.privacyshare.chat;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import com.leo.privacyshare.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.leo.network.OkJson;
import com.leo.network.XBaseHeader;
import com.leo.network.XbaseRequestClient;
import com.leo.network.XbaseSubscriber;
import com.leo.network.model.RecommendBean;
import com.leo.network.response.BasesRecommendResponse;
import com.leo.network.response.MessageIndexResponse;
import com.leo.privacyshare.App;
import com.leo.privacyshare.SettingsStore;
import com.leo.privacyshare.session.ChatNotifier;
import com.leo.privacyshare.account.LoginSignupGuidActivity;
import com.leo.privacyshare.account.protocol.AccountClient;
import com.leo.privacyshare.chat.message.MessageApi;
import com.leo.privacyshare.chat.message.MessageListActivity;
import com.leo.privacyshare.chat.model.ChatMessage;
import com.leo.privacyshare.chat.model.ChatMessage2;
import com.leo.privacyshare.chat.model.RecentChatModel;
import com.leo.privacyshare.database.ChatMessageDao;
import com.leo.privacyshare.database.RecommendChatDao;
import com.leo.privacyshare.database.RecommendMessageDao;
import com.leo.privacyshare.sdk.SdkWrapper;
import com.leo.privacyshare.utils.AppCommonUtils;
import com.leo.privacyshare.utils.ChatHashUtils;
import com.leo.privacyshare.utils.AppLog;
import com.leo.privacyshare.utils.NetworkUtil;
import com.leo.privacyshare.utils.PrefsUtils;
import com.leo.privacyshare.utils.ToastUtils;
import com.leo.privacyshare.widget.CustomRecyclerView;
import com.leo.privacyshare.widget.dialog.ArrayDialog;
import com.leo.privacyshare.widget.dialog.MessageDialog2;
import com.leo.rx.RxBus;
import com.leo.rx.model.AdConfig;
import com.leo.rx.model.Callback;
import com.leo.rx.model.ThreeFieldBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class ChatListFragment extends Fragment {
    public static final int SET_UNREAD_COUNT
            = 1;
    public static final int READ_MESSAGE_CODE = 2;
    static final String TAG = ChatListFragment.class.getSimpleName();
    OnFragmentInteractionListener listener;
    CustomRecyclerView recyclerView;
    View loginView;
    private ImageView icon;
    private TextView titleView;
    private TextView loginButton;
    private TextView hintView;
    private Subscription syncSubscription;
    Subscription chatSubscription;
    ChatListAdapter adapter;
    ChatMessageInfo recommendRequest;
    private Subscription userSubscription;
    private Subscription messageSubscription;
    private Subscription loginSubscription;
    ThreeFieldBean userInfo;
    ChatMessageRepository sender;
    List<RecentChatModel> recentChats = new ArrayList<>();
    List<ChatMessage> serverChats = new ArrayList<>();
    boolean googleServiceAvailable = false;
    int unreadCount = 0;
    List<RecommendChatBean> recommendChats = new ArrayList<>();
    String chatKey = "";
    String userId = "";
    int versionCode = 0;
    private ChatListAdapter.OnItemActionListener itemListener
            = new ChatListAdapter.OnItemActionListener() {

        @Override
        public void onHeaderClick() {
            startActivity(new Intent(getActivity(), MessageListActivity.class));
            adapter.hideBadge(false);
            listener.onUnreadCountChanged(READ_MESSAGE_CODE);
        }

        @Override
        public void onRecentClick(final RecentChatModel model) {
            if (model.getLastMessageType() == 8 && model.getCounter() > 0) {
                SdkWrapper.onEventWithLabel("msg_promt_cli", "1");
                SdkWrapper.onEventWithLabel("msg_promt_cli", "1");
            }
            if (model.getSenderId().equals("0")) {
                SdkWrapper.onEvent("msg_offichat_cli");
            } else {
                SdkWrapper.onEvent("msg_chat_cli");
            }
            Intent intent = new Intent(getActivity(), MessageActivity.class);
            intent.putExtra("extra_chat", model);
            startActivity(intent);
        }

        @Override
        public void onRecentLongClick(final RecentChatModel model, final int position) {
            SdkWrapper.onEvent("msg_chat_tap");
            String[] strings = model.getSenderId().equals("0") ? new String[]{getString(2131099823)} :
                    new String[]{getString(2131099823), getString(2131099820)};
            final ArrayDialog dialog = new ArrayDialog(getActivity(), strings);
            dialog.setOnItemListener(new ArrayDialog.OnItemSelectedListener() {
                @Override
                public void onItemSelected(int index) {
                    switch (index) {
                        case 0:
                            SdkWrapper.onEvent("msg_chat_tap_dele");
                            recentChats.remove(model);
                            adapter.notifyItemRemoved(position);
                            listener.onUnreadCountChanged(SET_UNREAD_COUNT);
                            dialog.dismiss();
                            RecentChatManager.Instance.deleteRecentChat(model.getId());
                            break;
                        case 1:
                            SdkWrapper.onEvent("msg_chat_tap_block");
                            recentChats.remove(model);
                            adapter.notifyItemRemoved(position);
                            listener.onUnreadCountChanged(SET_UNREAD_COUNT);
                            dialog.dismiss();
                            RecentChatManager.Instance.deleteRecentChat(model.getId());
                            ChatBlockManager.Instance.blockUser(model.getSenderId());
                            break;
                        default:
                            break;
                    }
                }
            });
            dialog.show();
        }

        @Override
        public void onRecommendClick(RecommendChatBean bean) {
            SdkWrapper.onEventWithLabel("msg_promt_cli", "0");
            if (bean.getUid().equals("0")) {
                SdkWrapper.onEvent("msg_offichat_cli");
            } else {
                SdkWrapper.onEvent("msg_chat_cli");
            }
            unreadCount -= bean.getStatus();
            listener.onUnreadCountChanged(SET_UNREAD_COUNT);
            bean.setStatus(0);
            RecommendChatDao.Instance.updateBean(bean);
            Intent intent = new Intent(getActivity(), MessageActivity.class);
            intent.putExtra("extra_from", 5);
            intent.putExtra("extra_chat", bean);
            startActivity(intent);
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onRecommendLongClick(final RecommendChatBean bean, final int position) {
            final MessageDialog2 dialog = new MessageDialog2(getActivity());
            dialog.setTitleRes(2131099819);
            dialog.setPrimaryRes(2131099784);
            dialog.setSecondaryRes(2131099805);
            dialog.show();
            dialog.setOnButtonListener(new MessageDialog2.OnButtonListener() {
                @Override
                public void onButtonClick(int type) {
                    switch (type) {
                        case 0:
                            dialog.dismiss();
                            break;
                        case 1:
                            RecommendChatDao.Instance.deleteChat(bean.getBaseId(), bean.getUid());
                            recommendChats.remove(bean);
                            adapter.notifyItemRemoved(position);
                            unreadCount = unreadCount - bean.getStatus();
                            listener.onUnreadCountChanged(SET_UNREAD_COUNT);
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userSubscription = RxBus.getInstance().observe(AdConfig.class)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<AdConfig>() {
                    @Override
                    public void call(AdConfig event) {
                        if (AccountClient.getInstance().isLoggedIn()) {
                            userId = AccountClient.getInstance().getUserId();
                            loginView.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                            fetchMessageList();
                            RecentChatManager.Instance.refreshUserId();
                            if (googleServiceAvailable) {
                                loadRecentChats();
                            } else {
                                loadRecommendChats();
                            }
                        } else {
                            recentChats.clear();
                            recommendChats.clear();
                            sender = null;
                            adapter.notifyDataSetChanged();
                            unreadCount = 0;
                            listener.onUnreadCountChanged(SET_UNREAD_COUNT);
                            refreshView();
                        }
                    }
                });

        messageSubscription = RxBus.getInstance().observe(Callback.class)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Callback>() {
                    @Override
                    public void call(Callback o) {
                        adapter.hideBadge(false);
                        listener.onUnreadCountChanged(READ_MESSAGE_CODE);
                    }
                });

        loginSubscription = RxBus.getInstance().observe(ThreeFieldBean.class)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ThreeFieldBean>() {
                    @Override
                    public void call(final ThreeFieldBean bean) {
                        userInfo = bean;
                        SdkWrapper.onEvent("msg_promt_request");
                        if (!NetworkUtil.isNetworkConnected()) {
                            ToastUtils.showToast(2131099938);
                            SdkWrapper.onEventWithLabel("msg_promt_pull_fail", "network");
                            return;
                        }
                        int type = PrefsUtils.getInt("recommend.message.init" + userId);
                        long lastTime = PrefsUtils.getLong("recommend.chat.last.time" + userId);
                        XbaseRequestClient.Instance.getXBaseApiService()
                                .getRecommend(XBaseHeader.Instance.getHeadersMap(),
                                        bean.getLabel(),
                                        type,
                                        lastTime)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new XbaseSubscriber<OkJson<BasesRecommendResponse>>() {
                                    @Override
                                    public void onNext(OkJson<BasesRecommendResponse> o) {
                                        super.onNext(o);
                                        if (o.ok) {
                                            if (o.data.mRecommends == null ||
                                                    o.data.mRecommends.size() == 0) {
                                                SdkWrapper.onEventWithLabel("msg_promt_pull_fail", "nobase");
                                                return;
                                            }
                                            SdkWrapper.onEvent("msg_promt_pull_suc");
                                            PrefsUtils.putInt("recommend.message.init" + userId, 1);
                                            PrefsUtils.putLong("recommend.chat.last.time" + userId, o.data.mLastTime);
                                            userId = AccountClient.getInstance().getUserId();
                                            String uid = "",
                                                    avatar = "";
                                            for (RecommendBean rec : o.data.mRecommends) {
                                                uid = TextUtils.isEmpty(uid) ? rec.mBaseName :
                                                        String.format("%s,%s", uid, rec.mBaseName);
                                                avatar = TextUtils.isEmpty(avatar) ? rec.mBaseCode :
                                                        String.format("%s,%s", avatar, rec.mBaseCode);
                                            }
                                            long createTime = new Date().getTime();
                                            recommendRequest = new ChatMessageInfo();
                                            recommendRequest.setContent(userId);
                                            recommendRequest.setFileId(userInfo.getLabel());
                                            recommendRequest.setName(userInfo.getPath());
                                            recommendRequest.setThumb(userInfo.getContent());
                                            recommendRequest.setTime(createTime);
                                            recommendRequest.setUserId(uid);
                                            recommendRequest.setAvatar(avatar);
                                            recommendRequest.setNickName(o.data.mText);
                                            final RecommendChatBean recommendChatBean = new RecommendChatBean();
                                            recommendChatBean.setBaseId(userId);
                                            recommendChatBean.setNickname(userInfo.getPath());
                                            recommendChatBean.setAvatar(userInfo.getContent());
                                            recommendChatBean.setUid(userInfo.getLabel());
                                            recommendChatBean.setCreateTime(createTime);
                                            recommendChatBean.setDraft(ChatHashUtils.buildHash
                                                    (recommendRequest.getNickName(),
                                                            recommendRequest.getAvatar(),
                                                            recommendRequest.getUserId()));
                                            int position = findChatIndex(recommendChatBean);
                                            if (position != -1) {
                                                recommendChatBean.setType(recommendChats.get(position).getType());
                                                recommendChatBean.setStatus(recommendChats.get(position).getStatus() + 1);
                                                recommendChats.remove(position);
                                                recommendChats.add(0, recommendChatBean);
                                                adapter.notifyItemRemoved(position + 1);
                                            } else {
                                                recommendChatBean.setStatus(1);
                                                recommendChats.add(0, recommendChatBean);
                                            }
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    RecommendMessageDao.Instance.insertMessage(recommendRequest);
                                                    int type = RecommendChatDao.Instance.save(recommendChatBean);
                                                    if (type > 0) {
                                                        recommendChatBean.setType(type);
                                                    }
                                                }
                                            }).start();
                                            if (googleServiceAvailable) {
                                                loadRecentChatsFromServer();
                                            } else {
                                                adapter.notifyItemInserted(1);
                                                unreadCount++;
                                                listener.onUnreadCountChanged(SET_UNREAD_COUNT);
                                                SdkWrapper.onEventWithLabel("msg_promt_send", "0");
                                            }
                                        } else {
                                            SdkWrapper.onEventWithLabel("msg_promt_pull_fail", "others");
                                        }
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        super.onError(e);
                                        SdkWrapper.onEventWithLabel("msg_promt_pull_fail", "others");
                                    }
                                });
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(2130903151, container, false);
    }

    public int getUnreadChatMessageCount() {
        return unreadCount;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (CustomRecyclerView) view.findViewById(R.id.recycler_chat_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        loginView = view.findViewById(R.id.layout_login);
        icon = (ImageView) view.findViewById(R.id.icon);
        titleView = (TextView) view.findViewById(R.id.title);
        loginButton = (TextView) view.findViewById(R.id.login);
        hintView = (TextView) view.findViewById(R.id.title_hint_view);
        listener.onUnreadCountChanged(SET_UNREAD_COUNT);

        googleServiceAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity().getApplicationContext()) == ConnectionResult.SUCCESS;

        if (googleServiceAvailable) {
            adapter = new ChatListAdapter(recentChats, null, itemListener, getActivity().getApplicationContext());
            recyclerView.setAdapter(adapter);
            recyclerView.setHasFixedSize(true);
        } else {
            adapter = new ChatListAdapter(null, recommendChats, itemListener, getActivity().getApplicationContext());
            recyclerView.setAdapter(adapter);
            recyclerView.setHasFixedSize(true);
        }
        if (AccountClient.getInstance().isLoggedIn()) {
            userId = AccountClient.getInstance().getUserId();
            if (googleServiceAvailable) {
                PackageManager manager = App.getInstance().getPackageManager();
                try {
                    PackageInfo info = manager.getPackageInfo(App.getInstance().getPackageName(), 0);
                    versionCode = info.versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                if (versionCode != SettingsStore.getInstance(App.getInstance().
                        getApplicationContext()).getVersionCode()) {
                    syncSubscription = MessageApi.registerToken2(FirebaseInstanceId.getInstance().getToken(),
                            new XbaseSubscriber<OkJson<String>>() {
                                @Override
                                public void onNext(OkJson<String> o) {
                                    super.onNext(o);
                                    SettingsStore.getInstance(App.getInstance()).setVersionCode(versionCode);
                                }
                            });
                }
            }
            fetchMessageList();
        }
        refreshView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    public void setUnReadMessageCount(int count) {
        adapter.setUnreadCount(count);
    }

    final void fetchMessageList() {
        XbaseRequestClient.Instance.getXBaseApiService().
                getMessageList(XBaseHeader.Instance.getHeadersMap())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new XbaseSubscriber<OkJson<MessageIndexResponse>>() {
                    @Override
                    public void onNext(OkJson<MessageIndexResponse> o) {
                        super.onNext(o);
                        if (o.ok) {
                            List<ChatMessage> chatMessages = o.data.list;
                            if (chatMessages != null && chatMessages.size() > 0) {
                                serverChats.clear();
                                serverChats.addAll(chatMessages);
                                new AsyncTask() {
                                    @Override
                                    protected Object doInBackground(Object[] params) {
                                        if (serverChats != null && serverChats.size() > 0) {
                                            chatSubscription = MessageApi.deleteMessage2(serverChats.get(0).
                                                            getServerId(),
                                                    new XbaseSubscriber<OkJson<String>>() {

                                                        @Override
                                                        public void onCompleted() {
                                                            super.onCompleted();
                                                        }

                                                        @Override
                                                        public void onError(Throwable e) {
                                                            super.onError(e);
                                                            AppLog.debug(TAG, "message:", e.getMessage());
                                                        }
                                                    });
                                        }
                                        ChatMessageDao.INSTANCE.insertAll(serverChats);
                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Object o) {
                                        super.onPostExecute(o);
                                        listener.onUnreadCountChanged(SET_UNREAD_COUNT);
                                    }
                                }.execute();
                            } else {
                                listener.onUnreadCountChanged(SET_UNREAD_COUNT);
                            }
                        } else {
                            SdkWrapper.onEvent("msg_fail");
                        }
                    }

                    @Override
                    public void onCompleted() {
                        super.onCompleted();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        SdkWrapper.onEvent("msg_fail");
                    }
                });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        RxBus.getInstance().unsubscribeAll(chatSubscription, syncSubscription,
                messageSubscription, userSubscription, loginSubscription);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    final void refreshView() {
        if (!AccountClient.getInstance().isLoggedIn()) {
            loginView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            hintView.setVisibility(View.GONE);
            icon.setImageResource(2130837802);
            titleView.setText(2131099909);
            loginButton.setVisibility(View.VISIBLE);
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SdkWrapper.onEvent("msg_login_cli");
                    startActivity(new Intent(getActivity(), LoginSignupGuidActivity.class));
                    getActivity().overridePendingTransition(2130968606, 2130968607);
                }
            });
        } else {
            hintView.setVisibility(View.GONE);
            if (googleServiceAvailable) {
                loadRecentChats();
            } else {
                loadRecommendChats();
            }
        }
    }

    final void loadRecommendChats() {
        Observable.create(new Observable.OnSubscribe<List<RecommendChatBean>>() {
            @Override
            public void call(Subscriber<? super List<RecommendChatBean>> subscriber) {
                List<RecommendChatBean> beans = RecommendChatDao.Instance.queryChats(userId);
                for (RecommendChatBean b : beans) {
                    unreadCount = unreadCount + b.getStatus();
                }
                subscriber.onNext(beans);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<RecommendChatBean>>() {
                    @Override
                    public void onCompleted() {
                        unsubscribe();
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(List<RecommendChatBean> recommendChatBeans) {
                        if (recommendChatBeans != null) {
                            recommendChats.addAll(recommendChatBeans);
                            adapter.notifyDataSetChanged();
                            listener.onUnreadCountChanged(SET_UNREAD_COUNT);
                        }
                    }
                });
    }

    final void loadRecentChats() {
        recentChats.clear();
        RecentChatManager.Instance.loadRecentChats(new RecentChatManager.RecentChatCallback() {

            @Override
            public void onChatsLoaded(List<RecentChatModel> chats) {
                super.onChatsLoaded(chats);
                Collections.reverse(chats);
                recentChats.addAll(chats);
                adapter.notifyDataSetChanged();
                for (RecentChatModel chat : chats) {
                    unreadCount = unreadCount + chat.getCounter();
                }
                listener.onUnreadCountChanged(SET_UNREAD_COUNT);
                RecentChatManager.Instance.listenRecentChats(new RecentChatManager.RecentChatCallback() {
                    @Override
                    public void onChatChanged(RecentChatModel chat) {
                        listenerChangedHelper(chat);
                        listener.onUnreadCountChanged(SET_UNREAD_COUNT);
                    }

                    @Override
                    public void onChatAdded(RecentChatModel chat) {
                        unreadCount = unreadCount + chat.getCounter();
                        recentChats.add(0, chat);
                        adapter.notifyItemInserted(1);
                        listener.onUnreadCountChanged(SET_UNREAD_COUNT);
                    }
                });
            }

            @Override
            public void onEmpty() {
                RecentChatManager.Instance.listenRecentChats(new RecentChatManager.RecentChatCallback() {
                    @Override
                    public void onChatAdded(RecentChatModel chat) {
                        unreadCount = unreadCount + chat.getCounter();
                        recentChats.add(0, chat);
                        adapter.notifyItemInserted(1);
                        listener.onUnreadCountChanged(SET_UNREAD_COUNT);
                    }

                    @Override
                    public void onChatChanged(RecentChatModel chat) {
                        listenerChangedHelper(chat);
                        listener.onUnreadCountChanged(SET_UNREAD_COUNT);
                    }
                });
            }
        });
    }

    // Merges a changed chat into the list, moving it to the top when it got newer.
    private void listenerChangedHelper(RecentChatModel chat) {
        String groupId = chat.getGroupId();
        Iterator<RecentChatModel> iterator = recentChats.iterator();
        RecentChatModel existing = null;
        while (iterator.hasNext()) {
            RecentChatModel candidate = iterator.next();
            if (candidate.getGroupId().equals(groupId)) {
                existing = candidate;
                break;
            }
        }
        if (existing == null) {
            recentChats.add(0, chat);
            adapter.notifyItemInserted(1);
        } else {
            unreadCount -= existing.getCounter();
            unreadCount += chat.getCounter();
            existing.setCounter(chat.getCounter());
            existing.setDraft(chat.getDraft());
            existing.setLastMessage(chat.getLastMessage());
            existing.setLastMessageType(chat.getLastMessageType());
            int index = recentChats.indexOf(existing);
            if (chat.getUpdateTime() > existing.getUpdateTime() && index != 0) {
                existing.setUpdateTime(chat.getUpdateTime());
                recentChats.remove(index);
                adapter.notifyItemRemoved(index + 1);
                recentChats.add(0, existing);
                adapter.notifyItemInserted(1);
            } else {
                adapter.notifyItemChanged(index + 1);
            }
        }
    }

    private void loadRecentChatsFromServer() {
        chatKey = ChatNotifier.Instance.buildChatId(AccountClient.getInstance().getUserId(), userInfo.getLabel());
        RecentChatManager.Instance.findRecentChatByUser(AccountClient.getInstance().getUserId(), chatKey,
                new RecentChatManager.RecentChatCallback() {
                    @Override
                    public void onEmpty() {
                        RecentChatManager.Instance.createRecentChat(chatKey, userId, userInfo.getContent(),
                                userInfo.getPath(), userInfo.getLabel());
                    }
                });
        RecentChatManager.Instance.findRecentChatByUser(userInfo.getLabel(), chatKey,
                new RecentChatManager.RecentChatCallback() {
                    @Override
                    public void onChatAdded(RecentChatModel chat) {
                        sendRecommendMessage();
                    }

                    @Override
                    public void onEmpty() {
                        RecentChatManager.Instance.createRecentChat(chatKey, userInfo.getLabel(),
                                AccountClient.getInstance().getAvatar2(),
                                AccountClient.getInstance().getNickName2(), userId);
                        sendRecommendMessage();
                    }
                });
    }

    private void sendRecommendMessage() {
        if (sender == null) {
            sender = new ChatMessageRepository(chatKey);
        }
        ChatMessage2 message = sender.createRecommendMessage(ChatHashUtils.buildHash(recommendRequest.getNickName(),
                recommendRequest.getAvatar(), recommendRequest.getUserId()),
                userInfo.getPath(), userInfo.getContent(), userInfo.getLabel(), 8);
        sender.sendMessage(message, new ChatMessageRepository.MessageListener() {
            @Override
            public void onMessage(ChatMessage2 sent) {
                sender.removeMessage(sent.getId());
                RecentChatManager.Instance.updateLastMessage(sent, chatKey, false);
                sender = null;
                SdkWrapper.onEventWithLabel("msg_promt_send", "1");
            }
        });
    }

    final int findChatIndex(RecommendChatBean chatBean) {
        int index = -1;
        for (RecommendChatBean bean : recommendChats) {
            if (bean.getUid().equals(chatBean.getUid())) {
                index = recommendChats.indexOf(bean);
                break;
            }
        }
        return index;
    }

    public void adapterGoogleService() {
        long showTime = PrefsUtils.getLong("show.update.google.time");
        int showCount = PrefsUtils.getInt("show.google.count");
        long currentTime = new Date().getTime();
        long days = showCount * 24L * 60 * 60 * 1000;
        if (unreadCount == 0 && currentTime - showTime >= days) {
            AppCommonUtils.checkGooglePlayServices(getActivity(), 1);
        }
    }

    public interface OnFragmentInteractionListener {
        void onUnreadCountChanged(int count);
    }
}
