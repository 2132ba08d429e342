package com.leo.network.param;

import com.google.gson.annotations.SerializedName;

public class SaveParam {

    @SerializedName("fid")
    public String mFid;//	是	原文件ID

    @SerializedName("bid")
    public String mBaseId;//	是	保存到目标文件所在栋目ID

    /**
     * The owner id is named ownerId here but uid in ShareFileParam.
     */
    @SerializedName("ownerId")
    public String mUid;//	否	转发需要提交原文件所有者ID
}
