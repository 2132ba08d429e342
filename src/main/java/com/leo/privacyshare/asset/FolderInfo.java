/*
 * Serializable description of a media folder: name, path, cover image path, size and its AssetBean
 * list. getImageCount reports the size of that list, and setPath records the folder's modification
 * time from the file system.
 */
package com.leo.privacyshare.asset;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class FolderInfo implements Serializable {
    private String name;
    private String path;
    private String coverPath;
    private Date lastModified;
    private List<AssetBean> images = new ArrayList<>();
    private long size;

    public final void setSize(long value) {
        size = value;
    }


    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final String getPath() {
        return path;
    }

    /**
     * Reads the modification time when the path is set, so getLastModified reflects the moment of
     * this call. A path that does not exist gives 0 from File.lastModified and so an epoch Date.
     */
    public final void setPath(String path1) {
        path = path1;
        lastModified = new Date(new File(this.path).lastModified());
    }


    public final Date getLastModified() {
        return lastModified;
    }

    public final List<AssetBean> getImages() {
        return images;
    }

    public final int getImageCount() {
        return images.size();
    }

    /**
     * Only stored here; no getter for the cover path is defined in this class.
     */
    public final void setCoverPath(String path1) {
        coverPath = path1;
    }

}
