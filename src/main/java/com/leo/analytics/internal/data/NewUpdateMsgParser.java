/*
 * Turns one update entry from the server's JSON into a serializable value object. The constructor
 * decides the update type from content_url and release_type, reads the version fields, and takes
 * the Google Play and direct APK links from the first two entries of the download array. The
 * description text is fetched through Downloader.getUpdateContent. equals and hashCode cover the
 * same eight fields, with ver required to be non-null.
 */
package com.leo.analytics.internal.data;

import android.text.TextUtils;

import com.leo.analytics.update.internal.Downloader;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>
 * 这个类是更新消息的解析类。服务器返回的消息是JSON串，
 * 这个类根据指定的key解析出需要的值
 */
public class NewUpdateMsgParser implements Serializable{
    // 最新版本号
    private String ver;
    // 更新文件的 google play uri
    private String gp ;
    // 更新文件 uri
    private String apk;
    // 更新的版本描述信息
    private String desc;
    //版本code
    private int vc ;

    /**
     * Read from "size"; 0 when the key is absent.
     */
    private int size;
    //更新类型
    private String updateType;
    /**
     * The constructor never fills this, so it is null unless setMd5 is called.
     */
    private String md5;

    public NewUpdateMsgParser(JSONObject json) {

        // optString returns an empty string for a missing key, so the emptiness checks below cover
        // both absent and blank URLs.
        String des_url = json.optString("content_url");
        int release_type = json.optInt("release_type");
        // Examples: an empty content_url gives "no" whatever release_type is. A non-empty URL with
        // release_type 1 gives "yes", and with 3 gives "force". Any other release_type, including
        // 0 for a missing key, leaves updateType null.
        if(TextUtils.isEmpty(des_url)){
            updateType = "no";
        }
        if(!TextUtils.isEmpty(des_url) && release_type ==1){
            updateType = "yes";
        }
        if(!TextUtils.isEmpty(des_url) && release_type ==3){
            updateType = "force";
        }

        ver = json.optString("version");
        vc = json.optInt("v_code");
        size = json.optInt("size");
        // Entry 0 supplies the Google Play link and entry 1 the direct APK link. With a
        // one-element array, optJSONObject(1) returns null and apk stays null.
        JSONArray download = json.optJSONArray("download");
        if(download!=null && download.length()>0){
            JSONObject jsonObject = download.optJSONObject(0);
            if (jsonObject != null) {
                gp = jsonObject.optString("url");
            }
            jsonObject = download.optJSONObject(1);
            if (jsonObject != null) {
                apk = jsonObject.optString("url");
            }
        }
        // The description is whatever Downloader.getUpdateContent returns for the content URL, and
        // it is called even when that URL is empty.
        desc = Downloader.getUpdateContent(des_url);
    }

    public String getVer() {
        return ver;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    public int getVerCode() {
        return vc;
    }

    public void setVerCode(int verCode) {
        this.vc = verCode;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getGp() {
        return gp;
    }

    public void setGp(String gp) {
        this.gp = gp;
    }

    public String getApk() {
        return apk;
    }

    public void setApk(String apk) {
        this.apk = apk;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getUpdateType() {
        return updateType;
    }

    public void setUpdateType(String pUpdateType) {
        this.updateType = pUpdateType;
    }

    @Override
    public String toString() {
        return "NewUpdateMsgParser{" +
                "ver='" + ver + '\'' +
                ", vc=" + vc +
                ", md5='" + md5 + '\'' +
                ", size=" + size +
                ", gp='" + gp + '\'' +
                ", apk='" + apk + '\'' +
                ", desc='" + desc + '\'' +
                ", updateType='" + updateType + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object obj) {
        if(this == obj)return true;

        if(obj instanceof  NewUpdateMsgParser){
            NewUpdateMsgParser c = (NewUpdateMsgParser)obj;
            // ver uses String.equals while the other strings use the null-tolerant
            // TextUtils.equals. The constructor keeps ver non-null because optString falls back to
            // an empty string, but setVer(null) would break this.
            return vc == c.vc && size == c.size
                    && ver.equals(c.ver)
                    && TextUtils.equals(md5, c.md5)
                    && TextUtils.equals(gp, c.gp)
                    && TextUtils.equals(apk, c.apk)
                    && TextUtils.equals(desc, c.desc)
                    && TextUtils.equals(updateType, c.updateType);

        }
        return false;
    }

    @Override
    public int hashCode() {
        // Starts from ver.hashCode(), so the same non-null rule for ver applies. The other fields
        // use the same null handling as equals.
        int result = ver.hashCode();
        result = 31 * result + vc;
        result = 31 * result + (md5 == null ? 0 : md5.hashCode());
        result = 31 * result + size;
        result = 31 * result + (gp == null ? 0 : gp.hashCode());
        result = 31 * result + (apk == null ? 0 : apk.hashCode());
        result = 31 * result + (desc == null ? 0 : desc.hashCode());
        result = 31 * result + (updateType == null ? 0 : updateType.hashCode());
        return result;
    }
}
