package com.leo.privacyshare;

import com.leo.privacyshare.database.UploadCacheDao;
import com.leo.privacyshare.manager.upload.UploadItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The in-memory registry of uploads not yet finished, kept in step with the upload cache table.
 * Listeners hear of every change on the thread that made it.
 */
public enum ConfigSyncer {
    Instance;

    private final List<UploadItem> uploads = new CopyOnWriteArrayList<>();
    private final List<ChangeListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Loads the cached uploads not yet in the registry. Those not marked failed were cut off
     * and start again; failed ones wait for a retry.
     */
    public void startSync() {
        for (UploadItem item : UploadCacheDao.INSTANCE.queryAll()) {
            if (find(item.getId()) != null) {
                continue;
            }
            item.setTotalBytes(new File(item.getPath()).length());
            uploads.add(item);
            if (!item.isFailed()) {
                item.start();
            }
        }
        notifyChange();
    }

    public void addUploadItem(UploadItem item) {
        uploads.add(item);
        notifyChange();
    }

    public void onUploadSuccess(UploadItem item) {
        uploads.remove(item);
        notifyChange();
    }

    public void onUploadFailed(UploadItem item) {
        item.setFailed(true);
        notifyChange();
    }

    public List<UploadItem> getPendingUploads() {
        return new ArrayList<>(uploads);
    }

    public boolean isUploadFailed() {
        for (UploadItem item : uploads) {
            if (item.isFailed()) {
                return true;
            }
        }
        return false;
    }

    public void cancelUpload(UploadItem item) {
        item.cancel();
        removeUpload(item);
    }

    public void removeUpload(UploadItem item) {
        uploads.remove(item);
        notifyChange();
    }

    /** Drops every upload of a base that is gone, with its cached rows. */
    public void removeBaseConfig(String baseId) {
        for (UploadItem item : uploads) {
            if (baseId != null && baseId.equals(item.getBaseId())) {
                item.cancel();
                uploads.remove(item);
            }
        }
        UploadCacheDao.INSTANCE.deleteByBaseId(baseId);
        notifyChange();
    }

    public void addChangeListener(ChangeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeChangeListener(ChangeListener listener) {
        listeners.remove(listener);
    }

    private UploadItem find(String id) {
        for (UploadItem item : uploads) {
            if (id != null && id.equals(item.getId())) {
                return item;
            }
        }
        return null;
    }

    private void notifyChange() {
        for (ChangeListener listener : listeners) {
            listener.onChange();
        }
    }
}
