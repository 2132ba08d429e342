package com.leo.platformlib.tools;

import com.leo.platformlib.business.request.Campaign;
import com.leo.platformlib.business.request.engine.BaseNativeAd;

import java.io.File;
import java.util.LinkedList;

class PreviewDownloadCallback implements FileDownloader.DownloadListener {

    final PreviewDownloadTask task;

    PreviewDownloadCallback(PreviewDownloadTask task) {
        this.task = task;
    }

    @Override
    public void onDownloadSuccess(String tempFilePath) {
        String suffix = HashUtils.getSuffix(tempFilePath);
        File file = new File(tempFilePath);
        // The new path is the temp path + "." + suffix. The URL below rebuilds the same string, so
        // the two must stay identical. The result of renameTo is not checked.
        file.renameTo(new File(tempFilePath.concat(".").concat(suffix)));
        if (task.loader.cache.getAds().get(task.loader.key) != null) {
            for (BaseNativeAd ad : (LinkedList<BaseNativeAd>) task.loader.cache.getAds().get(task.loader.key)) {
                if (StringHashUtils.hash(ad.toString()).equals(StringHashUtils.hash(task.nativeAd.toString()))) {
                    for (Campaign campaign : ad.getData()) {
                        // A campaign matches only when its app name, image URL, type and
                        // description all equal those of the task's campaign.
                        if (campaign.getAppName().equals(task.campaign.getAppName()) && campaign.getImageUrl().equals(task.campaign.getImageUrl()) && campaign.getType() == task.campaign.getType() && campaign.getDescription().equals(task.campaign.getDescription())) {
                            ReflectUtils.setField(campaign, "mPreviewUrl", "file://" + tempFilePath.concat(".").concat(suffix));
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onDownloadError(String message) {
        Debug.d("AD_LOG_PL", "download error " + message);
    }

}
