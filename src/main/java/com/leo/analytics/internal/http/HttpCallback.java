/*
 * Receives an HTTP request's response body, or its failure code and message.
 */
package com.leo.analytics.internal.http;

public interface HttpCallback {

    void onReqSuccessed(String resp);

    void onReqFailed(int code, String msg);
}
