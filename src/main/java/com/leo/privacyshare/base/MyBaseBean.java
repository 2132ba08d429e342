/*
 * Holds one shared base's details as a Serializable value, so it can travel in intents and bundles
 * such as the "baseInfo" extra. The JSON constructor copies a network JSONMyBaseBean field by
 * field, and setBaseInfo refreshes an existing instance from another one. The other members are
 * getters and setters plus a few derived reads. authRole takes an AUTHROLE_ constant and starts at
 * not-logged-in, and mBaseType takes a BASE_TYPE_ constant and starts at normal.
 */
package com.leo.privacyshare.base;

import android.text.TextUtils;

import com.leo.network.model.JSONMyBaseBean;
import com.leo.privacyshare.App;
import com.leo.privacyshare.R;

import java.io.Serializable;

public class MyBaseBean implements Serializable {
    public static final int BASE_TYPE_NORMAL = 0;
    public static final int BASE_TYPE_GRAPH_MOVIE = 1;

    /**
     * Role values for authRole; -1 stays in place until a JSON or copied role is set.
     */
    public static final int AUTHROLE_NOLOGIN = -1;
    public static final int AUTHROLE_NOJOIN = 0;
    public static final int AUTHROLE_JOINED = 1;
    public static final int AUTHROLE_ADMIN = 2;
    private String nickName;
    private String avatar;

    private boolean star;
    private String mId = "";
    private String mShareBaseName = "";
    private String mDescription = "";
    private int mShareBaseFileCount = 0;
    private int mShareBaseUserCount = 0;
    private String mOwner = "";
    private int mVisitors = 0;
    private String mThumb = "";
    private String mOwnerId = "";
    private int authRole = AUTHROLE_NOLOGIN;
    private boolean authPublic;
    private boolean authUpload;
    private int mode;
    private String mCode = "";
    /**
     * Kept as an int flag, and isNeedShare treats only 1 as true.
     */
    private int mNeedShare = 0;
    private int mBaseType = BASE_TYPE_NORMAL;
    /**
     * Next-page URL. The JSON constructor never sets it, so it stays empty unless setNextUrl or
     * setBaseInfo supplies one.
     */
    private String mNextUrl = "";

    public String getNickName(){ return nickName; }
    public String getAvatar(){ return avatar; }

    public void setNickName(String nickName){ this.nickName = nickName; }
    public void setAvatar (String avatar){ this.avatar = avatar; }

    public boolean isStar() {
        return star;
    }

    public MyBaseBean(){

    }

    public boolean isNeedShare(){
        return mNeedShare == 1;
    }

    public void setNeedShare(int needShare){
        mNeedShare = needShare;
    }

    /**
     * Copies the JSON fields directly, so null JSON strings replace the empty-string defaults;
     * star becomes true only when the JSON value is 1.
     */
    public MyBaseBean(JSONMyBaseBean bean){
        mId = bean.id;
        mShareBaseName = bean.name;
        mDescription = bean.desc;
        mShareBaseFileCount = bean.nFiles;
        mShareBaseUserCount = bean.nUsers;
        mOwner = bean.owner;
        mVisitors = bean.nVisitors;
        mThumb = bean.thumb;
        mOwnerId = bean.ownerId;
        authRole = bean.authRole;
        authUpload = bean.authUpload;
        authPublic = bean.authPublic;
        mode = bean.mode;
        mCode = bean.code;
        mBaseType = bean.baseType;
        mNeedShare = bean.needShare;


        nickName = bean.nickName;
        avatar = bean.avatar;
        star = bean.star == 1 ? true : false;
    }

    public String getOwnerId() {
        return mOwnerId;
    }

    public void setOwnerId(String ownerId) {
        mOwnerId = ownerId;
    }

    public boolean isAuthPublic() {
        return authPublic;
    }

    public void setAuthPublic(boolean authPublic) {
        this.authPublic = authPublic;
    }

    public boolean isAuthUpload() {
        return authUpload;
    }

    public void setAuthUpload(boolean authUpload) {
        this.authUpload = authUpload;
    }

    /**
     * Copies every field from base except the id, authPublic and star. The description is read
     * through getDescription, so an empty one arrives as the placeholder text. needShare is
     * reduced to 0 or 1, so a source value of 2 becomes 0.
     */
    public void setBaseInfo(MyBaseBean base){
        mOwnerId = base.getOwnerId();
        mOwner = base.getOwner();
        mThumb = base.getThumb();
        mDescription = base.getDescription();
        mVisitors = base.getVisitors();
        mShareBaseFileCount = base.getShareBaseFileCount();
        mShareBaseUserCount = base.getShareBaseUserCount();
        mCode = base.getCode();
        mNextUrl = base.getNextUrl();
        authRole = base.getAuthRole();
        avatar = base.getAvatar();
        nickName = base.getNickName();
        authUpload = base.isAuthUpload();
        mode = base.getMode();

        mBaseType = base.getBaseType();
        mShareBaseName = base.getShareBaseName();
        mNeedShare = base.isNeedShare() ? 1 : 0;
    }

    public int getVisitors() {
        return mVisitors;
    }

    public void setVisitors(int visitors) {
        mVisitors = visitors;
    }

    public String getOwner() {
        return mOwner;
    }

    public void setOwner(String owner) {
        mOwner = owner;
    }

    public int getAuthRole() {
        return authRole;
    }

    public void setAuthRole(int authRole) {
        this.authRole = authRole;
    }

    public String getThumb() {
        return mThumb;
    }

    public void setThumb(String thumb) {
        this.mThumb = thumb;
    }

    public int getShareBaseFileCount() {
        return mShareBaseFileCount;
    }

    public void setShareBaseFileCount(int shareBaseFileCount) {
        this.mShareBaseFileCount = shareBaseFileCount;
    }

    public int getShareBaseUserCount() {
        return mShareBaseUserCount;
    }

    public void setShareBaseUserCount(int shareBaseUserCount) {
        this.mShareBaseUserCount = shareBaseUserCount;
    }

    public String getShareBaseName() {
        return mShareBaseName;
    }

    public void setShareBaseName(String shareBaseName) {
        this.mShareBaseName = shareBaseName;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    /**
     * A null or empty description reads as the null_text string from the application's resources,
     * so this getter never returns an empty value.
     */
    public String getDescription() {
        return TextUtils.isEmpty(mDescription) ?
                App.getInstance().getApplicationContext().getResources().getString(R.string.null_text) : mDescription;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public String getNextUrl() {
        return mNextUrl;
    }

    public void setNextUrl(String nextUrl) {
        this.mNextUrl = nextUrl;
    }

    public String getCode() {
        return mCode;
    }

    /**
     * Puts a space after every character, so "ab" becomes "a b " with a trailing space; a null or
     * empty code is returned unchanged.
     */
    public String getSpaceCode(){
        if(mCode != null && mCode.length()>0){
            StringBuilder sb = new StringBuilder();
            for(int i =0;i<mCode.length();i++){
                sb.append(mCode.charAt(i));
                sb.append(' ');
            }
            return sb.toString();
        }else{
            return mCode;
        }
    }
    public void setCode(String code) {
        this.mCode = code;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getBaseType() {
        return mBaseType;
    }

    public void setBaseType(int baseType) {
        mBaseType = baseType;
    }

    /**
     * True only for BASE_TYPE_GRAPH_MOVIE; normal or any other value returns false.
     */
    public boolean isGraphMovie() {
        return mBaseType == BASE_TYPE_GRAPH_MOVIE;
    }
}
