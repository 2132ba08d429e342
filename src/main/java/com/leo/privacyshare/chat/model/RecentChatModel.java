/*
 * A mutable holder for one recent-conversation entry, with a getter and setter per field,
 * converted in two directions. writeToParcel and the private Parcel constructor carry it between
 * components, and toMap produces the map written to storage. The parcel holds twelve values with
 * no names, read back purely by position, so adding, removing or reordering a field must change
 * both methods identically. updateTime survives the parcel round trip, but toMap replaces it with
 * the clock time.
 */
package com.leo.privacyshare.chat.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * One entry of recent/{id}: the conversation of userId (the entry's owner) with senderId (the
 * peer, "0" for the official account). Parcelable so it can travel in an intent extra.
 */
public final class RecentChatModel implements Parcelable {
    private String id;
    private String groupId;
    private String userId;
    private String senderId;
    private String senderName;
    private String senderAvatar;
    private String lastMessage;
    private int lastMessageType;
    private int counter;
    private boolean archived;
    private String draft;
    private long updateTime;

    public RecentChatModel() {
    }

    /**
     * Reads values in exactly the order writeToParcel writes them. Any mismatch would shift every
     * later value into the wrong field.
     */
    private RecentChatModel(Parcel in) {
        id = in.readString();
        groupId = in.readString();
        userId = in.readString();
        senderId = in.readString();
        senderName = in.readString();
        senderAvatar = in.readString();
        lastMessage = in.readString();
        lastMessageType = in.readInt();
        counter = in.readInt();
        // The boolean travels as an int written as 1 or 0; any non-zero value reads back as true.
        archived = in.readInt() != 0;
        draft = in.readString();
        updateTime = in.readLong();
    }

    /**
     * Parcelable needs this static CREATOR to rebuild instances. newArray supplies typed arrays of
     * the requested size.
     */
    public static final Creator<RecentChatModel> CREATOR = new Creator<RecentChatModel>() {
        @Override
        public RecentChatModel createFromParcel(Parcel in) {
            return new RecentChatModel(in);
        }

        @Override
        public RecentChatModel[] newArray(int size) {
            return new RecentChatModel[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 because the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in the Parcel constructor field for
        // field.
        dest.writeString(id);
        dest.writeString(groupId);
        dest.writeString(userId);
        dest.writeString(senderId);
        dest.writeString(senderName);
        dest.writeString(senderAvatar);
        dest.writeString(lastMessage);
        dest.writeInt(lastMessageType);
        dest.writeInt(counter);
        dest.writeInt(archived ? 1 : 0);
        dest.writeString(draft);
        dest.writeLong(updateTime);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getSenderAvatar() {
        return senderAvatar;
    }

    public void setSenderAvatar(String senderAvatar) {
        this.senderAvatar = senderAvatar;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public int getLastMessageType() {
        return lastMessageType;
    }

    public void setLastMessageType(int lastMessageType) {
        this.lastMessageType = lastMessageType;
    }

    public int getCounter() {
        return counter;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }

    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public String getDraft() {
        return draft;
    }

    public void setDraft(String draft) {
        this.draft = draft;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    /**
     * Written with the time of the write as updateTime, so every update moves the entry up;
     * callers that must not reorder it remove that key.
     */
    public Map<String, Object> toMap() {
        // Builds a new map on each call. Two calls on an unchanged entry still give different
        // updateTime values if time passes between them.
        Map<String, Object> map = new HashMap<>();
        map.put("id", id);
        map.put("groupId", groupId);
        map.put("userId", userId);
        map.put("senderId", senderId);
        map.put("senderName", senderName);
        map.put("senderAvatar", senderAvatar);
        map.put("lastMessage", lastMessage);
        map.put("lastMessageType", lastMessageType);
        map.put("counter", counter);
        map.put("archived", archived);
        map.put("draft", draft);
        // The stored updateTime field is ignored here; the current clock time is written instead.
        map.put("updateTime", System.currentTimeMillis());
        return map;
    }
}
