package com.leo.network.param;

import com.google.gson.a.c;

import java.util.Map;

public class DeleteResourceParam {

    @c(a = "fid")
    public String mFileId;

    /**
     * A string-to-string map, so non-string values must be turned into text first.
     */
    @c(a = "data")
    public Map<String, String> mMap;
}
