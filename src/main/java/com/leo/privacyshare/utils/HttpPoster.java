/*
 * Sends an HTTP POST with two signing headers plus caller-supplied headers, lets the callback
 * stream the body, then reads the response as text. The outcome is reported twice: through
 * callback.onResult and in the returned PostResult, with 0 for success and -1 otherwise.
 */
package com.leo.privacyshare.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import com.leo.privacyshare.account.protocol.AccountClient;
import com.leo.network.ServerSetting;

public class HttpPoster {
    private static final String TAG = HttpPoster.class.getSimpleName();


    public static PostResult post(String url, int method, HashMap<String,String> heards, PostCallback callback) {
        PostResult result = new PostResult();
        result.code = -1;

        HttpURLConnection conn = null;
        try {
            URL u = new URL(ServerSetting.rewrite(url));
            conn = (HttpURLConnection)u.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setConnectTimeout(30 * 1000);
            conn.setReadTimeout(30 * 1000);

            // seq is the current time in milliseconds; the sign header is the MD5 digest of seq,
            // an underscore and the account session.
            String seq = String.valueOf(System.currentTimeMillis());
            String sign = AccountClient.getInstance().getAccount().getSession();
            //添加自定义的参数到头文件里边
            conn.setRequestProperty("X-Leo-seq", seq);
            conn.setRequestProperty("X-Leo-sign", HashUtils.getStringDigest(seq + "_" + sign, "MD5"));

            // These are set after the signing headers, so a caller key with the same name replaces
            // them.
            for (String key: heards.keySet()) {
                conn.setRequestProperty(key, heards.get(key));
                AppLog.verbose(TAG, "Header: " + key + " : " + heards.get(key));
            }
            conn.connect();
            callback.writeBody(conn.getOutputStream());
            MediaFileUtils.closeQuietly(conn.getOutputStream());
            int code = conn.getResponseCode();
            // Any status other than 200, even another 2xx, is a failure, and the response body is
            // not read.
            if (code != HttpURLConnection.HTTP_OK) {
                callback.onResult(-1, "http code = " + code);
                result.message = "http code = " + code;
                return result;
            }

            String response = MediaFileUtils.readStream(conn.getInputStream());
            AppLog.debug(TAG, "code: " + code + ", response: " +response);
            callback.onResult(0, response);

            result.code = 0;
            result.message = "http request success";
            result.response = response;
        } catch (Exception e) {
            AppLog.verbose(TAG, e.getMessage());
            result.message = e.getLocalizedMessage();
            callback.onResult(-1, e.getLocalizedMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return result;
    }

    /**
     * Fields are package-private and filled only by post; code starts at -1 and becomes 0 only on
     * success.
     */
    public static final class PostResult {
        int code;
        String message = "";
        String response = "";

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }

        public String getResponse() {
            return response;
        }
    }

    public interface PostCallback {
        void writeBody(OutputStream os)throws IOException;
        void onResult(int code, String message);
    }
}
