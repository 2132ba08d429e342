/*
 * Shows the current user's stored ChatMessage records in a paged list, filled first with unread
 * messages and then recent ones on a background task, with more appended when the user scrolls to
 * the end. Messages pushed through MessageNotifier are put at the top and collected in
 * unreadMessages, which readMessage marks as read when the fragment is destroyed. Deleting goes
 * through a one-entry dialog, removes the row from the database and the list, and pulls in one
 * more message to keep the page filled. hasMore and loadingMore gate further loading, and the
 * empty view replaces the list whenever it holds no messages.
 */
package com.leo.privacyshare.chat.message;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.leo.privacyshare.R;
import com.leo.rx.RxBus;
import com.leo.rx.model.Callback;
import com.leo.privacyshare.account.protocol.AccountClient;
import com.leo.privacyshare.chat.model.ChatMessage;
import com.leo.privacyshare.database.ChatMessageDao;
import com.leo.privacyshare.sdk.SdkWrapper;
import com.leo.privacyshare.ui.PositionCallback;
import com.leo.privacyshare.utils.AppLog;
import com.leo.privacyshare.utils.DensityUtils;
import com.leo.privacyshare.widget.CommonTitleBar;
import com.leo.privacyshare.widget.CustomRecyclerView;
import com.leo.privacyshare.widget.dialog.ArrayDialog;

import java.util.ArrayList;
import java.util.List;

public class MessageFragment extends Fragment implements MessageNotifier.MessageListener {
    private static final String TAG = MessageFragment.class.getSimpleName();
    private OnFragmentInteractionListener listener;
    private CommonTitleBar titleBar;
    CustomRecyclerView recyclerView;
    MessageAdapter2 listAdapter;
    ImageView emptyIcon;
    TextView emptyText;
    View emptyView;
    /**
     * The same list is handed to MessageAdapter2, so every add or remove here must be followed by
     * the matching adapter notification.
     */
    List<ChatMessage> messages = new ArrayList();
    /**
     * Only messages received live through getMessage; those loaded at start are marked read inside
     * the load task.
     */
    List<ChatMessage> unreadMessages = new ArrayList();
    /**
     * Cleared once a page returns fewer than pageSize items or a back-fill finds nothing; while
     * false, scrolling and deleting stop querying for more.
     */
    boolean hasMore = true;
    /**
     * Blocks a second page load from the same scroll; it is set and cleared within one synchronous
     * onScrolled call.
     */
    private boolean loadingMore = false;
    /**
     * Caps the first load and is the threshold that decides whether more pages exist; the later
     * page query takes no count from here.
     */
    int pageSize = 20;
    private ArrayDialog deleteDialog;
    String userId = "";
    public static final int CODE_GET_MESSAGE = 0x01;
    /**
     * Any message posted here scrolls the list up by 50 dp, nudging it away from the last item
     * once scrolling settles at the end.
     */
    Handler scrollHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            recyclerView.smoothScrollBy(0, -DensityUtils.dpToPx(getActivity(), 50.0F));
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userId = AccountClient.getInstance().getAccount().getUserId();
        // Paired with removeListener in onDestroy.
        MessageNotifier.Instance.addListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(2130903161, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleBar = (CommonTitleBar) view.findViewById(2131493012);
        titleBar.setTitle(2131099955);

        recyclerView = (CustomRecyclerView) view.findViewById(2131493415);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter receives the messages list itself and deleteListener, which it calls with a
        // row position.
        listAdapter = new MessageAdapter2(messages,getActivity(),deleteListener);
        recyclerView.setAdapter(listAdapter);
        recyclerView.setHasFixedSize(true);

        emptyView = view.findViewById(2131493516);
        emptyIcon = (ImageView) view.findViewById(R.id.icon);
        emptyText = (TextView) view.findViewById(2131493042);

        AsyncTask<Void, Void, Object> task = new AsyncTask<Void, Void, Object>() {
            // Example with pageSize 20: five unread messages give lastId from the last of them and
            // a request for 15 recent ones with that id; if only 8 come back, the 13 items set
            // hasMore false. With no unread messages lastId stays 0 and all 20 are requested.
            @Override
            protected Object doInBackground(Void... params) {
                // Kept local, so readMessage later marks only the messages that arrive live.
                List<ChatMessage> unread = ChatMessageDao.INSTANCE.getUnreadMessages(userId);
                List<ChatMessage> unreadAndRecent = new ArrayList<>();
                long lastId = 0;
                if (unread.size() > 0) {
                    lastId = unread.get(unread.size() - 1).getId();
                    unreadAndRecent.addAll(unread);

                    // mark all as read
                    ChatMessageDao.INSTANCE.markAllAsRead(unread);
                }

                if (unreadAndRecent.size() < pageSize) {
                    List<ChatMessage> recent = ChatMessageDao.INSTANCE.getRecentMessages(userId, lastId, pageSize - unread.size());
                    if (recent != null)
                        unreadAndRecent.addAll(recent);
                }

                if (unreadAndRecent.size() < pageSize) {
                    // Written on the background thread and read later by the scroll listener and
                    // the delete handler.
                    hasMore = false;
                }
                return unreadAndRecent;
            }

            @Override
            protected void onPostExecute(Object o) {
                List<ChatMessage> messages = (List<ChatMessage>) o;
                super.onPostExecute(messages);
                // A null or empty result shows the empty view with its text and icon instead of
                // the list.
                if (messages != null && messages.size() > 0) {
                    emptyView.setVisibility(View.GONE);
                    MessageFragment.this.messages.addAll(messages);
                    recyclerView.setVisibility(View.VISIBLE);
                    listAdapter.notifyDataSetChanged();
                } else {
                    recyclerView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                    emptyText.setText(2131099952);
                    emptyIcon.setImageResource(2130837837);
                }
            }
        };
        task.execute();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (hasMore) {
                    // Loads only when the last row is visible, the user is scrolling down and no
                    // load is running; the id of the last loaded message anchors the query.
                    if (((LinearLayoutManager) MessageFragment.this.recyclerView.getLayoutManager()).findLastVisibleItemPosition() >= MessageFragment.this.recyclerView.getLayoutManager().getItemCount() - 1 && dy > 0 && !loadingMore) {
                        SdkWrapper.onEvent("msg_more");
                        loadingMore = true;
                        long lastId = messages.get(messages.size() - 1).getId();
                        // Uses the account's user id read at this moment, not the userId field
                        // cached in onCreate.
                        List<ChatMessage> msgs = ChatMessageDao.INSTANCE.getMessagesBefore(lastId, AccountClient.getInstance().getAccount().getUserId());
                        if (msgs != null) {
                            AppLog.verbose(TAG, "msgssize = " + msgs.size());
                            // A short page means nothing older remains, so no further loads are
                            // tried.
                            if (msgs.size() < pageSize) {
                                SdkWrapper.onEvent("msg_finish");
                                hasMore = false;
                            }
                            // The old size is recorded first so the range notification covers only
                            // the appended rows.
                            int addPostion = messages.size();
                            messages.addAll(msgs);
                            listAdapter.notifyItemRangeInserted(addPostion, msgs.size());
                        }
                        loadingMore = false;
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                int lastVisiblePosition = ((LinearLayoutManager) MessageFragment.this.recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                int totalItemCount = layoutManager.getItemCount();
                // Lists shorter than 20 items are never nudged.
                if (totalItemCount >= 20) {
                    // Only when scrolling comes to rest with the last row visible is the 50 dp
                    // scroll-back sent.
                    if (lastVisiblePosition >= totalItemCount - 1 && newState == RecyclerView.SCROLL_STATE_IDLE) {
                        scrollHandler.sendEmptyMessage(0);
                        return;
                    }
                }
            }
        });
    }

    //点击删除
    private PositionCallback deleteListener = new PositionCallback() {
        // On confirm the row is found again with indexOf(target), so a row inserted at the top by
        // getMessage while the dialog is open does not change which row is removed.
        @Override
        public void onItemSelected(final int position) {
            SdkWrapper.onEvent("msg_delete");
            final ChatMessage target = messages.get(position);
            // The dialog is built once and reused; each call replaces its item listener so
            // confirmation acts on the newest target.
            if (deleteDialog == null) {
                String[] items = new String[1];
                items[0] = "Delete";
                deleteDialog = new ArrayDialog(getActivity(), items);
            }
            deleteDialog.setOnItemListener(new ArrayDialog.OnItemSelectedListener() {
                @Override
                public void onItemSelected(int which) {
                    if (which == 0) {
                        SdkWrapper.onEvent("msg_delete_confirm");
                        deleteDialog.dismiss();
                        int current = messages.indexOf(target);
                        // Removed from the database first, then from the list and the adapter at
                        // the same index.
                        ChatMessageDao.INSTANCE.delete(target.getId());
                        messages.remove(current);
                        recyclerView.getAdapter().notifyItemRemoved(current);

                        // To keep the page length, one more message found from the current last
                        // row's id is appended; when none is found, loading stops for good.
                        if (hasMore) {
                            ChatMessage cm = ChatMessageDao.INSTANCE.getPreviousMessage(messages.get(messages.size() - 1).getId(), userId);
                            if (cm != null) {
                                messages.add(messages.size(), cm);
                                AppLog.verbose(TAG, "msize = " + messages.size());
                                listAdapter.notifyItemInserted(messages.size() - 1);
                            } else
                                hasMore = false;
                        }
                        // Shows the empty view when the last message was removed.
                        if (messages.size() == 0) {
                            recyclerView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                            emptyText.setText(2131099952);
                            emptyIcon.setImageResource(2130837837);
                        }
                    }
                }
            });
            deleteDialog.show();
            // Cancelling only records an event; nothing is deleted.
            deleteDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    SdkWrapper.onEvent("msg_delete_cancel");
                }
            });
        }
    };

    /**
     * Marks the live-received messages read, posts an empty Callback on RxBus for its subscribers,
     * then unregisters from MessageNotifier.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        readMessage();
        RxBus.getInstance().post(new Callback());
        MessageNotifier.Instance.removeListener(this);
    }

    /**
     * New messages go to index 0; the first message into an empty list triggers a full refresh,
     * and the list is then shown in place of the empty view.
     */
    @Override
    public void getMessage(ChatMessage message) {
        unreadMessages.add(message);
        messages.add(0, message);
        if (messages.size() == 1)
            listAdapter.notifyDataSetChanged();
        else
            listAdapter.notifyItemInserted(0);

        recyclerView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
    }

    /**
     * Marks the messages collected by getMessage as read on a background task; with none collected
     * it does nothing.
     */
    public void readMessage() {
        //table----read
        if (unreadMessages.size() > 0) {
            AsyncTask task = new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] objects) {
                    ChatMessageDao.INSTANCE.markAllAsRead(unreadMessages);
                    return null;
                }

                @Override
                protected void onPostExecute(Object o) {
                    super.onPostExecute(o);
                }
            };
            task.execute();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) activity;
        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    public interface OnFragmentInteractionListener {

    }
}
