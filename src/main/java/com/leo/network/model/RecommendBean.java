package com.leo.network.model;

import com.google.gson.annotations.SerializedName;

/**
 * 此Bean对应于/bases/recommend接口里的data字段;
 * 未填写个人信息:返回多个Bean字段
 * 已填写个人信息:返回单个Bean字段
 * 也都是返回的碰一碰或递名片的栋目信息
 */
public class RecommendBean {

    //栋目名称
    @SerializedName("name")
    public String mBaseName;

    //栋目邀请码
    @SerializedName("code")
    public String mBaseCode;
}
