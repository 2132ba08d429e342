package com.leo.network.param;

import com.google.gson.a.c;

public class GetBasesParam {

    @c(a = "id")
    public String mBaseId;

    /**
     * These are Strings, matching the String detail and visit queries on /bases/show.
     */
    @c(a = "detail")
    public String mDetail;

    @c(a = "page")
    public int mPage;

    @c(a = "page_size")
    public int mPageSize;

    @c(a = "visit")
    public String mVisit;
}
