package com.leo.network.param;

import com.google.gson.annotations.SerializedName;

public class LikeParam {

    /**
     * The sign carries the meaning: 1 likes and -1 dislikes.
     */
    @SerializedName("like")
    public int mLikeId;//	是	正值为赞，负值为踩

    @SerializedName("fid")
    public String mFid;//	是	文件ID

    @SerializedName("bid")
    public String mBaseId;//	是	文件所在栋目ID

    @SerializedName("ownerId")
    public String mUid;//	否	转发需要提交原文件所有者ID
}
