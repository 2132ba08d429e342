/*
 * Holds one recommend-chat entry (type, peer uid, base id, nickname, avatar, draft, status, create
 * time) and makes it Parcelable so it can travel in an Intent extra; MessageActivity reads uid,
 * avatar and nickname from it when started with fromType 5.
 */
package com.leo.privacyshare.chat;

import android.os.Parcel;
import android.os.Parcelable;

public class RecommendChatBean implements Parcelable {
    // 消息类型
    private int type;
    private String uid;
    private String baseId;
    private String nickname;
    private String avatar;
    private String draft;
    // not written to the parcel
    private int status;
    private long createTime;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public String getDraft() {
        return draft;
    }

    public void setDraft(String draft) {
        this.draft = draft;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getBaseId() {
        return baseId;
    }

    public void setBaseId(String baseId) {
        this.baseId = baseId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes type, baseId, uid, nickname, avatar, draft and createTime in this order, which
        // the Parcel constructor must read back in exactly the same order, or the fields shift
        // into each other.
        dest.writeInt(this.type);
        dest.writeString(this.baseId);
        dest.writeString(this.uid);
        dest.writeString(this.nickname);
        dest.writeString(this.avatar);
        dest.writeString(this.draft);
        dest.writeLong(this.createTime);
    }

    public RecommendChatBean() {
    }

    /**
     * Reads fields in the order writeToParcel wrote them; status is not restored, so an
     * unparcelled copy always has status 0.
     */
    protected RecommendChatBean(Parcel in) {
        this.type = in.readInt();
        this.baseId = in.readString();
        this.uid = in.readString();
        this.nickname = in.readString();
        this.avatar = in.readString();
        this.draft = in.readString();
        this.createTime = in.readLong();
    }

    /**
     * Android uses this field to rebuild instances from a Parcel; newArray returns an array of
     * nulls of the given size.
     */
    public static final Creator<RecommendChatBean> CREATOR = new Creator<RecommendChatBean>() {
        public RecommendChatBean createFromParcel(Parcel source) {
            return new RecommendChatBean(source);
        }

        public RecommendChatBean[] newArray(int size) {
            return new RecommendChatBean[size];
        }
    };
}
