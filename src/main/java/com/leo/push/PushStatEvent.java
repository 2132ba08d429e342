package com.leo.push;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One push click record: push id, app id, click state and loop count, with its time and session.
 * The posting flag lives only in memory.
 */
final class PushStatEvent {

    private final Context context;
    private final String pid;
    private final String appId;
    private final int clickState;
    private final int loopCount;
    private final long time;
    private final String session;
    private boolean posting;

    PushStatEvent(Context context, JSONObject json) throws JSONException {
        this.context = context;
        this.pid = json.getString("pid");
        this.appId = json.getString("app_id");
        this.clickState = json.getInt("click_state");
        this.loopCount = json.getInt("loop_count");
        this.time = json.getLong("time");
        this.session = json.optString("session");
    }

    PushStatEvent(Context context, String pid, String appId, int clickState, int loopCount) {
        this.context = context;
        this.pid = pid;
        this.appId = appId;
        this.clickState = clickState;
        this.loopCount = loopCount;
        this.time = System.currentTimeMillis();
        this.session = PushSession.getId();
    }

    String getId() {
        return pid;
    }

    boolean isPosting() {
        return posting;
    }

    void markPosting() {
        posting = true;
    }

    void clearPosting() {
        posting = false;
    }

    /**
     * The record as stored; null for an event without a push id.
     */
    JSONObject toJson() {
        if (TextUtils.isEmpty(pid)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("pid", pid);
            json.put("app_id", appId);
            json.put("click_state", clickState);
            json.put("loop_count", loopCount);
            json.put("time", time);
            json.put("session", session);
            return json;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The record as posted: the stored fields plus the package that reports it.
     */
    JSONObject toPostJson() {
        JSONObject json = toJson();
        if (json != null) {
            try {
                json.put("pkg", context.getPackageName());
            } catch (JSONException e) {
                return null;
            }
        }
        return json;
    }
}
