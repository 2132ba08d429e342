/*
 * Holds one media item's path, title, index, thumbnail path and timestamps as a Serializable
 * value, so it can pass through Java serialization. Apart from getters and setters, the only logic
 * is toString, which reports updateTime and path.
 */
package com.leo.privacyshare.asset;

import java.io.Serializable;

public class AssetBean implements Serializable {
    private static final String TAG = AssetBean.class.getSimpleName();
    private String thumbPath = "";
    private String name;
    private String path;
    private String title = "";
    private int index;
    private long modifiedTime;
    /**
     * -1 stands for an update time that has not been set; toString prints it as "ut=".
     */
    private long updateTime = -1;
    private int sortOrder = 0;
    private long timestamp;
    private boolean selected = false;

    public final long getTimestamp() {
        return timestamp;
    }

    public final void setTimestamp(final long timestamp) {
        this.timestamp = timestamp;
    }

    public AssetBean() {
    }


    /**
     * Assigns only path, index and title from the arguments; every other field keeps its initial
     * value.
     */
    public AssetBean(int sortOrder, boolean selected, String path, int index, String title) {
        this.path = path;
        this.index = index;
        this.title = title;
    }

    public final int getIndex() {
        return index;
    }

    public final void setIndex(int index) {
        this.index = index;
    }

    public final String getPath() {
        return path;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final String getName() {
        return name;
    }

    public final void setThumbPath(String s) {
        thumbPath = s;
    }

    public final String getThumbPath() {
        return thumbPath;
    }

    public final void setModifiedTime(long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    @Override
    public String toString() {
        return "[AssetBean] ut=" + updateTime + "; path=" + path;
    }
}
