/*
 * Blocking HTTP helper built on Apache HttpClient. request builds a GET or POST, asks for gzip,
 * runs it on the calling thread and reports through the callback. Success gives the body bytes, or
 * an empty array when there is no entity. A status outside 200–207, any Exception or an
 * OutOfMemoryError gives an error string. Bad arguments throw instead of calling back.
 */
package com.leo.platformlib.http;

import android.net.http.AndroidHttpClient;
import android.text.TextUtils;

import com.leo.platformlib.LeoAdPlatform;
import com.leo.platformlib.tools.Debug;
import com.leo.platformlib.tools.UrlBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

public class HttpRequester {

  /**
   * Receives either the body bytes or an error message, called on the same thread that ran
   * request.
   */
  public interface HttpCallback2 {
    public void onSuccess(byte[] response);

    public void onError(String error);
  }

  private static String TAG = HttpRequester.class.getSimpleName();

  /**
   * A null context, an empty url or a null callback throws IllegalArgumentException before any
   * network work. An unknown method is thrown inside the try, so it reaches the caller as onError.
   */
  public static void request(String method, String url, int timeout, Map<String, String> params,
      byte[] postData, HttpCallback2 callback) {
    if (LeoAdPlatform.getAppContext() == null) {
      throw new IllegalArgumentException("sContext is null");
    }

    if (TextUtils.isEmpty(url)) {
      throw new IllegalArgumentException("url is null");
    }

    if (callback == null) {
      throw new IllegalArgumentException("network request call back listener is null");
    }


    HttpRequestBase request = null;
    BufferedReader reader = null;
    try {
      // Method names are matched ignoring case, so "post" builds an HttpPost; a null method falls
      // back to GET.
      if (method != null) {
        if (!"GET".equalsIgnoreCase(method) && !"POST".equalsIgnoreCase(method)) {
          throw new IllegalArgumentException("http method illegal");
        } else if ("GET".equalsIgnoreCase(method)) {
          // Only GET merges params into the URL through UrlBuilder; POST ignores params and sends
          // postData as the raw body.
          request = new HttpGet(UrlBuilder.build(url, params));
        } else if ("POST".equalsIgnoreCase(method)) {
          request = new HttpPost(url);
          if (postData != null) {
            ((HttpPost) request).setEntity(new ByteArrayEntity(postData));
          }
        }
      } else { // 默认是get请求
        request = new HttpGet(UrlBuilder.build(url, params));
      }
      // Requests a gzip response; getUngzippedContent below decodes it if the server compresses
      // the body.
      AndroidHttpClient.modifyRequestToAcceptGzipResponse(request);
      request.addHeader("User-Agent", System.getProperty("http.agent"));
      DefaultHttpClient httpClient = new DefaultHttpClient();
      // The timeout is split in half: 10000 gives 5000 ms to connect and 5000 ms for each socket
      // read. A value of -1 keeps the client defaults.
      if (timeout != -1) {
        httpClient.getParams()
            .setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, timeout / 2);
        httpClient.getParams()
            .setParameter(CoreConnectionPNames.SO_TIMEOUT, timeout / 2);
      }

      HttpResponse response = httpClient.execute(request);
      int statusCode = response.getStatusLine().getStatusCode();
      // Only 200 through 207 pass. A 204 goes on to read an entity if one exists; a 404 reports
      // "response code:404".
      if (statusCode < 200 || statusCode > 207) {
        callback.onError("response code:" + Integer.toString(statusCode));
        return;
      }
      HttpEntity entity = response.getEntity();
      if (entity != null) {
        reader = new BufferedReader(
            new InputStreamReader(AndroidHttpClient.getUngzippedContent(entity)));
        StringBuilder buf = new StringBuilder();
        String thisLine = null;
        // readLine drops line breaks, so a multi-line body arrives joined without newlines. The
        // text is then re-encoded with the default charset.
        while ((thisLine = reader.readLine()) != null) {
          buf.append(thisLine);
        }
        String responseString = buf.toString();
        if (LeoAdPlatform.isDebug()) {
          Debug.d("AD_LOG_PL", "request url = " + url);
          Debug.d("AD_LOG_PL", "response = " + responseString);
        }
        callback.onSuccess(responseString.getBytes());
      } else {
        // A response with no entity still counts as success, with a zero-length array.
        callback.onSuccess(new byte[0]);
      }
    } catch (OutOfMemoryError e) {
      // OutOfMemoryError is an Error, not an Exception, so it needs its own catch; its message may
      // be null.
      callback.onError(e.getMessage());
    } catch (Exception e) {
      callback.onError(e.getMessage());
    } finally {
      // abort runs on every path once a request exists, including after success, so the connection
      // is released.
      if (request != null) {
        request.abort();
      }
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException ex) {
          ex.printStackTrace();
        }
      }
    }
  }
}
