/*
 * Turns chosen assets into UploadItems and starts them. Each entry point builds the list on a
 * background AsyncTask, skipping paths with no file, then saves the batch to the upload cache in
 * one transaction. onPostExecute then registers each item with ConfigSyncer, starts it and calls
 * the callback once. The two entry points differ only in how the asset type is chosen and in the
 * from-local flag.
 */
package com.leo.privacyshare.manager.upload;

import android.os.AsyncTask;

import com.leo.privacyshare.ConfigSyncer;
import com.leo.privacyshare.asset.AssetBean;
import com.leo.privacyshare.database.UploadCacheDao;
import com.leo.privacyshare.utils.FileTypeUtils;
import com.leo.privacyshare.utils.VideoUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public enum UploadManager {
    Instance;

    public interface CompletionCallback {
        public void onComplete();
    }

    /**
     * Each call replaces this field with its own task; an earlier task is not stopped.
     */
    private AsyncTask task;

    public void startUpload(final List<AssetBean> assets, final String id, final CompletionCallback callback) {
        task = new AsyncTask() {

            @Override
            protected Object doInBackground(Object... arg0) {
                List<UploadItem> items = new ArrayList<UploadItem>();

                // Missing files are dropped silently, so the batch may be smaller than the asset
                // list, and even an empty batch still reaches onComplete.
                for (AssetBean img : assets) {
                    File file = new File(img.getPath());
                    if (file.exists()) {
                        UploadItem item = new UploadItem();

                        // The GIF check comes first, .leotmi and .xtmi give 0, and anything else
                        // is typed 1 and has its video length read.
                        if (FileTypeUtils.isGif(img.getPath())) {
                            item.setAssetType(3);
                        } else if (img.getPath().endsWith(".leotmi")
                                || img.getPath().endsWith(".xtmi")) {
                            item.setAssetType(0);
                        } else {
                            item.setAssetType(1);
                            item.setVideoLength(VideoUtils.getVideoDuration(img.getPath()));
                        }

                        item.setPath(img.getPath());
                        item.setBaseId(id);
                        item.setTotalBytes(file.length());
                        // For example, a clock of 5000 gives ids 5000_0 and 5000_1. The index
                        // comes from the list size, so skipped files leave no gap, and ids in one
                        // batch differ even within one millisecond.
                        item.setId(System.currentTimeMillis() + "_" + items.size());

                        items.add(item);
                    }
                }

                // The items already have ids, so their workers do not insert a second row.
                UploadCacheDao.INSTANCE.insertAll(items);

                return items;
            }

            @Override
            protected void onPostExecute(Object items) {
                super.onPostExecute(items);
                for (UploadItem item : (List<UploadItem>) items) {
                    ConfigSyncer.Instance.addUploadItem(item);

                    item.start();
                }

                // callback must not be null; it is called once, after start() has been called on
                // every item.
                callback.onComplete();
            }

        };
        
        task.execute();
    }

    public void startUploadWithType(final List<AssetBean> assets, final String id, final CompletionCallback callback, final boolean isTimeCapsule) {
        task = new AsyncTask() {

            @Override
            protected Object doInBackground(Object... arg0) {
                List<UploadItem> items = new ArrayList<UploadItem>();

                for (AssetBean img : assets) {
                    File file = new File(img.getPath());
                    if (file.exists()) {
                        UploadItem item = new UploadItem();
                        // The type comes straight from the asset's index, and only index 1 has its
                        // video length read.
                        item.setAssetType(img.getIndex());
                        item.setPath(img.getPath());
                        item.setBaseId(id);
                        item.setTotalBytes(file.length());
                        item.setFromLocal(true);
                        item.setId(System.currentTimeMillis() + "_" + items.size());
                        if (img.getIndex() == 1) {
                            item.setVideoLength(VideoUtils.getVideoDuration(img.getPath()));
                        }
                        items.add(item);
                    }
                }

                UploadCacheDao.INSTANCE.insertAll(items);

                return items;
            }

            @Override
            protected void onPostExecute(Object items) {
                super.onPostExecute(items);

                for (UploadItem item : (List<UploadItem>) items) {
                    ConfigSyncer.Instance.addUploadItem(item);

                    item.start();
                }

                callback.onComplete();
            }

        };

        task.execute();
    }
}
