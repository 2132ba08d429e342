/*
 * Gson target for a paged listing: page info, a next cursor string, the resources on this page and
 * the owning base's detail.
 */
package com.leo.privacyshare.base;

import com.google.gson.annotations.SerializedName;
import com.leo.network.model.JSONPageInfoBean;

import java.util.List;

public class BaseShowInfo {
    @SerializedName("pageInfo") public JSONPageInfoBean mPageInfo;
    @SerializedName("next") public String mNext;
    @SerializedName("list") public List<BaseResourceModel> mList;
    @SerializedName("info") public BaseDetailModel mInfo;
}
