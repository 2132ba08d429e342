package com.leo.network.model;

import com.google.gson.a.c;

/**
 * 消息未读项内容
 */

public class MessageContent {

    /**
     * One shape serves every sendMessage msgType. Which fields are filled depends on the type, so
     * any reference field may be null.
     */
    @c(a = "assettype")
    public int mAssetType;

    @c(a = "avatar")
    public String mAvatar;

    @c(a = "baseid")
    public String mBaseId;

    @c(a = "basename")
    public String mBaseName;

    @c(a = "fileid")
    public String mFileId;

    @c(a = "name")
    public String mName;

    @c(a = "reportReason")
    public String mReportReason;

    @c(a = "thumb")
    public String mThumb;

    @c(a = "uid")
    public String mUid;

    @c(a = "isOwner")
    public boolean isOwner;
}
