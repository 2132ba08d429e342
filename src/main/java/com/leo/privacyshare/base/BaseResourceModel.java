/*
 * Gson target for one uploaded resource: ids, file and thumbnail references, hash, size, type,
 * video length, like, share and save counts, and upload time. Each field takes its value from the
 * JSON key in its @SerializedName.
 */
package com.leo.privacyshare.base;

import com.google.gson.annotations.SerializedName;

public class BaseResourceModel {
    @SerializedName("id") public String mId;
    @SerializedName("name") public String mName;
    @SerializedName("uid") public String mUid;
    @SerializedName("desc") public String mDesc;
    @SerializedName("thumb") public String mThumb;
    @SerializedName("file") public String mFile;
    @SerializedName("hash") public String mHash;
    @SerializedName("length") public long mLength;
    @SerializedName("type") public int mType;
    @SerializedName("video_length") public long mVideoLength;
    @SerializedName("liked") public boolean mLiked;
    @SerializedName("nLiked") public int mLikeCount;
    @SerializedName("nShare") public long mShareCount;
    @SerializedName("tsUpload") public long mTsUpload;
    @SerializedName("nSaved") public int mSaveCount;

}
