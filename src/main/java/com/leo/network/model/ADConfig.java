/*
 * Holds the ad-slot switch response that Gson fills from JSON. @SerializedName maps each versioned
 * server key onto a plain int field, and the msg and code fields come from the same payload. Per
 * the field comments, each slot value is 0 for off and 1 for on. Because the fields are primitive
 * ints, a key missing from the JSON leaves its field at 0, which reads as off.
 */
package com.leo.network.model;

import com.google.gson.annotations.SerializedName;

public class ADConfig {
    //albumlist_v1 相册广告：0:关闭1:打开
    @SerializedName("albumlist_v1")
    private int albumlist;

    //baseflow_first_v1 信息流1st广告：0:关闭1:打开
    @SerializedName("baseflow_first_v1")
    private int baseflowFirst;

    //baseflow_other_v1 信息流其他广告：0:关闭1:打开
    @SerializedName("baseflow_other_v1")
    private int baseflowOther;

    //discovery_banner_v1 顶部Banner广告：0:关闭1:打开
    @SerializedName("discovery_banner_v1")
    private int discoveryBanner;

    //download_result_v1 下载结束广告：0:关闭1:打开
    @SerializedName("download_result_v1")
    private int downloadResult;

    /**
     * Server message text; it stays null when the response has no msg key.
     */
    @SerializedName("msg")
    private String msg;

    /**
     * Status code from the same JSON object. It defaults to 0 when the key is missing, so absence
     * cannot be told apart from an explicit zero.
     */
    @SerializedName("code")
    private int code;

    public int getAlbumlist() {
        return albumlist;
    }

    public void setAlbumlist(int albumlist) {
        this.albumlist = albumlist;
    }

    public int getBaseflowFirst() {
        return baseflowFirst;
    }

    public void setBaseflowFirst(int baseflowFirst) {
        this.baseflowFirst = baseflowFirst;
    }

    public int getBaseflowOther() {
        return baseflowOther;
    }

    public void setBaseflowOther(int baseflowOther) {
        this.baseflowOther = baseflowOther;
    }

    public int getDiscoveryBanner() {
        return discoveryBanner;
    }

    public void setDiscoveryBanner(int discoveryBanner) {
        this.discoveryBanner = discoveryBanner;
    }

    public int getDownloadResult() {
        return downloadResult;
    }

    public void setDownloadResult(int downloadResult) {
        this.downloadResult = downloadResult;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
