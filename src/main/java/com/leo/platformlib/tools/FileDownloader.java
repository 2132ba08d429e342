/*
 * Fetches a URL over HTTP into a local file, blocking the calling thread, and tells a listener
 * whether it worked. The URL first passes through ServerSetting.rewrite. Only a 200 response is
 * copied, and failures reach the listener as a message instead of being thrown.
 */
package com.leo.platformlib.tools;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import com.leo.network.ServerSetting;

/**
 * Downloads a URL into a file on the calling thread and reports the result.
 */
public final class FileDownloader {

    public interface DownloadListener {
        void onDownloadSuccess(String filePath);

        void onDownloadError(String message);
    }

    public static void download(String url, String filePath, DownloadListener listener) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(ServerSetting.rewrite(url)).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            // Any status other than 200 ends the download before the output file is opened, so no
            // file is created.
            if (conn.getResponseCode() != 200) {
                listener.onDownloadError("response code:" + conn.getResponseCode());
                return;
            }
            // Both streams are closed before onDownloadSuccess runs, so the file is complete when
            // the listener reads it.
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(filePath)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            }
            listener.onDownloadSuccess(filePath);
        } catch (Exception e) {
            // The message may be null for exceptions that carry none.
            listener.onDownloadError(e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
