/*
 * Gson target for the square screen: a country string plus banner, category and base lists, each
 * filled from its JSON key; the field mCateGories reads "categories".
 */
package com.leo.network.response;

import com.google.gson.annotations.SerializedName;
import com.leo.network.model.ClassifyBean;
import com.leo.privacyshare.square.BannerModel;
import com.leo.privacyshare.square.SquareBase;

import java.util.List;

public class SquareDataResponse {

    @SerializedName("country")
    public String mCountry;

    @SerializedName("banners")
    public List<BannerModel> mBanners;

    @SerializedName("categories")
    public List<ClassifyBean> mCateGories;

    @SerializedName("bases")
    public List<SquareBase> mBases;
}
