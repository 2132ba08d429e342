/*
 * Body for reporting a file: the reason, the file id, its base id and its owner id.
 */
package com.leo.network.param;

import com.google.gson.annotations.SerializedName;

public class ReportParam {

    @SerializedName("issue")
    public String mIssue;

    @SerializedName("fid")
    public String mFid;

    @SerializedName("bid")
    public String mBaseId;

    @SerializedName("ownerId")
    public String mOwnerId;
}
