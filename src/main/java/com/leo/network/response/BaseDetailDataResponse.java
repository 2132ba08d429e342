/*
 * Gson target for a detail response that pairs one info object with a list of items, paging info
 * and a "next" string, each filled from its JSON key.
 */
package com.leo.network.response;

import com.google.gson.annotations.SerializedName;
import com.leo.network.model.JSONBaseItemBean;
import com.leo.network.model.JSONMyBaseBean;
import com.leo.network.model.JSONPageInfoBean;

import java.util.List;

public class BaseDetailDataResponse {
    @SerializedName("info")
    public JSONMyBaseBean info;
    @SerializedName("list")
    public List<JSONBaseItemBean> list;
    @SerializedName("pageInfo")
    public JSONPageInfoBean pageInfo;
    @SerializedName("next")
    public String next;
}
