package com.velvilix.mega.internal.utils;

import android.content.Context;
import android.text.TextUtils;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.internal.Util;
import com.velvilix.mega.MegaException;
import com.velvilix.mega.LeoMegaConfig;
import com.velvilix.mega.jni.LeoMegaJniHelper;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import com.leo.network.ServerSetting;

/**
 * <b>Summary:</b><br>
 * Post http request to Leo server.<br>
 * <b>Details:</b><br>
 * {@link HttpClient2} using a static http client instance to post http request. It
 * also provide an interface which contain three methods to handle http response. Post request to Leo
 * server and parse it's response is operated in background, At the same time, it will add
 * headers(contain app sign, device id, request id, verify sign) automatically.
 */
public final class HttpClient2 {

    /**
     * One client is shared by all requests and is created once in the static block.
     */
    private static final OkHttpClient client;

    private static LeoMegaJniHelper jniHelper;

    private static String appSign;

    static {
        client = new OkHttpClient();
        client.setConnectTimeout(30L, TimeUnit.SECONDS);
        jniHelper = new LeoMegaJniHelper();
        appSign = null;
    }

    /**
     * An interface to handle http response.
     */
    public interface ResponseCallback {

        /**
         * Get success response.
         * @param response Response json string.
         */
        void onSuccess(String response);

        /**
         * Get error response.
         * @param exception Contain response error message.
         */
        void onError(MegaException exception);

        /**
         * Error status is unauthorized.
         */
        void onUnauthorized();

    }

    /**
     * Post request to Leo server.
     * @param url Request url.
     * @param mediaType Request media type.
     * @param headerParams Request header params, not added to the request.
     * @param params Request body.
     * @param callback Handle response.
     */
    public static void post(String url, String mediaType, Map<String, String> headerParams, String params, ResponseCallback callback) {
        // callback must not be null, since the else branch calls it without a check. params must
        // not be null, since getBytes is called on it.
        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(mediaType)) {
            MediaType contentType = MediaType.parse(mediaType);
            Charset charset = Util.UTF_8;
            if (contentType != null) {
                charset = contentType.charset();
                // When the media type names no charset, the body is encoded as UTF-8 and ";
                // charset=utf-8" is appended to the content type that is sent.
                if (charset == null) {
                    charset = Util.UTF_8;
                    contentType = MediaType.parse(contentType + "; charset=utf-8");
                }
            }
            byte[] body = params.getBytes(charset);
            RequestBody requestBody = RequestBody.create(contentType, body, 0, body.length);
            Request.Builder builder = new Request.Builder().url(ServerSetting.rewrite(url)).method("POST", requestBody);
            // headerParams is not passed on; only the fixed headers set in addHeaders are sent.
            addHeaders(builder, null, params);
            client.newCall(builder.build()).enqueue(new AuthResponseHandler(callback));
        } else {
            callback.onError(new MegaException("post url or contentType is null"));
        }
    }

    private static void addHeaders(Request.Builder builder, Map<String, String> headerParams, String body) {
        // Caller headers are added before the fixed ones.
        if (headerParams != null && headerParams.size() > 0) {
            for (Map.Entry<String, String> entry : headerParams.entrySet()) {
                builder.addHeader(entry.getKey(), entry.getValue());
            }
        }

        Context context = LeoMegaConfig.getContext();
        String appKey = LeoMegaConfig.getAppKey();
        // appSign is fetched from native code once and cached. An empty result is fetched again on
        // the next request.
        if (TextUtils.isEmpty(appSign)){
            appSign = jniHelper.nativeGetAppSign(context);
        }

        builder.addHeader("x-mega-sv-a", appSign);
        builder.addHeader("x-mega-di", Utility.getDeviceId(context));
        // Millisecond time as a decimal string, so two requests in the same millisecond share an
        // id.
        String requestId = String.valueOf(System.currentTimeMillis());
        builder.addHeader("x-mega-reqid", requestId);

        if (LeoMegaConfig.isTestMode()) {
            // Sent only in test mode, so its value is always "true".
            builder.addHeader("x-mega-sv-a-debug", String.valueOf(LeoMegaConfig.isTestMode()));
        }

        if (body == null) {
            body = "";
        }

        // The signed text is id, app sign and body joined with no separators. For example,
        // requestId "1234" and body "{}" give "1234" + appSign + "{}". A null body signs as "".
        String sign = requestId + appSign + body;

        try {
            String signature = jniHelper.nativeGetContentSign(context, appKey, sign.getBytes("UTF-8"));
            builder.addHeader("x-mega-sign", signature);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

}
