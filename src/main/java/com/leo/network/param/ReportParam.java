package com.leo.network.param;

import com.google.gson.a.c;

public class ReportParam {

    /**
     * Body for a file report, with bid and ownerId beside fid at the top level.
     */
    @c(a = "issue")
    public String mIssue;

    @c(a = "fid")
    public String mFid;

    @c(a = "bid")
    public String mBaseId;

    @c(a = "ownerId")
    public String mOwnerId;
}
