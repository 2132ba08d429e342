/*
 * A plain mutable holder for one chat message, with a no-argument constructor and a getter and
 * setter per field, so it can be filled field by field. toMap turns it into a map keyed by the
 * field names for writing. Every value is copied as it stands: nulls stay null and the numeric
 * codes are not checked.
 */
package com.leo.privacyshare.chat.model;

import java.util.HashMap;
import java.util.Map;

/**
 * One message of a conversation as stored under message/{groupId}/{id}. type: 1 text, 2 mark,
 * 3 report, 4 greeting, 5 JSON content, 6 share request, 8 recommendation. status: 0 unread,
 * 1 read. sendStatus: 0 failed, 1 sent, 2 sending.
 */
public final class ChatMessage2 {
    private String id;
    private String groupId;
    private String senderId;
    private String senderName;
    private String senderAvatar;
    private String content;
    /**
     * Written by toMap unchanged, unlike RecentChatModel, which stamps the current time.
     */
    private long createTime;
    private int type;
    private int status;
    private int sendStatus;

    public ChatMessage2() {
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

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getSendStatus() {
        return sendStatus;
    }

    public void setSendStatus(int sendStatus) {
        this.sendStatus = sendStatus;
    }

    /**
     * Builds a new HashMap on each call, so edits to the returned map do not touch the message.
     * Numbers go in boxed as Long and Integer. Each key equals its field name, so any new field
     * needs its own put here to be stored.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("id", id);
        map.put("groupId", groupId);
        map.put("senderId", senderId);
        map.put("senderName", senderName);
        map.put("senderAvatar", senderAvatar);
        map.put("content", content);
        map.put("createTime", createTime);
        map.put("type", type);
        map.put("status", status);
        map.put("sendStatus", sendStatus);
        return map;
    }
}
