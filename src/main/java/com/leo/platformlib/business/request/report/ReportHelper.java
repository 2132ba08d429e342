/*
 * Builds report events for an ad and sends each one as a stat-service event. The event name
 * carries the event type, and the label joins the engine, the slot and any extra values. Callers
 * create an Event through createEvent, may add values, and then pass it to report, which also
 * counts impressions for this helper.
 */
package com.leo.platformlib.business.request.report;

import android.content.ContentValues;
import android.content.Context;

import com.leo.platformlib.LeoAdPlatform;
import com.leo.stat.StatService;

import org.json.JSONObject;

/**
 * Reports an ad's request, fill, impression and click events to the stat service (event
 * "adpl_" + type, labelled engine:slot) and counts its impressions.
 */
public class ReportHelper {

    public enum EventType {
        req, fill, imp, click
    }

    /**
     * One event to report. Its values hold extra key-value pairs that report appends to the label.
     */
    public static final class Event {
        final String engine;
        final String reqId;
        final EventType type;
        final String slot;
        JSONObject request;
        final ContentValues values = new ContentValues();

        Event(String engine, String reqId, EventType type, String slot) {
            this.engine = engine;
            this.reqId = reqId;
            this.type = type;
            this.slot = slot;
        }

        public void attachRequest(JSONObject request) {
            this.request = request;
        }

        public void putValues(ContentValues values) {
            // Copies the given pairs in, so later calls add to or overwrite earlier keys.
            this.values.putAll(values);
        }
    }

    private int impressions;

    /**
     * Null until the platform is started (no context to report with).
     */
    public Event createEvent(String engine, String reqId, EventType type, String slot) {
        return LeoAdPlatform.getAppContext() == null ? null : new Event(engine, reqId, type, slot);
    }

    /**
     * A null event from createEvent must not reach here, because event.type is read first. For
     * example, engine "admob", slot "home", type imp and no values give event "adpl_imp" with
     * label "admob:home".
     */
    public void report(Event event) {
        if (event.type == EventType.imp) {
            impressions++;
        }
        Context context = LeoAdPlatform.getAppContext();
        String label = event.engine + ":" + event.slot;
        if (event.values.size() > 0) {
            label += ":" + event.values.toString();
        }
        StatService.onEvent(context, "adpl_" + event.type.name(), label);
    }

    public int getImpressionCount() {
        return impressions;
    }
}
