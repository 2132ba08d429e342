/*
 * Renders a chat conversation in a RecyclerView, turning each ChatMessage2 into one of two holder
 * kinds according to a numeric view type. getItemViewType derives that type from the message's own
 * type, scaling it by 20 when someone other than the current user sent it. onCreateViewHolder and
 * onBindViewHolder both switch on the same set of values, so each value must appear in both. When
 * the message list is empty the adapter shows the ChatMessageInfo list instead, all as type 7.
 * Structured bodies are JSON strings parsed while binding, and link text is built through
 * ChatHashUtils with a LinkMovementMethod so its spans respond to taps.
 */
package com.leo.privacyshare.chat.message;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.leo.privacyshare.account.protocol.AccountClient;
import com.leo.privacyshare.chat.ChatMessageInfo;
import com.leo.privacyshare.chat.model.ChatMessage2;
import com.leo.privacyshare.utils.ChatHashUtils;
import com.leo.privacyshare.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageAdapter extends RecyclerView.Adapter {
    private static final String TAG = MessageAdapter.class.getSimpleName();
    /**
     * Primary data; the constructor replaces this initial list with the caller's list reference,
     * so changes the caller makes show up after a matching notify call.
     */
    private List<ChatMessage2> messages = new ArrayList<>();
    /**
     * Used only while messages is empty; its entries are drawn by the type 7 branch of
     * onBindViewHolder.
     */
    private List<ChatMessageInfo> fileItems = new ArrayList<>();

    private Activity activity;
    /**
     * Read once in the constructor and compared with each message's sender id to choose between
     * own and peer view types.
     */
    private String currentUserId;
    private OnItemClickListener clickListener;
    /**
     * Inserted as the first format argument of the type 6 status text.
     */
    private String peerName;

    public MessageAdapter(List<ChatMessage2> messages, List<ChatMessageInfo> items, Activity activity, String peerName) {
        this.messages = messages;
        this.fileItems = items;
        this.activity = activity;
        this.currentUserId = AccountClient.getInstance().getUserId();
        this.peerName = peerName;
    }

    /**
     * Maps each view type to a layout and a holder: 1, 3, 7, 20, 60, 100 and 160 get a
     * MessageHolder, while 2, 6, 40, 120, 4 and 80 get a TextHolder over one of two layouts. Any
     * other value throws, for example an own message of type 5, or a peer message of type 7, which
     * becomes 140.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case 1:
            case 3:
                view = LayoutInflater.from(parent.getContext()).inflate(2130903178, null, false);
                holder = new MessageHolder(view);
                break;
            case 2:
            case 6:
            case 40:
            case 120:
                view = LayoutInflater.from(parent.getContext()).inflate(2130903119, null, false);
                holder = new TextHolder(view);
                break;
            case 4:
            case 80:
                view = LayoutInflater.from(parent.getContext()).inflate(2130903174, null, false);
                holder = new TextHolder(view);
                break;
            case 7:
            case 20:
            case 60:
            case 100:
            case 160:
                view = LayoutInflater.from(parent.getContext()).inflate(2130903176, null, false);
                holder = new MessageHolder(view);
                break;
            default:
                throw new IllegalArgumentException("no this message type");
        }
        return holder;
    }

    /**
     * Switches on getItemViewType again rather than on the holder class, so each branch casts to
     * the holder that onCreateViewHolder created for the same value; the two switches must stay in
     * step or the cast fails.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        switch (getItemViewType(position)) {
            case 1:
            case 3:
                ChatMessage2 send_item = messages.get(position);
                MessageHolder messageHolder = (MessageHolder) holder;
                // Status 0, 1 and 2 toggle the sending and failed indicators; any other status
                // leaves them as the recycled holder last had them.
                switch (send_item.getSendStatus()) {
                    case 0://失败
                        messageHolder.sendingView.setVisibility(View.GONE);
                        messageHolder.failedView.setVisibility(View.VISIBLE);
                        break;
                    case 1://成功
                        messageHolder.sendingView.setVisibility(View.GONE);
                        messageHolder.failedView.setVisibility(View.GONE);
                        break;
                    case 2://正在发送
                        messageHolder.sendingView.setVisibility(View.VISIBLE);
                        messageHolder.failedView.setVisibility(View.GONE);
                        break;
                }
                // Type 3 bodies are JSON report fields turned into a file link, while type 1
                // bodies go to buildLinkText unchanged.
                if (getItemViewType(position) == 3) {
                    String[] reportContent = parseReportContent(send_item.getContent());
                    messageHolder.contentView.setText(ChatHashUtils.buildFileLinkText(activity, reportContent[0], reportContent[1], reportContent[2], reportContent[3], 2131361818));
                } else {
                    messageHolder.contentView.setText(ChatHashUtils.buildLinkText(activity, send_item.getContent(), 2131361818));
                }
                messageHolder.contentView.setMovementMethod(LinkMovementMethod.getInstance());
                messageHolder.timeView.setText(TimeUtils.formatTime(send_item.getCreateTime()));
                // The listener field is read at tap time, so one set after binding still receives
                // taps; the position passed is the one captured when this row was bound.
                messageHolder.failedView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (clickListener != null) {
                            clickListener.onItemClick(position);
                        }
                    }
                });
                break;
            case 2:
            case 40:
                final ChatMessage2 item = messages.get(position);
                TextHolder textHolder = (TextHolder) holder;
                try {
                    // The body's "type" field picks base-link text for 1 or file-link text for 2;
                    // other values, and bodies that fail to parse, leave the TextView showing
                    // whatever the recycled holder had.
                    JSONObject object = new JSONObject(item.getContent());
                    String text = object.optString("content");
                    String baseId = object.optString("baseId");
                    switch (object.optInt("type")) {
                        case 1:
                            textHolder.contentView.setText(ChatHashUtils.buildBaseLinkText(activity, new SpannableStringBuilder(text), baseId, 2131361825));
                            break;
                        case 2:
                            String fileId = object.optString("fileId");
                            String baseName = object.optString("baseName");
                            textHolder.contentView.setText(ChatHashUtils.buildFileLinkText(activity, text, baseId, fileId, baseName, 2131361825));
                            break;
                    }
                    textHolder.contentView.setMovementMethod(LinkMovementMethod.getInstance());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 4:
            case 80:
                ChatMessage2 systemMessage = messages.get(position);
                final TextHolder contentHolder = (TextHolder) holder;
                contentHolder.contentView.setText(systemMessage.getContent());
                break;
            case 6:
            case 120:
                ChatMessage2 msg = messages.get(position);
                final TextHolder errorHolder = (TextHolder) holder;
                try {
                    JSONObject contentObject = new JSONObject(msg.getContent());
                    contentObject.optString("baseId");
                    // Reads the lowercase "basename" key, whereas the file-link branches read
                    // "baseName".
                    String baseName = contentObject.optString("basename");
                    String statusText;
                    // Type 6, the current user's own, names peerName in the text, while 120,
                    // another user's, names that message's sender.
                    switch (getItemViewType(position)) {
                        case 6:
                            statusText = activity.getString(2131099768, peerName, baseName);
                            break;
                        case 120:
                            statusText = activity.getString(2131099979, msg.getSenderName(), baseName);
                            break;
                        default:
                            statusText = "";
                            break;
                    }
                    errorHolder.contentView.setText(statusText);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 7:
                // Indexes fileItems, for which getItemViewType returns 7 only when messages is
                // empty.
                ChatMessageInfo item2 = fileItems.get(position);
                MessageHolder itemHolder = (MessageHolder) holder;
                itemHolder.contentView.setText(ChatHashUtils.buildHash(item2.getNickName(), item2.getAvatar(), item2.getUserId()));
                itemHolder.timeView.setText(TimeUtils.formatTime(item2.getTime()));
                break;
            case 20:
                final ChatMessage2 write_item = messages.get(position);
                MessageHolder write_holder = (MessageHolder) holder;
                // Peer plain messages use the same link builder as own type 1 messages but pass a
                // different resource argument.
                write_holder.contentView.setText(ChatHashUtils.buildLinkText(activity, write_item.getContent(), 2131361825));
                write_holder.contentView.setMovementMethod(LinkMovementMethod.getInstance());
                write_holder.timeView.setText(TimeUtils.formatTime(write_item.getCreateTime()));
                break;
            case 60:
                final ChatMessage2 report_comment_item = messages.get(position);
                MessageHolder report_comment_holder = (MessageHolder) holder;
                // Uses the same parsing as own type 3, so an unparsable body yields a link built
                // from four empty strings.
                String[] content = parseReportContent(report_comment_item.getContent());
                report_comment_holder.contentView.setText(ChatHashUtils.buildFileLinkText(activity, content[0], content[1], content[2], content[3], 2131361825));
                report_comment_holder.contentView.setMovementMethod(LinkMovementMethod.getInstance());
                report_comment_holder.timeView.setText(TimeUtils.formatTime(report_comment_item.getCreateTime()));
                break;
            case 100:
                ChatMessage2 notice_item = messages.get(position);
                MessageHolder notice_holder = (MessageHolder) holder;
                String noticeText = "";
                try {
                    // Only the "content" field is shown; if the body is not JSON the row shows
                    // empty text, not the raw body.
                    noticeText = new JSONObject(notice_item.getContent()).optString("content");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                notice_holder.contentView.setText(noticeText);
                notice_holder.timeView.setText(TimeUtils.formatTime(notice_item.getCreateTime()));
                break;
            case 160:
                MessageHolder write_file_holder = (MessageHolder) holder;
                ChatMessage2 write_file_item = messages.get(position);
                // Type 160 bodies are shown as plain text, with no parsing or links.
                write_file_holder.contentView.setText(write_file_item.getContent());
                write_file_holder.timeView.setText(TimeUtils.formatTime(write_file_item.getCreateTime()));
                break;
            default:
                break;
        }
    }

    /**
     * Messages take precedence: fileItems are counted only when messages is empty, and with both
     * empty the list shows nothing.
     */
    @Override
    public int getItemCount() {
        return messages.size() > 0 ? messages.size() : fileItems.size() > 0 ? fileItems.size() : 0;
    }

    /**
     * Example: a type 3 message from another user yields 60 and is drawn by the report branch with
     * the peer layout, while the same type from the current user stays 3.
     */
    @Override
    public int getItemViewType(int position) {
        int type = 0;
        if (messages.size() > 0) {
            try {
                // messages from other senders use the type multiplied by 20
                type = messages.get(position).getSenderId().equals(currentUserId) ? messages.get(position).getType() : 20 * messages.get(position).getType();
                return type;
            } catch (Exception e) {
                // Any exception above, such as from a message with no sender id, falls back to the
                // unscaled type, so that row is drawn as if the current user sent it.
                return messages.get(position).getType();
            }
        } else if (fileItems.size() > 0) {
            return 7;
        } else
            return type;
    }

    /**
     * The sending and failed indicators are touched only by the branch for the current user's type
     * 1 and 3 messages.
     */
    private final class MessageHolder extends RecyclerView.ViewHolder {
        private TextView timeView;
        private TextView contentView;
        private View sendingView;
        private View failedView;

        public MessageHolder(View itemView) {
            super(itemView);
            contentView = (TextView) itemView.findViewById(2131493456);
            timeView = (TextView) itemView.findViewById(2131493457);
            sendingView = itemView.findViewById(2131493460);
            failedView = itemView.findViewById(2131493461);
        }
    }

    /**
     * One text view shared by the JSON link, system text and status text branches.
     */
    private final class TextHolder extends RecyclerView.ViewHolder {
        private TextView contentView;

        public TextHolder(View itemView) {
            super(itemView);
            contentView = (TextView) itemView.findViewById(2131493291);
        }
    }

    /**
     * Returns content, baseId, fileId and baseName in that order, with an empty string for each
     * missing key. Returns four empty strings when the JSON cannot be parsed.
     */
    private static String[] parseReportContent(String json) {
        String[] values = new String[]{"", "", "", ""};
        try {
            JSONObject contentObject = new JSONObject(json);
            // The first slot comes from the "report_content" key, so a body carrying only
            // "content" yields an empty first string.
            String content = contentObject.optString("report_content");
            String baseId = contentObject.optString("baseId");
            String fileId = contentObject.optString("fileId");
            String baseName = contentObject.optString("baseName");
            values = new String[]{content, baseId, fileId, baseName};
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return values;
    }

    /**
     * Replaces any earlier listener; only taps on the failed indicator of the current user's type
     * 1 or 3 messages reach it.
     */
    public final void setOnItemClickListener(OnItemClickListener listener) {
        this.clickListener = listener;
    }

    public interface OnItemClickListener {
        public void onItemClick(int position);
    }
}
