/*
 * Body for sharing a file into a target base. The owner id travels under uid, not ownerId.
 */
package com.leo.network.param;

import com.google.gson.annotations.SerializedName;

public class ShareFileParam {

    @SerializedName("uid")
    public String mOwnerId;//原文件所有者ID

    @SerializedName("fid")
    public String mFid;//	是	原文件ID

    @SerializedName("bid")
    public String mBaseId;//	是	保存到目标文件所在栋目ID
}
