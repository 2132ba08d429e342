/*
 * Turns an OkHttp call result into HttpClient2.ResponseCallback calls. Connection failures and
 * unsuccessful HTTP responses become onError. A successful body is parsed as JSON whose status
 * field selects the outcome: status 0 calls onSuccess with the data string, 111 calls
 * onUnauthorized, and anything else calls onError with a message built from status, errcode and
 * message. With a null callback no result is reported, though a connection failure is still
 * logged.
 */
package com.velvilix.mega.internal.utils;

import android.util.Log;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.velvilix.mega.MegaException;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

final class AuthResponseHandler implements Callback {

    final HttpClient2.ResponseCallback callback;

    AuthResponseHandler(HttpClient2.ResponseCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onFailure(Request request, IOException e) {
        // The IOException is wrapped in a MegaException and passed on.
        Logger.log(Log.DEBUG, "LeoMegaHttpsClient", "request auth start failed for connection error: ", e);
        if (callback != null) {
            callback.onError(new MegaException(e));
        }
    }

    @Override
    public void onResponse(Response response) throws IOException {
        MegaException error;
        if (response.isSuccessful()) {
            // A missing or non-integer status throws JSONException, which is reported through
            // onError.
            String responseText = response.body().string();
            // message and errcode stay empty when absent, so status 5 with neither gives
            // "status(5), errcode(), message()".
            String helpUrl = "";
            String errorCode = "";
            JSONObject jsonObject;

            try {
                jsonObject = new JSONObject(responseText);
                int status = jsonObject.getInt("status");
                if (jsonObject.has("message")) {
                    helpUrl = jsonObject.getString("message");
                }
                if (jsonObject.has("errcode")) {
                    errorCode = jsonObject.getString("errcode");
                }
                // A body without data passes an empty string to onSuccess.
                String resultString = "";
                if (jsonObject.has("data")) {
                    resultString = jsonObject.getString("data");
                }

                if (callback != null) {
                    if (status == 0) {
                        callback.onSuccess(resultString);
                    } else if (status == 111) {
                        callback.onUnauthorized();
                    } else {
                        error = new MegaException("Leo server response error: status("
                                             + status + "), errcode(" + errorCode + "), message("
                                             + helpUrl + ").");
                        callback.onError(error);
                    }
                }
            } catch (JSONException e) {
                if (callback != null) {
                    callback.onError(new MegaException(e));
                }
            }
        } else {
            String bodyText = response.body().string();
            // When response.isSuccessful() is false the body is not parsed, and response.code() and the body text
            // go into the message.
            if (callback != null) {
                error = new MegaException("load auth start url failed status: "
                                     + response.code() + " body :" + bodyText);
                callback.onError(error);
            }
        }
    }
}
