/*
 * Shows a list of chat messages in a RecyclerView with one extra footer row after the last
 * message. getItemViewType maps each message's type and read status to a view type,
 * onCreateViewHolder picks a layout for that type, and onBindViewHolder fills the holder, with
 * bindMessage setting the avatar, thumbnail, time, name and play-button views that ordinary and
 * report rows share. The adapter reads the caller's message list directly, and the holders' tap
 * handlers look up the message at the holder's current position and start member, video or detail
 * screens from the given activity. Long clicks report positions to the PositionCallback.
 */
package com.leo.privacyshare.chat.message;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.leo.imageloader.ImageLoader;
import com.leo.imageloader.listener.FailReason;
import com.leo.imageloader.listener.ImageLoadingListener;
import com.leo.imageloader.listener.ImageSize;
import com.leo.network.model.BaseMemberBean;
import com.leo.privacyshare.R;
import com.leo.privacyshare.base.ContentDetailActivity;
import com.leo.privacyshare.base.MembersAccountActivity;
import com.leo.privacyshare.chat.model.ChatMessage;
import com.leo.privacyshare.sdk.SdkWrapper;
import com.leo.privacyshare.ui.PositionCallback;
import com.leo.privacyshare.utils.AppLog;
import com.leo.privacyshare.utils.NetworkUtil;
import com.leo.privacyshare.utils.TimeUtils;
import com.leo.privacyshare.utils.ToastUtils;
import com.leo.privacyshare.videoplayer.VideoPlayer;

import java.util.List;

public class MessageAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    /**
     * Stores the list reference as given rather than a copy, so changes the caller makes to it
     * show up here once the adapter is notified; the image loader is the shared singleton
     * instance.
     */
    public MessageAdapter2(List<ChatMessage> messages, Activity activity, PositionCallback listener) {
        this.messages = messages;
        this.activity = activity;
        this.listener = listener;
        imageLoader = ImageLoader.getInstance();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder = null;
        // View types come from getItemViewType: 1 is the trailing footer, 100 a message of unknown
        // type, 2 and 3 unread ordinary messages, 4 and 5 read ones, 6 and 7 unread and read
        // report messages. Because default shares the branch of 2 and 3, any other value gets the
        // unread chat layout.
        switch (viewType) {
            case 1:
            case 100:
                // Types 1 and 100 both get the load-more footer holder, so a message of unknown
                // type is shown as a footer row rather than as a message.
                View footView = LayoutInflater.from(parent.getContext()).inflate(R.layout.load_more_layout, null);
                holder = new FooterViewHolder(footView);
                break;
            case 2://未读
            case 3:
            default:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_chat_layout, parent, false);
                holder = new MessageViewHolder(view);
                break;
            case 4://已读
            case 5:
                // Read messages of types 1 and 2 share the second chat layout; only the layout
                // differs, the holder class is the same.
                View readView = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_chat_layout1, parent, false);
                holder = new MessageViewHolder(readView);
                break;
            // Report rows 6 (unread) and 7 (read) differ only in layout; both use
            // ReportViewHolder.
            case 6:
                View view_report = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_report_layout, parent, false);
                holder = new ReportViewHolder(view_report);
                break;
            case 7:
                View view_report1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_report_layout1, parent, false);
                holder = new ReportViewHolder(view_report1);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The type is recomputed from the position, and the casts below rely on it matching the
        // type the holder was created for, which holds as long as the list only changes together
        // with a matching notify call.
        int itemViewType = getItemViewType(position);
        switch (itemViewType) {
            case 1:
                FooterViewHolder viewHolder = (FooterViewHolder) holder;
                // The footer label appears only when at least 20 messages are loaded: with 19
                // messages it is hidden, with 20 it shows.
                if (messages.size() >= 20) {
                    viewHolder.label.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.label.setVisibility(View.GONE);
                }
                break;
            case 100:
                FooterViewHolder footer = (FooterViewHolder) holder;
                // A message of unknown type is bound as a footer showing the load-more text; none
                // of the message's own fields are shown.
                footer.label.setText(R.string.label_load_more);
                break;
            case 6:// 上报未读
            case 7:// 上报已读
                ReportViewHolder viewHolder_1 = (ReportViewHolder) holder;
                ChatMessage message = messages.get(position);
                AppLog.verbose(tag, "getReadStatus :" + message.getReadStatus());
                // Read status 0 means unread and picks view_block; any other value, e.g. 1, counts
                // as read and picks view_block1. Setting the icon before bindMessage is harmless
                // because bindMessage changes only the text of timeText, not its drawable.
                if (message.getReadStatus() == 0) {//未读
                    setCompoundIcon(viewHolder_1.timeText, R.drawable.view_block);
                } else {//已读
                    setCompoundIcon(viewHolder_1.timeText, R.drawable.view_block1);
                }
                bindMessage(message, viewHolder_1, position);

                // Set after the shared fields, as only report rows have this view.
                viewHolder_1.reportText.setText(message.getReportContent());
                break;

            case 2://未读
            case 3:
            case 4://已读
            case 5:
                MessageViewHolder viewHolder_ = (MessageViewHolder) holder;
                ChatMessage message_ = messages.get(position);
                // Here bindMessage runs before the icon is set; either order gives the same result
                // since bindMessage sets only the text of timeText.
                bindMessage(message_, viewHolder_, position);
                AppLog.verbose(tag, "getReadStatus :" + message_.getReadStatus());
                // The icon depends on both read status and message type: for example type 1 unread
                // gets view, type 2 read gets view_1. Any type other than 1 takes the second icon
                // of each pair, and only type 2 can reach here that way.
                if (message_.getReadStatus() == 0) {//未读
                    if (message_.getMsgType() == 1) {
                        setCompoundIcon(viewHolder_.timeText, R.drawable.view);
                    } else {
                        setCompoundIcon(viewHolder_.timeText, R.drawable.view1);
                    }
                } else {//已读
                    if (message_.getMsgType() == 1) {
                        setCompoundIcon(viewHolder_.timeText, R.drawable.view_);
                    } else {
                        setCompoundIcon(viewHolder_.timeText, R.drawable.view_1);
                    }
                }
                break;
        }
    }

    @Override
    public int getItemCount() {
        // A null list yields an empty adapter with no footer; otherwise the count is one more than
        // the messages, so an empty list still gives 1 row, the footer.
        if (null == messages) {
            return 0;
        }
        return messages.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        int result = 0;
        // Positions below the list size are messages and the position equal to the size is the
        // footer, type 1. Example: with 3 messages, positions 0 to 2 are messages and position 3
        // is the footer.
        if (position < messages.size()) {
            ChatMessage model = messages.get(position);
            // Message type 1 maps to 2 or 4, type 2 to 3 or 5, type 3 to 6 or 7, the smaller value
            // of each pair being unread (read status 0); any other message type maps to 100.
            switch (model.getMsgType()) {
                case 1:
                    if (model.getReadStatus() == 0) {// 未读
                        result = 2;
                    } else {
                        result = 4;
                    }
                    break;
                case 2:
                    if (model.getReadStatus() == 0) {// 未读
                        result = 3;
                    } else {
                        result = 5;
                    }
                    break;
                case 3:
                    if (model.getReadStatus() == 0) {// 未读
                        result = 6;
                    } else {
                        result = 7;
                    }
                    break;
                default:
                    result = 100;
                    break;
            }
        } else {
            result = 1;
        }
        return result;
    }

    /**
     * setCompoundDrawables draws the icon at its current bounds, so the bounds are first set to
     * the drawable's intrinsic size; without that the icon would have empty bounds. Only the left
     * slot is filled and the other three are cleared.
     */
    private void setCompoundIcon(TextView view, int iconId) {
        Resources res = activity.getResources();
        Drawable icon = res.getDrawable(iconId);
        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        view.setCompoundDrawables(icon, null, null, null);
    }

    /**
     * Holds the views of one message row and attaches all tap handlers once, when the holder is
     * created; the handlers find their message through the holder's position at tap time, so they
     * stay correct after the holder is rebound to another message.
     */
    private class MessageViewHolder extends RecyclerView.ViewHolder {
        View root;
        ImageView avatar;// 头像
        ImageView thumbnail;// 主要内容图片
        ImageView playButton;// 视频播放按钮
        TextView nickname;// 昵称
        TextView timeText;// 时间
        TextView ownerLabel;// 所有者标志

        public MessageViewHolder(View view) {
            super(view);
            root = view;
            avatar = (ImageView) view.findViewById(R.id.avatar);
            thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
            playButton = (ImageView) view.findViewById(R.id.play_button);
            nickname = (TextView) view.findViewById(R.id.nickname);
            timeText = (TextView) view.findViewById(R.id.time_text);
            ownerLabel = (TextView) view.findViewById(R.id.label_owner);

            // Scales the row to 90% on press and back to full size on release or cancel, each over
            // 150 ms. Returning false leaves the event unconsumed, so the view's own click and
            // long-click handling still runs.
            root.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            v.animate().scaleX(0.9f).scaleY(0.9f).setDuration(150).start();
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start();
                            break;
                        case MotionEvent.ACTION_UP:
                            v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start();
                            break;
                    }
                    return false;
                }
            });

            avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Avatar and nickname taps both open the author's account page; the message is
                    // read before the network check, and nothing is opened when offline.
                    int position = getPosition();
                    ChatMessage message = messages.get(position);
                    if (!NetworkUtil.isNetworkConnected()) {
                        ToastUtils.showToast(R.string.alert_network_connect_error);
                        return;
                    }
                    // Only the author's id, avatar and name go into the bean; the base id and base
                    // name travel as separate extras.
                    BaseMemberBean model = new BaseMemberBean();
                    model.uid = message.getmUserId();
                    model.avatar = message.getmUserImg();
                    model.name = message.getmNickName();

                    Intent intent = new Intent(activity, MembersAccountActivity.class);
                    intent.putExtra("bean", model);
                    intent.putExtra("base_id", message.getBaseId());
                    intent.putExtra("basename", message.getBaseName());
                    activity.startActivity(intent);
                }
            });
            // Same behaviour as the avatar handler.
            nickname.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getPosition();
                    ChatMessage message = messages.get(position);
                    if (!NetworkUtil.isNetworkConnected()) {
                        ToastUtils.showToast(R.string.alert_network_connect_error);
                        return;
                    }
                    BaseMemberBean model = new BaseMemberBean();
                    model.uid = message.getmUserId();
                    model.avatar = message.getmUserImg();
                    model.name = message.getmNickName();

                    Intent intent = new Intent(activity, MembersAccountActivity.class);
                    intent.putExtra("bean", model);
                    intent.putExtra("base_id", message.getBaseId());
                    intent.putExtra("basename", message.getBaseName());
                    activity.startActivity(intent);
                }
            });

            thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Thumbnail and play button share this behaviour: when online, record the
                    // msg_content event and open the content by its file id.
                    if (!NetworkUtil.isNetworkConnected()) {
                        ToastUtils.showToast(R.string.alert_network_connect_error);
                        return;
                    }
                    int position = getPosition();
                    ChatMessage message = messages.get(position);
                    /* 记录 点击 消息列表 查看详情 */
                    SdkWrapper.onEvent("msg_content");
                    // Asset type 1 opens the video player with extra_from 2; every other asset
                    // type opens the detail screen with extra_from 1. Both apply the same slide
                    // transition right after startActivity.
                    if (message.getmAssetType() == 1) {
                        Intent intent = new Intent(activity, VideoPlayer.class);
                        intent.putExtra("extra_from", 2);
                        intent.putExtra("extra_file_id", message.getFileId());
                        activity.startActivity(intent);
                        activity.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
                    } else {
                        Intent intent = new Intent(activity, ContentDetailActivity.class);
                        intent.putExtra("extra_from", 1);
                        intent.putExtra("extra_file_id", message.getFileId());
                        activity.startActivity(intent);
                        activity.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
                    }
                }
            });

            // Same behaviour as the thumbnail handler.
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!NetworkUtil.isNetworkConnected()) {
                        ToastUtils.showToast(R.string.alert_network_connect_error);
                        return;
                    }
                    int position = getPosition();
                    ChatMessage message = messages.get(position);

                    /* 记录 点击 消息列表 查看详情 */
                    SdkWrapper.onEvent("msg_content");
                    if (message.getmAssetType() == 1) {
                        Intent intent = new Intent(activity, VideoPlayer.class);
                        intent.putExtra("extra_from", 2);
                        intent.putExtra("extra_file_id", message.getFileId());
                        activity.startActivity(intent);
                        activity.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
                    } else {
                        Intent intent = new Intent(activity, ContentDetailActivity.class);
                        intent.putExtra("extra_from", 1);
                        intent.putExtra("extra_file_id", message.getFileId());
                        activity.startActivity(intent);
                        activity.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
                    }
                }
            });

        }
    }

    /**
     * Holder for footer rows, used for view types 1 and 100; only its label is touched.
     */
    private final class FooterViewHolder extends RecyclerView.ViewHolder {

        TextView label;

        public FooterViewHolder(View view) {
            super(view);
            label = (TextView) view.findViewById(R.id.txt_loadmore);
        }
    }

    /**
     * Inherits every view and tap handler of a message row, so report rows open members and
     * content the same way, and bindMessage can fill them.
     */
    private final class ReportViewHolder extends MessageViewHolder {

        TextView reportText;// 上报内容

        public ReportViewHolder(View itemView) {
            super(itemView);
            reportText = (TextView) itemView.findViewById(R.id.report_text);
        }
    }

    /**
     * Fills the views shared by ordinary and report rows; called from onBindViewHolder for view
     * types 2 to 7.
     */
    private void bindMessage(final ChatMessage message, final MessageViewHolder holder, final int position) {
        AppLog.verbose(tag, "getReadStatus :" + message.getReadStatus());
        // Holders are reused, so each visibility is set in both branches to keep a previous
        // message's state from carrying over.
        if (message.isOwner()) {
            holder.ownerLabel.setVisibility(View.VISIBLE);
        } else {
            holder.ownerLabel.setVisibility(View.GONE);
        }

        // An empty or null avatar URL shows the default header directly; otherwise the shared
        // imageLoadListener swaps in placeholders and then the loaded bitmap.
        if (!TextUtils.isEmpty(message.getmUserImg())) {
            imageLoader.displayImage(message.getmUserImg(), holder.avatar, imageLoadListener);
        } else {
            holder.avatar.setImageResource(R.drawable.default_header_mem);
        }

        String thumbUrl = message.getmThumbnail();
        // 加密图片使用 networkcrypto 前缀
        final String tag = (null != thumbUrl && thumbUrl.length() > 0) ? "networkcrypto" + thumbUrl.substring(thumbUrl.indexOf(':')) : String.valueOf(System.currentTimeMillis());
        // The key is stored on the view so the callbacks below can tell whether the holder still
        // shows this message; after recycling the tag holds the newer key, and late results of the
        // old load are ignored.
        holder.thumbnail.setTag(tag);
        final ImageView thumbnail = holder.thumbnail;
        // loadImage is not given the view, so the callbacks set the image by hand; the load asks
        // for a 232 by 232 size.
        imageLoader.loadImage(tag, new ImageSize(232, 232), new ImageLoadingListener() {

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }

            @Override
            public void onLoadingStarted(String imageUri, View view) {
                // The placeholder is stretched with FIT_XY while loading; a failure keeps the
                // placeholder, and success switches to CENTER_CROP for the bitmap.
                if (imageUri.equals(thumbnail.getTag())) {
                    thumbnail.setScaleType(ImageView.ScaleType.FIT_XY);
                    thumbnail.setImageResource(R.drawable.default_contant);
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                if (imageUri.equals(thumbnail.getTag())) {
                    thumbnail.setImageResource(R.drawable.default_contant);
                }
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (imageUri.equals(thumbnail.getTag())) {
                    thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    thumbnail.setImageBitmap(loadedImage);
                }
            }
        });

        long time = message.getTime();
        String timeText = TimeUtils.formatTime(time);
        holder.timeText.setText(timeText);
        String nickName = message.getmNickName();
        // Names longer than 20 characters are cut to their first 19 plus "...": a 25-character
        // name becomes 22 characters, while a 20-character name stays as it is.
        if (message.getmNickName().length() > 20) {
            nickName = message.getmNickName().substring(0, 19) + "...";
        }
        holder.nickname.setText(nickName);

        // Asset types 0 and 3 hide the play button and 1 shows it; any other value leaves the
        // visibility from the holder's previous binding.
        switch (message.getmAssetType()) {
            case 0:
            case 3:
                holder.playButton.setVisibility(View.GONE);
                break;
            case 1:
                holder.playButton.setVisibility(View.VISIBLE);
                break;
        }
        // The long click reports the holder's current position.
        holder.root.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Each bind replaces the previous listener; returning false leaves the long click
                // unconsumed.
                listener.onItemSelected(holder.getPosition());
                return false;
            }
        });

    }

    /**
     * The caller's list, read by position everywhere: item count, view types, binding and the tap
     * handlers.
     */
    private List<ChatMessage> messages;
    private Activity activity;
    /**
     * Receives the holder's position on each long click.
     */
    private PositionCallback listener;
    private ImageLoader imageLoader;

    /**
     * Log tag; bindMessage declares a local of the same name for the thumbnail key.
     */
    private final String tag = MessageAdapter2.class.getSimpleName();

    /**
     * Shared by every avatar load: default_header while loading, default_header_mem on failure or
     * cancel, and the bitmap once done. Each callback casts the view to ImageView, which holds
     * because displayImage is only given the avatar.
     */
    private ImageLoadingListener imageLoadListener = new ImageLoadingListener() {

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            AppLog.verbose(tag, "onLoadingFailed");
            ImageView image = (ImageView) view;
            image.setImageResource(R.drawable.default_header_mem);
        }

        @Override
        public void onLoadingStarted(String imageUri, View view) {
            AppLog.verbose(tag, "onLoadingFailed");
            ImageView image = (ImageView) view;
            image.setImageResource(R.drawable.default_header);
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            AppLog.verbose(tag, "onLoadingComplete");
            ImageView image = (ImageView) view;
            image.setImageBitmap(loadedImage);
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
            AppLog.verbose(tag, "onLoadingCancelled");
            ImageView image = (ImageView) view;
            image.setImageResource(R.drawable.default_header_mem);
        }
    };
}
