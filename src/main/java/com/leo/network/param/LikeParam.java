package com.leo.network.param;

import com.google.gson.a.c;

public class LikeParam {

    /**
     * The sign carries the meaning: 1 likes and -1 dislikes.
     */
    @c(a = "like")
    public int mLikeId;//	是	正值为赞，负值为踩

    @c(a = "fid")
    public String mFid;//	是	文件ID

    @c(a = "bid")
    public String mBaseId;//	是	文件所在栋目ID

    @c(a = "ownerId")
    public String mUid;//	否	转发需要提交原文件所有者ID
}
