/*
 * Receives a status code and a percent from an uploader.
 */
package com.leo.privacyshare.manager.upload;

public interface ProgressListener {
    public void onProgress(int status, int progress);
}
