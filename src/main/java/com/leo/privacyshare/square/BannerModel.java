/*
 * Gson model of a banner, whose public fields are filled from the JSON keys baseType, dest, id,
 * img and type.
 */
package com.leo.privacyshare.square;

import com.google.gson.annotations.SerializedName;

public class BannerModel
{
    @SerializedName("baseType")
    public int mBaseType;
    @SerializedName("dest")
    public String mDest;
    @SerializedName("id")
    public String mId;
    @SerializedName("img")
    public String mImg;
    @SerializedName("type")
    public int mType;
}
