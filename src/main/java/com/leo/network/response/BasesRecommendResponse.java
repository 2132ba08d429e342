/*
 * Gson target for recommendations: the annotations map the JSON keys list, lastesttime and text
 * onto the m-prefixed fields.
 */
package com.leo.network.response;

import com.google.gson.annotations.SerializedName;
import com.leo.network.model.RecommendBean;

import java.util.List;

public class BasesRecommendResponse {

    @SerializedName("list")
    public List<RecommendBean> mRecommends;

    @SerializedName("lastesttime")
    public long mLastTime;

    @SerializedName("text")
    public String mText;
}
