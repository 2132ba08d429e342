/*
 * Gson fills these public fields from the JSON keys named in each @SerializedName when a base's
 * detail is parsed. Keys missing from the JSON leave the Java defaults in place: null, 0 or false.
 */
package com.leo.privacyshare.base;

import com.google.gson.annotations.SerializedName;

public class BaseDetailModel {
    @SerializedName("id")
    public String mId;
    @SerializedName("name")
    public String mName;
    @SerializedName("desc")
    public String mDesc;
    @SerializedName("info")
    public String mInfo;
    @SerializedName("owner")
    public String mOwner;
    @SerializedName("ownerId")
    public String mOwnerId;
    @SerializedName("mode")
    public int mMode;
    @SerializedName("baseType")
    public int mBaseType;
    @SerializedName("needShare")
    public int mNeedShare;
    @SerializedName("authRole")
    public int mAuthRole;
    @SerializedName("authUpload")
    public boolean mAuthUpload;
    @SerializedName("authPublic")
    public boolean mAuthPublic;
    /**
     * The n-prefixed fields are counts taken from keys of the same names.
     */
    @SerializedName("nFiles")
    public int nFiles;
    @SerializedName("nVisitors")
    public int nVisitors;
    @SerializedName("nUsers")
    public int nUsers;
    @SerializedName("thumb") public String mThumb;
    @SerializedName("code")
    public String mCode;
}
