/*
 * Request body for file deletion: the file id as fid, plus a string map under data.
 */
package com.leo.network.param;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class DeleteResourceParam {

    @SerializedName("fid")
    public String mFileId;

    @SerializedName("data")
    public Map<String, String> mMap;
}
