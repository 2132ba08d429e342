/*
 * Account data object that Gson fills from JSON and can write back to it, with each annotated
 * field bound to the JSON key in its @SerializedName. Because the class has an implicit
 * no-argument constructor, Gson keeps the initializers (empty strings, gender 1, ratio 10, counts
 * 0) for any key the JSON omits. The getters and setters only read and write the public fields, so
 * field access and accessors always agree.
 */
package com.leo.privacyshare.account.protocol;

import com.google.gson.annotations.SerializedName;

public class AccountBean {
    //session
    @SerializedName("sid")
    public String mSessionId = "";

    @SerializedName("uid")
    public String mUserId = "";

    /**
     * Unlike most string fields here, it has no initializer, so it stays null when the JSON has no
     * email key; mBirthday behaves the same way.
     */
    @SerializedName("email")
    public String mUserEmail;

    public String mPassword;

    @SerializedName("gender")
    public int mGender = 1;

    //nickName
    @SerializedName("nickname")
    public String mNickName = "";

    /**
     * Stays 10 if the JSON lacks readUploadRatio.
     */
    @SerializedName("readUploadRatio")
    public int mReadUploadRatio = 10;

    //avatar
    @SerializedName("avatar")
    public String mAvatar = "";

    //like count
    @SerializedName("nLiked")
    public int mLikeCount = 0;

    //save Count
    @SerializedName("nSaved")
    public int mSaveCount = 0;

    /**
     * Also unannotated, so by default it maps to the key mJwt rather than any server-side name.
     */
    public String mJwt = "";

    public String getmJwt() {
        return mJwt;
    }

    public void setmJwt(String mJwt) {
        this.mJwt = mJwt;
    }

    //birthday
    @SerializedName("birthday")
    public String mBirthday;

    /**
     * Defaults to false when contactUploaded is absent.
     */
    @SerializedName("contactUploaded")
    public boolean mIsContactUpload = false;

    public String getBirthday() {
        return mBirthday;
    }

    public void setBirthday(String birthday) {
        this.mBirthday = birthday;
    }

    public int getSaveCount() {
        return mSaveCount;
    }

    public void setSaveCount(int saveCount) {
        this.mSaveCount = saveCount;
    }

    public int getLikeCount() {
        return mLikeCount;
    }

    public void setLikeCount(int likeCount) {
        this.mLikeCount = likeCount;
    }

    public String getAvatar() {
        return mAvatar;
    }

    public void setAvatar(String avatar) {
        this.mAvatar = avatar;
    }

    public boolean getIsContactUpload() {
        return mIsContactUpload;
    }

    public void setIsContactUpload(boolean isContactUpload) {
        this.mIsContactUpload = isContactUpload;
    }

    public void setSession(String session) {
        this.mSessionId = session;
    }

    public String getSession() {
        return mSessionId;
    }

    public void setUserId(String userId) {
        this.mUserId = userId;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserEmail(String userEmail) {
        this.mUserEmail = userEmail;
    }

    public String getUserEmail() {
        return mUserEmail;
    }

    public void setPassword(String password) {
        this.mPassword = password;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setGender(int gender) {
        this.mGender = gender;
    }

    public int getGender() {
        return mGender;
    }

    public void setNickName(String nickName) {
        this.mNickName = nickName;
    }

    public String getNickName() {
        return mNickName;
    }

    public void setReadUploadRatio(int readUploadRatio) {
        this.mReadUploadRatio = readUploadRatio;
    }

    public int getReadUploadRatio() {
        return mReadUploadRatio;
    }
}
