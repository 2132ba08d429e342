/*
 * Carries the content of an unread message item. Gson maps lowercase server keys such as assettype
 * and baseid onto public fields, and SendMessageParam nests this object as an outgoing message's
 * content.
 */
package com.leo.network.model;

import com.google.gson.annotations.SerializedName;

/**
 * 消息未读项内容
 */

public class MessageContent {

    @SerializedName("assettype")
    public int mAssetType;

    @SerializedName("avatar")
    public String mAvatar;

    @SerializedName("baseid")
    public String mBaseId;

    @SerializedName("basename")
    public String mBaseName;

    @SerializedName("fileid")
    public String mFileId;

    @SerializedName("name")
    public String mName;

    @SerializedName("reportReason")
    public String mReportReason;

    @SerializedName("thumb")
    public String mThumb;

    @SerializedName("uid")
    public String mUid;

    @SerializedName("isOwner")
    public boolean isOwner;
}
