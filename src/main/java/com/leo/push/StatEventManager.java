/*
 * Keeps up to ten push statistic events in memory, persists them as JSON in the default shared
 * preferences and posts them in batches. Recording a click adds the event, saves and posts;
 * loadEvents restores the saved list and force-posts all of it. Each batch runs as a
 * PostEventsTask. Its result removes the events, retries within five attempts in all, or clears
 * their posting flag for a later try.
 */
package com.leo.push;

import android.os.Handler;
import android.preference.PreferenceManager;

import com.leo.push.util.NetworkUtil;
import com.leo.push.util.PushLog;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatEventManager {
    static final String LOG_TAG = StatEventManager.class.getSimpleName();
    private PushService service;
    /**
     * Ordered oldest first; addEvent drops index 0 when the list already holds ten. Changed both
     * here and by PostEventsTask.onPostExecute.
     */
    ArrayList events;
    /**
     * Bound to the constructing thread's Looper; PostEventsTask schedules its delayed retries on
     * it.
     */
    Handler handler;

    public StatEventManager(PushService service) {
        this.service = service;
        this.events = new ArrayList();
        this.handler = new Handler();
    }

    private void addEvent(PushStatEvent event, boolean checkDuplicate) {
        boolean add = true;
        // Duplicates by id are skipped only when asked; loadEvents passes false.
        if (checkDuplicate && events.size() > 0) {
            Iterator it = events.iterator();
            while (it.hasNext()) {
                if (((PushStatEvent) it.next()).getId().equals(event.getId())) {
                    add = false;
                    break;
                }
            }
        }
        if (add) {
            // Example: with ten events held, adding an eleventh removes the oldest first, so the
            // size stays ten.
            if (events.size() == 10) {
                events.remove(0);
            }
            events.add(event);
        }
    }

    /**
     * Clears the posting flag on the first event matching each id, making those events eligible
     * for the next non-forced post; nothing is removed or saved here.
     */
    void markPosted(ArrayList pids) {
        Iterator it = pids.iterator();
        while (it.hasNext()) {
            String pid = (String) it.next();
            Iterator it2 = events.iterator();
            while (it2.hasNext()) {
                PushStatEvent event = (PushStatEvent) it2.next();
                if (event.getId().equals(pid)) {
                    event.clearPosting();
                    break;
                }
            }
        }
    }

    final void postEvents(ArrayList ids, JSONArray events, int retry) {
        if (NetworkUtil.isNetworkAvailable(this.service)) {
            // retry counts attempts left. postPendingEvents starts at 5 and each RetryPostRunnable
            // subtracts one, so at most five requests are made before 0 arrives here.
            if (retry == 0) {
                PushLog.debug(LOG_TAG, " post push id : " + ids.toString() + "failed for retry max times");
                markPosted(ids);
                return;
            }
            new PostEventsTask(this, ids, events, retry).execute(new Void[0]);
            return;
        }
        PushLog.debug(LOG_TAG, " post push id : " + ids.toString() + "failed for no network");
        markPosted(ids);
    }

    /**
     * forced ignores the posting flag and re-sends events already marked as in flight. Events
     * whose toPostJson returns null are dropped and the list is saved. Without network, nothing is
     * marked or sent.
     */
    private void postPendingEvents(boolean forced) {
        boolean needSaved = false;
        JSONArray eventsToPost = new JSONArray();
        ArrayList postedIds = new ArrayList();
        if (NetworkUtil.isNetworkAvailable(this.service)) {
            Iterator it = this.events.iterator();
            while (it.hasNext()) {
                PushStatEvent event = (PushStatEvent) it.next();
                if (forced || !event.isPosting()) {
                    JSONObject json = event.toPostJson();
                    if (json == null) {
                        it.remove();
                        needSaved = true;
                    } else {
                        event.markPosting();
                        eventsToPost.put(json);
                        postedIds.add(event.getId());
                    }
                }
            }
        }
        if (needSaved) {
            saveEvents();
        }
        if (postedIds.size() > 0) {
            postEvents(postedIds, eventsToPost, 5);
        }
    }

    final void saveEvents() {
        JSONArray json = new JSONArray();
        Iterator it = this.events.iterator();
        while (it.hasNext()) {
            JSONObject obj = ((PushStatEvent) it.next()).toJson();
            if (obj != null) {
                json.put(obj);
            }
        }
        // commit writes synchronously, under the key that loadEvents reads back.
        PreferenceManager.getDefaultSharedPreferences(this.service).edit().putString("leo_push_stat_event_to_post", json.toString()).commit();
    }

    public final void loadEvents() {
        try {
            // An entry that fails to parse is logged and skipped; a corrupt overall array aborts
            // the load and posts nothing.
            JSONArray saved = new JSONArray(PreferenceManager.getDefaultSharedPreferences(this.service).getString("leo_push_stat_event_to_post", "[]"));
            for (int i = 0; i < saved.length(); i++) {
                try {
                    addEvent(new PushStatEvent(this.service, saved.getJSONObject(i)), false);
                } catch (JSONException e) {
                    PushLog.errorWithCause(LOG_TAG, "initFromPref", e);
                }
            }
            postPendingEvents(true);
        } catch (JSONException e2) {
            PushLog.errorWithCause(LOG_TAG, "initFromPref", e2);
        }
    }

    public final void recordClickEvent(String pid, String appId, int clickState, int loopCount) {
        PushSession.ensureInitialized();
        PushLog.debug(LOG_TAG, "newClickEvent: id:" + pid + " category:" + appId + " clickStatus:" + clickState + " source:" + loopCount);
        addEvent(new PushStatEvent(this.service, pid, appId, clickState, loopCount), true);
        saveEvents();
        // Saving before posting keeps the new event stored even if the post never completes.
        postPendingEvents(false);
    }

    public final void flushEvents() {
        PushSession.ensureInitialized();
        // Sends only events not already marked as posting.
        postPendingEvents(false);
    }
}
