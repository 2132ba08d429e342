/*
 * Static helpers that make blocking HTTP requests and report the outcome only through an
 * HttpCallback. GET and POST go through a new Apache DefaultHttpClient on each call, while file
 * upload uses HttpURLConnection with up to two attempts. Every target URL passes through
 * ServerSetting.rewrite before connecting, but the logs show the URL as given. The POST body
 * depends on the ExchangeData data type: plain string, byte array, form pairs, or a gzipped string
 * further encoded by CommonUtil. The GET and POST methods always return 0, and failures arrive as
 * onReqFailed with the HTTP status, or -1 plus an exception label.
 */
package com.leo.analytics.internal.http;

import com.leo.analytics.internal.data.ExchangeData;
import com.leo.analytics.internal.util.CommonUtil;
import com.leo.analytics.internal.util.Debug;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import com.leo.network.ServerSetting;

/**
 * <p>
 * 这是一个提供http 请求的工具类，支持 post 普通数据、post zip 数据、post 文件以及 get 请求。
 */
public class SDKHttpUtil {
    private static final String TAG = "LeoHttpUtil";

    /**
     * Same as the three-argument form, without the "device" header.
     */
    public static int sendPostHttpReq(ExchangeData exData,
                                      HttpCallback httpCallback) {
        return sendPostHttpReq(exData, httpCallback, null);
    }

    public static int sendGetHttpReq(ExchangeData exData,
                                     HttpCallback httpCallback) {
        // Only the URL of exData is used; any payload it carries is not sent.
        return sendGetHttpReq(exData.getURL(), httpCallback);
    }

    public static int sendGetHttpReq(String url, HttpCallback httpCallback) {
        HttpGet httpGet = null;
        try {
            HttpClient client = new DefaultHttpClient();

            // Sets a 15 s connect timeout and a 25 s socket read timeout through raw parameter
            // names on a client built just for this request.
            client.getParams().setParameter("http.connection.timeout", 15000);
            client.getParams().setParameter("http.socket.timeout", 25000);

            httpGet = new HttpGet(ServerSetting.rewrite(url));

            HttpResponse httpRespose = client.execute(httpGet);
            int code = httpRespose.getStatusLine().getStatusCode();
            Debug.d(TAG, "the code is : " + code);
            // Only 200 counts as success. Any other status, such as 201 or 204, passes the code
            // and reason phrase to onReqFailed.
            if (code == 200) {
                Debug.d(TAG, "[" + url + "] receive 200 OK");
                String jsonStr = EntityUtils.toString(httpRespose.getEntity());
                httpCallback.onReqSuccessed(jsonStr);
            } else {
                String strMsg = httpRespose.getStatusLine().getReasonPhrase();
                httpCallback.onReqFailed(code, strMsg);
            }
        } catch (ConnectTimeoutException e) {
            httpCallback.onReqFailed(-1, "ConnectTimeoutException");
        } catch (UnknownHostException ex) {
            httpCallback.onReqFailed(-1, "UnknownHostException");
        } catch (IOException exe) {
            httpCallback.onReqFailed(-1, "IOException");
        } catch (Exception e) {
            httpCallback.onReqFailed(-1, "exception: " + e.toString());
        } finally {
            // Runs on success and failure alike; on success the body has already been read into a
            // string, so aborting only releases the connection.
            if (httpGet != null)
                httpGet.abort();
        }

        return 0;
    }

    /**
     * 发送post请求
     *
     * @param exData 数据类型可以是String、ByteArray、Map、需压缩的String，
     *               将请求与post的数据封装在ExchangeData
     */
    public static int sendPostHttpReq(ExchangeData exData,
                                      HttpCallback httpCallback, String deviceInfo) {
        HttpPost httpPost = null;
        try {

            HttpClient client = new DefaultHttpClient();
            client.getParams().setParameter("http.connection.timeout", 15000);
            client.getParams().setParameter("http.socket.timeout", 25000);
            httpPost = new HttpPost(ServerSetting.rewrite(exData.getURL()));

            // The header is added only when deviceInfo is non-null.
            if (deviceInfo != null) {
                httpPost.addHeader("device", deviceInfo);
            }

            // Only types 1, 2, 4 and 5 set a body. Any other value, such as 3, still sends the
            // POST but with no entity.
            if (exData.getDataType() == 1) {
                StringEntity se = new StringEntity(exData.getStringData(), "UTF-8");
                httpPost.setEntity(se);
            } else if (exData.getDataType() == 2) {
                ByteArrayEntity bae = new ByteArrayEntity(
                        exData.getByteArrayData());
                httpPost.setEntity(bae);
            } else if (exData.getDataType() == 4) {
                UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(exData.getKVPairs(), "UTF-8");
                httpPost.setEntity(formEntity);
            } else if (exData.getDataType() == 5) {
                Debug.v(TAG, "DATA_TYPE_ZIP_STRING: " + exData.getStringData());
                ByteArrayOutputStream bos = null;
                ByteArrayOutputStream baos = null;
                GZIPOutputStream gis = null;
                // The string is encoded as UTF-8 into bos, then copied into a GZIPOutputStream
                // over baos. finish() must run before toByteArray, because it writes the remaining
                // compressed data and the gzip trailer; without it the bytes would be an
                // incomplete stream.
                bos = new ByteArrayOutputStream();
                bos.write(exData.getStringData().getBytes("UTF-8"));
                baos = new ByteArrayOutputStream();
                gis = new GZIPOutputStream(baos);
                bos.writeTo(gis);
                gis.finish();
                byte[] data = baos.toByteArray();


                // The gzip bytes are passed through CommonUtil.encodeByteArray, so the body sent
                // is the encoded form rather than plain gzip.
                data = CommonUtil.encodeByteArray(data);
                ByteArrayEntity bae = new ByteArrayEntity(data);
                httpPost.setEntity(bae);

                bos.close();
                baos.close();
                gis.close();
            }

            Debug.d(TAG, "==[target URL=" + exData.getURL() + "]===");
            HttpResponse httpRespose = client.execute(httpPost);

            int code = httpRespose.getStatusLine().getStatusCode();
            Debug.d(TAG, "the code is : " + code);
            if (code == 200) {
                Debug.d(TAG, "[" + exData.getURL() + "] receive 200 OK");
                String jsonStr = EntityUtils.toString(httpRespose.getEntity());
                httpCallback.onReqSuccessed(jsonStr);
            } else {
                String strMsg = httpRespose.getStatusLine().getReasonPhrase();
                httpCallback.onReqFailed(code, strMsg);
            }
        } catch (ConnectTimeoutException e) {
            httpCallback.onReqFailed(-1, "ConnectTimeoutException");
        } catch (UnknownHostException ex) {
            httpCallback.onReqFailed(-1, "UnknownHostException");
        } catch (IOException exe) {
            httpCallback.onReqFailed(-1, "IOException");
        } catch (Exception e) {
            // Unlike the GET method, this label carries no exception details.
            httpCallback.onReqFailed(-1, "exception");
        } finally {
            if (httpPost != null)
                httpPost.abort();
        }

        return 0;
    }

    public static int doHttpPostZip(ExchangeData exData,
                                    HttpCallback httpCallback) {
        int statusCode = 0;
        File file = new File(exData.getFileName());
        // A missing file is reported through onReqSuccessed with a message and a return of 0, so
        // callers see it as a success.
        if (!file.exists()) {
            statusCode = 0;
            httpCallback.onReqSuccessed("file does not exist");
            return statusCode;
        }
        Debug.d(TAG, "target file=" + file.getAbsolutePath());
        HttpURLConnection urlConn = null;
        DataOutputStream dos = null;
        FileInputStream inputStream = null;
        boolean isConnected = false;
        int failCode = -1;
        String failMsg = "NO internet avaliable";
        // 最多尝试两次
        for (int i = 0; i < 2; i++) {
            // Each attempt opens a new connection and reads the file again from the start. A 200
            // response breaks out of the loop, so a second attempt happens only after a failure.
            try {
                String urlpath = exData.getURL();
                URL url = new URL(ServerSetting.rewrite(urlpath));
                Debug.d(TAG, "gzip file, target = [" + exData.getURL() + "]");
                urlConn = (HttpURLConnection) url.openConnection();
                urlConn.setDoInput(true);
                urlConn.setDoOutput(true);
                urlConn.setUseCaches(false);
                urlConn.setRequestMethod("POST");
                urlConn.setConnectTimeout(15000);// 设置连接超时为15秒
                urlConn.setReadTimeout(25000);// 设置读取超时为25秒
                // The file bytes are written unchanged as the request body in 1 KB chunks, with no
                // content type set.
                dos = new DataOutputStream(urlConn.getOutputStream());
                inputStream = new FileInputStream(file);
                byte[] buffer = new byte[1024];
                int count = 0;
                while ((count = inputStream.read(buffer)) != -1) {
                    dos.write(buffer, 0, count);
                }

                dos.flush();

                // getResponseCode completes the request and blocks for up to the 25 s read
                // timeout.
                int responseCode = urlConn.getResponseCode();
                Debug.d(TAG, "file code:" + responseCode);
                if (responseCode == 200) {
                    isConnected = true;
                    statusCode = 0;
                    String message = urlConn.getResponseMessage();
                    httpCallback.onReqSuccessed(message);
                    break;
                } else {
                    // A non-200 status is recorded in failCode and failMsg, then the loop retries
                    // once.
                    statusCode = -1;
                    failCode = responseCode;
                    failMsg = urlConn.getResponseMessage();
                }
            } catch (Exception e) {
                Debug.d(TAG, "doHttpPostZip got excetpiton " + e.getMessage());
                failCode = -1;
                // getMessage() can be null, so the failure message passed on may be null.
                failMsg = e.getMessage();
            } finally {
                // Closes this attempt's streams and clears urlConn, so the next attempt starts
                // without a leftover connection.
                if (dos != null) {
                    try {
                        dos.close();
                    } catch (IOException e) {
                        Debug.d(TAG,
                                "doHttpPostZip got excetpiton "
                                        + e.getMessage());
                    }
                }

                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        Debug.d(TAG,
                                "doHttpPostZip got excetpiton "
                                        + e.getMessage());
                    }
                }

                if (urlConn != null) {
                    urlConn.disconnect();
                    urlConn = null;
                }
            }

        }

        // After two failed attempts, only the last attempt's code and message are reported. For
        // example, a first 500 followed by a thrown timeout gives onReqFailed(-1, timeout message)
        // and a return of -1.
        if (!isConnected) {
            Debug.d(TAG, "isConnected=" + isConnected);
            statusCode = -1;
            httpCallback.onReqFailed(failCode, failMsg);
            return statusCode;
        }

        // Reached only after a 200 response, with statusCode 0.
        return statusCode;
    }
}
