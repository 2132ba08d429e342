/*
 * Carries one upload's settings and progress, and runs the upload. start() makes a fresh
 * CancelToken and executes an UploadWorker, which gives the item an id and a cache row if it has
 * none, then hands the file to an AvatarUploader. The uploader's status callbacks update the cache
 * and ConfigSyncer. Each callback also goes through publishProgress to onProgressUpdate, which
 * stores the percent and byte count and forwards the item and status to the ItemCallback.
 */
package com.leo.privacyshare.manager.upload;

import android.text.TextUtils;

import com.leo.privacyshare.BaseTask;
import com.leo.privacyshare.ConfigSyncer;
import com.leo.privacyshare.account.protocol.AccountClient;
import com.leo.privacyshare.database.UploadCacheDao;
import com.leo.privacyshare.sdk.SdkWrapper;
import com.leo.privacyshare.utils.AppLog;

import java.io.File;

public final class UploadItem {
    private String id, baseId, path, desc = "";
    private int progress, assetType;
    private long uploadedBytes, totalBytes, videoLength;
    private ItemCallback callback;
    private boolean finished = false;
    private boolean fromLocal = false;
    /**
     * Left package-visible so the worker's listener can read it directly.
     */
    boolean failed = false;
    /**
     * Replaced on every start(); calling cancel() before any start does nothing.
     */
    private CancelToken cancelToken;
    /** The last id given to an item started without one. */
    private static long lastId;

    public long getVideoLength() {
        return videoLength;
    }

    public void setVideoLength(long videoLength) {
        this.videoLength = videoLength;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public boolean isFailed() {
        return failed;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    public boolean isFromLocal() {
        return fromLocal;
    }

    public void setFromLocal(boolean fromLocal) {
        this.fromLocal = fromLocal;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getAssetType() {
        return assetType;
    }

    public void setAssetType(int assetType) {
        this.assetType = assetType;
    }

    public long getUploadedBytes() {
        return uploadedBytes;
    }

    public void setUploadedBytes(long uploadedBytes) {
        this.uploadedBytes = uploadedBytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public String getBaseId() {
        return baseId;
    }

    public void setBaseId(String baseId) {
        this.baseId = baseId;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    /**
     * The argument is not read; any call marks the item finished.
     */
    public void markFinished(boolean done) {
        this.finished = true;
    }


    public void setCallback(ItemCallback callback) {
        this.callback = callback;
    }

    public interface ItemCallback {
        void onProgress(UploadItem item, int status);
    }

    /**
     * A second call makes a new token and worker, and cancel() then reaches only the newest token.
     */
    public void start() {
        cancelToken = new CancelToken();
        new UploadWorker().execute(this);
    }

    public void cancel() {
        if (cancelToken != null) {
            cancelToken.cancel();
        }
    }

    final class UploadWorker extends BaseTask<UploadItem, Integer, Object> {
        UploadItem item;

        @Override
        protected final Object doInBackground(Object... params) {
            // Only the first item passed is used.
            UploadItem[] items = (UploadItem[]) params;
            if (items != null) {
                item = items[0];
                AppLog.verbose("upload", " id = " + item.getId());

                // An item with no id gets a millisecond timestamp id and its cache row here; one
                // started in the same millisecond as another takes the next millisecond, so no two
                // share a row. Items built by UploadManager already have both.
                if (TextUtils.isEmpty(item.getId())) {
                    synchronized (UploadItem.class) {
                        // For example, lastId 1000 with the clock still at 1000 gives 1001, while
                        // a clock at 1500 gives 1500.
                        lastId = Math.max(lastId + 1, System.currentTimeMillis());
                        item.setId(String.valueOf(lastId));
                    }

                    // The row is written after the id is set, since _id is the key that the later
                    // delete and fail update use.
                    UploadCacheDao.INSTANCE.insert(item);
                }
            }

            File file = new File(item.getPath());

            if (!TextUtils.isEmpty(item.getDesc())) {
                SdkWrapper.onEvent("shrP_text");
            }

            String userId = AccountClient.getInstance().getAccount().getUserId();
            // baseId is the enclosing item's field; start() runs the worker on that same item.
            AvatarUploader uploader = new AvatarUploader(cancelToken, userId, item.getPath(), item.getDesc(),
                    item.getAssetType(), baseId, item.isFromLocal(), item.getVideoLength(), new ProgressListener() {

                @Override
                public void onProgress(int status, int progress) {
                    // Status 2 is success: the cache row is deleted so queryAll no longer lists
                    // the item, and ConfigSyncer is told.
                    if (status == 2) {
                        SdkWrapper.onEvent("shrP_upl_success");

                        AppLog.verbose("upload", " count = " + BaseTask.getTaskCount());

                        long remove = UploadCacheDao.INSTANCE.deleteById(item.getId());
                        AppLog.verbose("upload", " count = ret = " + remove + " id = " + item.getId());

                        ConfigSyncer.Instance.onUploadSuccess(item);
                    }

                    AppLog.verbose("upload", "name = " + item.getPath() + " progress = " + progress);

                    // Status -1 is failure: the flag is set and persisted, where it is stored as
                    // 0.
                    if (status == -1) {
                        AppLog.verbose("upload", "name1 = " + item.getPath());
                        ConfigSyncer.Instance.onUploadFailed(item);
                        item.setFailed(true);
                        UploadCacheDao.INSTANCE.updateFailStatus(item.getId(), item.failed);
                    }

                    if (status == Integer.parseInt("401")) {
                        AccountClient.getInstance().logout();
                    }

                    // Percent goes first and status second, the order in which onProgressUpdate
                    // reads them.
                    publishProgress(new Integer[] {progress, status});
                }
            });
            uploader.uploadAsync();

            return null;
        }

        @Override
        protected final void onProgressUpdate(Object... progress) {
            Integer[] radios = (Integer[]) progress;
            super.onProgressUpdate(progress);

            int percent = radios[0];
            int status = radios[1];

            item.setProgress(percent);
            // The int percent is widened by the long total before multiplying, so large files do
            // not overflow; for example, 40 of 2,000,000 bytes gives 800,000.
            item.setUploadedBytes(percent * item.getTotalBytes() / 100);

            if (callback != null) {
                callback.onProgress(item, status);
            }

            // Only a report of exactly 100 marks the item finished, whatever the status.
            if (percent == 100) {
                item.markFinished(true);
            }
        }
    }
}
