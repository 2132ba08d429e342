/*
 * Sends one batch of queued push statistic events to the feedback endpoint in the background and
 * reports the outcome back to the owning StatEventManager. sendRequest runs on the worker thread
 * and reduces each result to one of three codes: 0 for accepted, -10001 for a retryable failure
 * and -10000 for a final one. onPostExecute then acts on the main thread. It removes accepted
 * events and saves, schedules a RetryPostRunnable, or clears the events' posting flags.
 */
package com.leo.push;

import android.os.AsyncTask;

import com.leo.push.util.CryptoUtil;
import com.leo.push.util.PushLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.leo.network.ServerSetting;

final class PostEventsTask extends AsyncTask {
    final StatEventManager owner;
    /**
     * Ids of the events in this batch, built alongside events by postPendingEvents; onPostExecute
     * matches them against owner.events by id.
     */
    final ArrayList ids;
    final JSONArray events;
    /**
     * Attempts still allowed, including this one; RetryPostRunnable passes one less to postEvents,
     * which stops at zero.
     */
    final int retriesLeft;

    public PostEventsTask(StatEventManager owner, ArrayList ids, JSONArray events, int retriesLeft) {
        super();
        this.owner = owner;
        this.ids = ids;
        this.events = events;
        this.retriesLeft = retriesLeft;
    }

    /**
     * Returns a boxed code instead of throwing for expected failures. URL and non-2xx status
     * errors map to -10000. Crypto, I/O and JSON errors, and 2xx answers other than 200, map to
     * -10001 so the caller retries. Any other throwable is rethrown after resources are closed.
     */
    private Integer sendRequest() {
        String eventsJsonStr = this.events.toString();
        PushLog.debug(StatEventManager.LOG_TAG, " do post json params " + eventsJsonStr);
        URL url;
        try {
            // The fixed endpoint is passed through ServerSetting.rewrite before parsing; a
            // malformed result gives up with -10000 rather than retrying.
            url = new URL(ServerSetting.rewrite("http://feedback.push.example/pull/feedback/cipher"));
        } catch (MalformedURLException e10) {
            PushLog.exception(e10, StatEventManager.LOG_TAG, "invalid url");
            return Integer.valueOf(-10000);
        }
        HttpURLConnection connection = null;
        CipherOutputStream cops = null;
        BufferedReader br = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            // Redirects are not followed, so a 3xx answer reaches the status check below and is
            // treated as final (-10000).
            connection.setInstanceFollowRedirects(false);
            connection.connect();
            CipherOutputStream newStream;
            try {
                // The JSON body is written through this wrapper, so the server receives it only in
                // ciphered form. A crypto setup error disconnects and returns -10001, which makes
                // the batch retry.
                newStream = CryptoUtil.createCipherOutputStream(connection.getOutputStream());
            } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException e4) {
                PushLog.exception(e4, StatEventManager.LOG_TAG, "invalid crypto");
                if (connection != null) {
                    connection.disconnect();
                }
                return Integer.valueOf(-10001);
            }
            // tracked only while writing, so a failed write still gets the stream closed
            cops = newStream;
            cops.write(eventsJsonStr.getBytes());
            // Closing the cipher stream flushes its final block before the response is requested.
            // cops is then nulled so the error paths below do not close it a second time.
            cops.close();
            cops = null;
            int statusCode = connection.getResponseCode();
            PushLog.debug(StatEventManager.LOG_TAG, "ExcutePostTask statusCode = " + statusCode);
            if (statusCode != 200) {
                int errCode;
                // Example: 204 lies inside 200..299 and yields -10001 (retry), while 302 or 500
                // fall outside and yield -10000 (no retry).
                if (200 > statusCode || statusCode >= 300) {
                    errCode = -10000;
                } else {
                    errCode = -10001;
                }
                if (connection != null) {
                    connection.disconnect();
                }
                return Integer.valueOf(errCode);
            }
            br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuilder sbResponse = new StringBuilder();
            // readLine drops line breaks, so a multi-line body is joined into one string before
            // parsing.
            while (true) {
                String linestr = br.readLine();
                if (linestr == null) {
                    break;
                }
                sbResponse.append(linestr);
            }
            JSONObject json = new JSONObject(sbResponse.toString());
            int errCode;
            // Any nonzero "a" is success. When "a" is 0, the server's "b" value is only logged and
            // the batch still counts as delivered (0); only a response lacking "b" becomes -10001.
            if (json.getInt("a") != 0) {
                errCode = 0;
            } else {
                try {
                    int serverErrorCode = json.getInt("b");
                    PushLog.error(StatEventManager.LOG_TAG, "get error code from server : " + serverErrorCode);
                    errCode = 0;
                } catch (JSONException e2) {
                    PushLog.errorWithCause(StatEventManager.LOG_TAG, "ExcutePostTask get error code from resp", e2);
                    errCode = -10001;
                }
            }
            try {
                br.close();
            } catch (IOException e3) {
                PushLog.errorWithCause(StatEventManager.LOG_TAG, "bufferedReader.close()", e3);
            }
            if (connection != null) {
                connection.disconnect();
            }
            return Integer.valueOf(errCode);
        } catch (IOException e8) {
            PushLog.errorWithCause(StatEventManager.LOG_TAG, "ExcutePostTask", e8);
            int errCode = -10001;
            if (cops != null) {
                try {
                    cops.close();
                } catch (IOException e) {
                    PushLog.errorWithCause(StatEventManager.LOG_TAG, "close outputstream", e);
                }
            }
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    PushLog.errorWithCause(StatEventManager.LOG_TAG, "bufferedReader.close()", e);
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
            return Integer.valueOf(errCode);
        } catch (JSONException e9) {
            PushLog.errorWithCause(StatEventManager.LOG_TAG, "ExcutePostTask", e9);
            int errCode = -10001;
            if (cops != null) {
                try {
                    cops.close();
                } catch (IOException e2) {
                    PushLog.errorWithCause(StatEventManager.LOG_TAG, "close outputstream", e2);
                }
            }
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e3) {
                    PushLog.errorWithCause(StatEventManager.LOG_TAG, "bufferedReader.close()", e3);
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
            return Integer.valueOf(errCode);
        } catch (Throwable th) {
            if (cops != null) {
                try {
                    cops.close();
                } catch (IOException e) {
                    PushLog.errorWithCause(StatEventManager.LOG_TAG, "close outputstream", e);
                }
            }
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    PushLog.errorWithCause(StatEventManager.LOG_TAG, "bufferedReader.close()", e);
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
            throw th;
        }
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return sendRequest();
    }

    @Override
    protected final void onPostExecute(Object result) {
        // The cast relies on doInBackground returning the Integer from sendRequest.
        Integer code = (Integer) result;
        super.onPostExecute(code);
        // On success, each posted id removes only the first event with that id. Saving happens
        // once, and only if something was removed, so an id already evicted by the ten-event cap
        // costs nothing.
        if (code.intValue() == 0) {
            boolean needSaved = false;
            Iterator it = this.ids.iterator();
            while (it.hasNext()) {
                String postedId = (String) it.next();
                Iterator it2 = this.owner.events.iterator();
                while (it2.hasNext()) {
                    if (((PushStatEvent) it2.next()).getId().equals(postedId)) {
                        it2.remove();
                        needSaved = true;
                        break;
                    }
                }
            }
            if (needSaved) {
                this.owner.saveEvents();
            }
        } else if (code.intValue() == -10001) {
            PushLog.debug(StatEventManager.LOG_TAG, " post push id : " + this.ids.toString() + " do next retry ");
            // The retry waits 5 seconds on the owner's Handler and goes back through postEvents,
            // which rechecks the network and the remaining count.
            this.owner.handler.postDelayed(new com.leo.push.RetryPostRunnable(this), 5000L);
        } else if (code.intValue() == -10000) {
            // A final failure keeps the events but clears their posting flag, so a later flush
            // sends them again.
            this.owner.markPosted(this.ids);
        }
    }
}
