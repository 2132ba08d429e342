/*
 * Mutable holder for one chat message: the sender's user id, nick name, name and avatar, plus the
 * message's file id, thumbnail, time, type and content. Getters and setters store values exactly
 * as passed, with no checks, so unset fields keep Java's defaults of null, 0L and 0.
 */
package com.leo.privacyshare.chat;

public final class ChatMessageInfo {
    private String userId;
    private String nickName;
    private String name;
    private String avatar;

    private String fileId;
    private String thumb;
    /**
     * Holds whatever value setTime receives; this class fixes no unit or time base.
     */
    private long time;
    private int type;
    private String content;

    public final long getTime() {
        return time;
    }

    public final void setTime(long time) {
        this.time = time;
    }

    public final void setType(int type) {
        this.type = type;
    }

    public final String getContent() {
        return content;
    }

    public final void setContent(String content) {
        this.content = content;
    }

    public final String getFileId() {
        return fileId;
    }

    public final void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public final String getThumb() {
        return thumb;
    }

    public final void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final String getAvatar() {
        return avatar;
    }

    public final void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public final String getUserId() {
        return userId;
    }

    public final void setUserId(String userId) {
        this.userId = userId;
    }

    public final String getNickName() {
        return nickName;
    }

    public final void setNickName(String nickName) {
        this.nickName = nickName;
    }
}
