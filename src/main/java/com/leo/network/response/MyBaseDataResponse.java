/*
 * Gson target holding only the "list" array, with each element parsed into a JSONMyBaseBean.
 */
package com.leo.network.response;

import com.google.gson.annotations.SerializedName;
import com.leo.network.model.JSONMyBaseBean;

import java.util.List;

public class MyBaseDataResponse {
    @SerializedName("list")
    public List<JSONMyBaseBean> list;
}
