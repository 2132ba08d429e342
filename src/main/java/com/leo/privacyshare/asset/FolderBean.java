/*
 * Describes a folder of media items as a Serializable value: its name, path, size, the list of
 * AssetBean items it holds, and the folder's modification time, which setPath reads from the file
 * system.
 */
package com.leo.privacyshare.asset;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class FolderBean implements Serializable {
    private String name;
    private String path;
    private Date lastModified;
    private List<AssetBean> images = new ArrayList<>();
    private long size;

    public final void setSize(long value) {
        size = value;
    }

    public final List<AssetBean> getImages() {
        return images;
    }

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }


    /**
     * Also snapshots the modification time of the file at this path. File.lastModified returns 0
     * for a missing path, which gives the epoch Date, and a later call refreshes the value.
     */
    public final void setPath(String path1) {
        path = path1;
        lastModified = new Date(new File(this.path).lastModified());
    }

    public final Date getLastModified() {
        return lastModified;
    }


    public final int getImageCount() {
        return images.size();
    }
}
