/*
 * Describes one tag category sent by the server. Gson binds the category, categoryName and img
 * keys to private fields, and the accessors use different names from those keys, so renaming a
 * field leaves the wire format unchanged.
 */
package com.leo.network.model;

import com.google.gson.annotations.SerializedName;

/**
 * 标签分类
 */

public class ClassifyBean {
    @SerializedName("category")
    private String mCategory;

    @SerializedName("categoryName")
    private String mClassifyName;

    @SerializedName("img")
    private String mClassifyUrl;

    public String getmCategory() {
        return mCategory;
    }

    public void setmCategory(String mCategory) {
        this.mCategory = mCategory;
    }

    public String getmClassifyName() {
        return mClassifyName;
    }

    public void setmClassifyName(String mClassifyName) {
        this.mClassifyName = mClassifyName;
    }

    public String getmClassifyUrl() {
        return mClassifyUrl;
    }

    public void setmClassifyUrl(String mClassifyUrl) {
        this.mClassifyUrl = mClassifyUrl;
    }
}
