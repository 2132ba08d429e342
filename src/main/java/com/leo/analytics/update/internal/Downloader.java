/*
 * startDownload checks the url and file name, resets the cancel flag and runs download on a new
 * thread. That thread reports only through UpdateManager callbacks. The resume point is saved with
 * UpdateHelper.setCompleteSize when a download finishes, is cancelled or fails. mCompleteSize is
 * volatile, so getCurrentCompleteSize on another thread sees the worker's latest count.
 */
package com.leo.analytics.update.internal;

import android.text.TextUtils;

import com.leo.analytics.internal.util.Debug;
import com.leo.analytics.update.UpdateManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import com.leo.network.ServerSetting;

/**
 * Downloads the update APK on a worker thread, resuming from the bytes already on disk with a
 * Range request, and reports progress, done, failure and cancel to the UpdateManager. A broken
 * transfer is retried through UpdateManager.onInternalRetryDownload.
 */
public class Downloader {

    private static final String TAG = "Downloader";
    /**
     * retryOrFail asks for at most three retries until a call with firstTry true resets the count;
     * after that, a failure goes to onDownloadFailed.
     */
    private static final int MAX_RETRY = 3;
    private static final int RETRY_DELAY = 5000;

    private final UpdateManager mManager;
    private final UpdateHelper mHelper;
    private volatile boolean mCancelled;
    private volatile int mCompleteSize;
    private int mRetryCount;
    private Thread mThread;

    public Downloader(UpdateManager manager, UpdateHelper helper) {
        mManager = manager;
        mHelper = helper;
    }

    public int startDownload(String url, String file, int total, int done) {
        return startDownload(url, file, total, done, true, 0);
    }

    /**
     * @param firstTry false for an automatic retry, which keeps the retry count
     * @param delay    milliseconds to wait before connecting
     * @return 0 when the download thread started, -1 for a missing url or file name
     */
    public synchronized int startDownload(final String url, final String file, final int total,
            final int done, boolean firstTry, final int delay) {
        // Returns before any state changes, so a bad call leaves the counters of an earlier
        // download as they were.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(file)) {
            return -1;
        }
        if (firstTry) {
            mRetryCount = 0;
        }
        // Cleared on every start, so an earlier cancel does not stop this download.
        mCancelled = false;
        mCompleteSize = done;
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                download(url, file, total, done, delay);
            }
        }, "update-downloader");
        mThread.start();
        return 0;
    }

    private void download(String url, String fileName, int total, int done, int delay) {
        HttpURLConnection conn = null;
        try {
            if (delay > 0) {
                Thread.sleep(delay);
            }
            // A cancel made during the delay ends the download here, before it connects.
            if (mCancelled) {
                mManager.onCancelDownloadDone();
                return;
            }
            File file = new File(fileName);
            file.getParentFile().mkdirs();
            conn = (HttpURLConnection) new URL(ServerSetting.rewrite(url)).openConnection();
            // Allows 15 s to connect and 25 s between reads; a timeout throws and goes to
            // retryOrFail.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(25000);
            // Asks only for the bytes after done; for example, done = 40960 sends "bytes=40960-".
            if (done > 0) {
                conn.setRequestProperty("Range", "bytes=" + done + "-");
            }
            int code = conn.getResponseCode();
            // Only 200 (full body) and 206 (partial body) are accepted. Any other code counts as a
            // failure and may be retried.
            if (code != 200 && code != 206) {
                throw new java.io.IOException("http " + code);
            }
            // A 200 means the server ignored the range and is sending the whole file, so writing
            // restarts at byte 0.
            if (code == 200) {
                done = 0;
            }
            try (InputStream in = conn.getInputStream();
                 RandomAccessFile out = new RandomAccessFile(file, "rw")) {
                // Sets the file to exactly done bytes, dropping anything beyond that, and then
                // writes from there.
                out.setLength(done);
                out.seek(done);
                byte[] buf = new byte[8192];
                int n;
                int lastPercent = -1;
                while ((n = in.read(buf)) != -1) {
                    // Cancel is checked once per buffer; at that point mCompleteSize equals done
                    // and is saved as the resume point.
                    if (mCancelled) {
                        mHelper.setCompleteSize(mCompleteSize);
                        mManager.onCancelDownloadDone();
                        return;
                    }
                    out.write(buf, 0, n);
                    done += n;
                    mCompleteSize = done;
                    // Long math keeps done * 100 from overflowing int above about 21 MB. For
                    // example, 5242880 of 10485760 gives 50. Progress is reported only when the
                    // whole percent changes, so with total 0 it is reported once.
                    int percent = total > 0 ? (int) ((long) done * 100 / total) : 0;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        mManager.onProgress(done, total);
                    }
                }
            }
            mHelper.setCompleteSize(done);
            // A stream that ends short of total is retried like an error. With total 0 or less,
            // any stream that finishes counts as done.
            if (done >= total) {
                mManager.onDownloadDone(total, done);
            } else {
                retryOrFail(url, done);
            }
        } catch (InterruptedException e) {
            mManager.onCancelDownloadDone();
        } catch (Exception e) {
            Debug.e(TAG, "download failed: " + e);
            // Saves the last count the worker reached, so a retry resumes from there.
            mHelper.setCompleteSize(mCompleteSize);
            retryOrFail(url, mCompleteSize);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void retryOrFail(String url, int done) {
        // After a cancel, or once three retries are used up, the failure goes to onDownloadFailed.
        if (!mCancelled && mRetryCount < MAX_RETRY) {
            mRetryCount++;
            mManager.onInternalRetryDownload(mRetryCount, done, url, RETRY_DELAY);
        } else {
            mManager.onDownloadFailed();
        }
    }

    public void cancelDownload() {
        // Only sets the flag. The worker notices it after its delay or when its next read returns,
        // then calls onCancelDownloadDone.
        mCancelled = true;
    }

    public int getCurrentCompleteSize() {
        return mCompleteSize;
    }

    /**
     * Fetches the release notes the update answer points to; empty when there are none.
     */
    public static String getUpdateContent(String url) {
        // Blocks the calling thread on the network, so it must not run on the main thread. An
        // empty url, a status other than 200, or any error gives "".
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(ServerSetting.rewrite(url)).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(25000);
            if (conn.getResponseCode() != 200) {
                return "";
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) != -1) {
                    bos.write(buf, 0, n);
                }
            }
            return bos.toString("UTF-8");
        } catch (Exception e) {
            Debug.e(TAG, "get update content failed: " + e);
            return "";
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
