/*
 * Body for updating a file: its id as fid, plus a data map of the changed fields.
 */
package com.leo.network.param;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class UpdateFileParam {

    @SerializedName("fid")
    public String mFid;//	是	目标文件ID

    @SerializedName("data")
    public Map<String, String> mMap;//	是	文件名、描述
}
