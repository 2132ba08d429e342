/*
 * A serializable, mutable record for one chat entry. It carries the sender's display fields, a
 * file reference, the message kind, read state, time and report text. Every field is set and read
 * only through plain getters and setters that do no checks, and no field depends on another. The
 * three int constants give the codes meant for msgType.
 */
package com.leo.privacyshare.chat.model;

import java.io.Serializable;

public final class ChatMessage implements Serializable {

    /**
     * These values match the codes listed in the msgType comment below: like, save and report.
     */
    public final static int MESSAGE_TYPE_LIKE = 1;
    public final static int MESSAGE_TYPE_SAVE = 2;
    public final static int MESSAGE_TYPE_REPORT = 3;
    /**
     * 回复请求 类型
     * 1、喜欢
     * 2、保存
     * 3、举报
     */
    private int msgType;
    private String myUid;
    private String baseId;
    private String baseName;
    /**
     * Plain int with no constants in this class; its meaning is left to the callers that set it.
     */
    private int readStatus;
    /**
     * Stays 0 until setId is called.
     */
    private long id;
    private String mUserId;
    private String mUserImg;
    private String mNickName;
    private String mThumbnail;
    private int mAssetType;
    private String fileId;
    /**
     * Starts false, so an entry counts as not owned until setOwner(true) is called.
     */
    private boolean isOwner = false;

    private long time;

    private String reportContent;

    /**
     * Public as well as exposed through getServerId and setServerId, so direct assignment and the
     * setter both change the same field with nothing in between.
     */
    public String serverId;

    public final String getReportContent() {
        return reportContent;
    }

    public final void setReportContent(String reportContent) {
        this.reportContent = reportContent;
    }

    public final String getBaseName() {
        return baseName;
    }

    public final void setBaseName(String baseName) {
        this.baseName = baseName;
    }

    public final String getBaseId() {
        return baseId;
    }

    public final void setBaseId(String baseId) {
        this.baseId = baseId;
    }

    public final boolean isOwner() {
        return isOwner;
    }

    public final void setOwner(boolean owner) {
        isOwner = owner;
    }


    public final String getMyUid() {
        return myUid;
    }

    public final String getServerId() {
        return serverId;
    }

    public final void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public final void setMyUid(String myUid) {
        this.myUid = myUid;
    }

    public final String getFileId() {
        return fileId;
    }

    public final void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public final int getMsgType() {
        return msgType;
    }

    /**
     * Accepts any int; nothing here checks that the value is one of the three MESSAGE_TYPE
     * constants.
     */
    public final void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public final int getReadStatus() {
        return readStatus;
    }

    public final void setReadStatus(int readStatus) {
        this.readStatus = readStatus;
    }

    public final long getId() {
        return id;
    }

    public final void setId(long id) {
        this.id = id;
    }


    /**
     * The accessor names keep the m prefix, so tools that map getters to property names see
     * mUserId rather than userId.
     */
    public final String getmUserId() {
        return mUserId;
    }

    public final void setmUserId(String mUserId) {
        this.mUserId = mUserId;
    }

    public final String getmUserImg() {
        return mUserImg;
    }

    public final void setmUserImg(String mUserImg) {
        this.mUserImg = mUserImg;
    }

    public final String getmNickName() {
        return mNickName;
    }

    public final void setmNickName(String mNickName) {
        this.mNickName = mNickName;
    }

    public final String getmThumbnail() {
        return mThumbnail;
    }

    public final void setmThumbnail(String mThumbnail) {
        this.mThumbnail = mThumbnail;
    }

    public final int getmAssetType() {
        return mAssetType;
    }

    public final void setmAssetType(int mAssetType) {
        this.mAssetType = mAssetType;
    }

    public final long getTime() {
        return time;
    }

    public final void setTime(long time) {
        this.time = time;
    }
}
