/*
 * Groups the query values for fetching a base: id, detail flag, page number, page size and visit,
 * each under its server key.
 */
package com.leo.network.param;

import com.google.gson.annotations.SerializedName;

public class GetBasesParam {

    @SerializedName("id")
    public String mBaseId;

    @SerializedName("detail")
    public String mDetail;

    @SerializedName("page")
    public int mPage;

    @SerializedName("page_size")
    public int mPageSize;

    @SerializedName("visit")
    public String mVisit;
}
