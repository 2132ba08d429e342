package com.leo.privacyshare.chat;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.leo.imageloader.ImageOptions;
import com.leo.imageloader.ImageLoader;
import com.leo.privacyshare.R;
import com.leo.privacyshare.chat.model.RecentChatModel;
import com.leo.privacyshare.sdk.SdkWrapper;
import com.leo.privacyshare.utils.AppCommonUtils;
import com.leo.privacyshare.utils.ChatHashUtils;
import com.leo.privacyshare.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter for the chat list. Position 0 is always a header with an unread total, and every later
 * position is a row from either recentChats or recommendChats, never a mix. Which list supplies
 * the rows depends only on whether recommendChats is null.
 */
public final class ChatListAdapter extends RecyclerView.Adapter {

    public List<RecentChatModel> recentChats = new ArrayList<>();
    public List<RecommendChatBean> recommendChats=new ArrayList<>();
    /**
     * This is the header's count view, captured during binding so setUnreadCount can update it
     * without a rebind. It stays null until the header has been bound once.
     */
    private TextView badgeView;
    private OnItemActionListener listener;
    private int unreadCount;
    private ImageOptions imageOptions;
    private Context context;

    public ChatListAdapter(List<RecentChatModel> recentChats, List<RecommendChatBean> recommendChats, OnItemActionListener listener, Context context){
        this.recentChats = recentChats;
        this.recommendChats = recommendChats;
        this.listener = listener;
        imageOptions = AppCommonUtils.createImageOptions();
        this.context = context;
    }
    
    /**
     * Stores the total and, if the header is already bound, updates its badge in place. Counts
     * above 99 show as "99+", so 150 shows "99+". A zero count leaves the badge's visibility as it
     * was; the next header bind hides it.
     */
    public final void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
        if (badgeView != null && this.unreadCount != 0) {
            if (this.unreadCount > 99) {
                badgeView.setText(String.format("%d%s", 99, "+"));
            } else {
                badgeView.setText(String.valueOf(this.unreadCount));
            }
            badgeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the header badge if the header has been bound. It shows again on a later
     * setUnreadCount with a nonzero count, or when the header is rebound.
     */
    public final void hideBadge(boolean hide) {
        if (badgeView != null) {
            badgeView.setVisibility(View.GONE);
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        // These view types match getItemViewType. Types 1 and 3 share one row layout and holder
        // and differ only in which list onBindViewHolder reads. Any other type returns null.
        switch (viewType) {
            case 0: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_list_header_item, null, false);
                viewHolder = new ChatListAdapter.HeaderViewHolder(view);
                break;
            }
            case 1: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_list_item, null, false);
                viewHolder = new ChatListAdapter.ItemViewHolder(view);
                break;
            }
            case 3: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_list_item, null, false);
                viewHolder = new ChatListAdapter.ItemViewHolder(view);
                break;
            }
        }
        return viewHolder;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case 0: {
                final ChatListAdapter.HeaderViewHolder headerViewHolder = (ChatListAdapter.HeaderViewHolder) holder;
                // Each header bind points badgeView at this holder's view, so later setUnreadCount
                // calls reach the view currently on screen.
                badgeView = headerViewHolder.countText;
                headerViewHolder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        SdkWrapper.onEvent("msg_chat_notice");
                        listener.onHeaderClick();
                    }
                });
                if (unreadCount == 0) {
                    headerViewHolder.countText.setVisibility(View.GONE);
                } else {
                    headerViewHolder.countText.setVisibility(View.VISIBLE);
                    if (unreadCount > 99) {
                        headerViewHolder.countText.setText(String.format("%d%s", 99, "+"));
                    } else {
                        headerViewHolder.countText.setText(String.valueOf(unreadCount));
                    }
                }
                break;
            }
            case 1: {
                // Offset by one for the header: position 1 maps to recentChats index 0.
                final RecentChatModel recentChat = recentChats.get(position - 1);
                final ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
                ImageLoader.getInstance().displayImage(recentChat.getSenderAvatar(), itemViewHolder.avatar, imageOptions);
                itemViewHolder.nameText.setText(recentChat.getSenderName());
                if (!TextUtils.isEmpty(recentChat.getLastMessage())) {
                    // The message type decides the preview. Types 1, 4 and 8 show the raw text.
                    // Type 3 parses JSON and shows the formatted "report_content". Type 5 parses
                    // JSON and shows "content". Any other type shows nothing.
                    switch (recentChat.getLastMessageType()) {
                        case 1: {
                            itemViewHolder.messageText.setText(recentChat.getLastMessage());
                            break;
                        }
                        case 3: {
                            // If parsing fails, no text is set, so the recycled holder keeps its
                            // previous preview.
                            try {
                                JSONObject json = new JSONObject(recentChat.getLastMessage());
                                itemViewHolder.messageText.setText(ChatHashUtils.format(json.optString("report_content")));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                        case 4: {
                            itemViewHolder.messageText.setText(recentChat.getLastMessage());
                            break;
                        }
                        case 5: {
                            try {
                                JSONObject json = new JSONObject(recentChat.getLastMessage());
                                itemViewHolder.messageText.setText(json.optString("content"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                        case 8: {
                            itemViewHolder.messageText.setText(recentChat.getLastMessage());
                            break;
                        }
                        default:
                            itemViewHolder.messageText.setText("");
                            break;
                    }
                } else {
                    itemViewHolder.messageText.setText("");
                }
                // Sender id "0" is the only case that shows the official tag.
                if (recentChat.getSenderId().equals("0")) {
                    itemViewHolder.officialTag.setVisibility(View.VISIBLE);
                } else {
                    itemViewHolder.officialTag.setVisibility(View.GONE);
                }
                itemViewHolder.timeText.setText(TimeUtils.formatTime(recentChat.getUpdateTime()));
                itemViewHolder.contentView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        listener.onRecentClick(recentChat);
                    }
                });
                itemViewHolder.contentView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public final boolean onLongClick(View v) {
                        // The position is read at click time, not bind time, so the listener gets
                        // the row's current position after inserts or removals.
                        listener.onRecentLongClick(recentChat, itemViewHolder.getAdapterPosition());
                        return true;
                    }
                });
                // The unread counter uses the same 99 cap as the header, so 100 shows "99+".
                if (recentChat.getCounter() == 0) {
                    itemViewHolder.unreadBadge.setVisibility(View.GONE);
                } else {
                    itemViewHolder.unreadBadge.setVisibility(View.VISIBLE);
                    if (recentChat.getCounter() > 99) {
                        itemViewHolder.unreadBadge.setText("99+");
                    } else {
                        itemViewHolder.unreadBadge.setText(String.valueOf(recentChat.getCounter()));
                    }
                }
                // A non-empty draft overwrites the preview set above, so this block must stay
                // after the message-type switch.
                if (!TextUtils.isEmpty(recentChat.getDraft())) {
                    itemViewHolder.messageText.setText(recentChat.getDraft());
                    itemViewHolder.draftText.setVisibility(View.VISIBLE);
                    itemViewHolder.draftText.setText(context.getString(R.string.my_chat_message_draft, context.getString(R.string.a_common_text_draft)));
                } else {
                    itemViewHolder.draftText.setVisibility(View.GONE);
                }
                // The last recent row sits at position recentChats.size() because of the header,
                // and it gets no divider. With 3 chats, rows take positions 1 to 3 and row 3 has
                // none.
                if (position == recentChats.size()) {
                    itemViewHolder.divider.setVisibility(View.INVISIBLE);
                } else {
                    itemViewHolder.divider.setVisibility(View.VISIBLE);
                }
                break;
            }
            case 3: {
                final ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
                // Same header offset as for recent rows.
                final RecommendChatBean recommendChat = recommendChats.get(position - 1);
                ImageLoader.getInstance().displayImage(recommendChat.getAvatar(), itemViewHolder.avatar, imageOptions);
                itemViewHolder.nameText.setText(recommendChat.getNickname());
                itemViewHolder.messageText.setText(recommendChat.getDraft());
                itemViewHolder.timeText.setText(TimeUtils.formatTime(recommendChat.getCreateTime()));
                itemViewHolder.contentView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        listener.onRecommendClick(recommendChat);
                    }
                });
                itemViewHolder.contentView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public final boolean onLongClick(View v) {
                        listener.onRecommendLongClick(recommendChat, itemViewHolder.getAdapterPosition());
                        return true;
                    }
                });
                // For recommended rows, status drives the unread badge, with the same 99 cap.
                if (recommendChat.getStatus() == 0) {
                    itemViewHolder.unreadBadge.setVisibility(View.GONE);
                } else {
                    itemViewHolder.unreadBadge.setVisibility(View.VISIBLE);
                    if (recommendChat.getStatus() > 99) {
                        itemViewHolder.unreadBadge.setText("99+");
                    } else {
                        itemViewHolder.unreadBadge.setText(String.valueOf(recommendChat.getStatus()));
                    }
                }
            }
        }
    }


    @Override
    public final int getItemCount() {
        int count = 0;
        // One header plus the rows of the active list. A non-null recommendChats wins even when
        // empty, giving a count of 1 (header only).
        if(recommendChats==null){
            count = recentChats.size() + 1 ;
        }else{
            count = recommendChats.size() + 1;
        }
        return count;
    }

    // 0: header, 1: recent chat, 3: recommended chat
    @Override
    public final int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        }
        if(recommendChats==null){
            return 1;
        }else{
            return 3;
        }
    }

    public interface OnItemActionListener {
        void onHeaderClick();

        void onRecommendClick(RecommendChatBean recommendChat);

        void onRecentClick(RecentChatModel recentChat);

        void onRecommendLongClick(RecommendChatBean mRecommendChat, int position);

        void onRecentLongClick(RecentChatModel recentChat, int position);
    }

    private final class ItemViewHolder extends RecyclerView.ViewHolder {
        private View contentView;
        private ImageView avatar;
        private TextView unreadBadge;
        private TextView nameText;
        private TextView officialTag;
        private TextView messageText;
        private TextView timeText;
        private TextView draftText;
        private View divider;

        public ItemViewHolder(View itemView) {
            super(itemView);
            this.contentView = itemView.findViewById(R.id.group_chat_item);
            this.avatar = (ImageView) itemView.findViewById(R.id.avatar);
            this.unreadBadge = (TextView) itemView.findViewById(R.id.unread_badge);
            this.nameText = (TextView) itemView.findViewById(R.id.name_text);
            this.officialTag = (TextView) itemView.findViewById(R.id.official_tag);
            this.messageText = (TextView) itemView.findViewById(R.id.message_text);
            this.timeText = (TextView) itemView.findViewById(R.id.time_text);
            this.draftText = (TextView) itemView.findViewById(R.id.draft_text);
            this.divider = itemView.findViewById(R.id.divider);
        }
    }

    private final class HeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView countText;
        private View container;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            countText = (TextView) itemView.findViewById(R.id.count);
            container = itemView.findViewById(R.id.group_chat_item);
        }
    }
}
