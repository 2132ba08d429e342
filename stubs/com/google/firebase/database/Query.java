// Stand-in for Firebase Realtime Database (not served): a view of one node's children, ordered, filtered and limited.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    private static final String BY_KEY = ".key";
    final FirebaseDatabase db;
    final String path;
    private String orderBy;
    private Object start, end, equal;
    private int limitLast;

    Query(FirebaseDatabase db, String path) {
        this.db = db;
        this.path = FirebaseDatabase.segments(path).isEmpty() ? "" : String.join("/", FirebaseDatabase.segments(path));
    }

    String getKey() {
        List<String> seg = FirebaseDatabase.segments(path);
        return seg.isEmpty() ? null : seg.get(seg.size() - 1);
    }

    private Query with(String orderBy, Object start, Object end, Object equal, int limitLast) {
        Query q = new Query(db, path);
        q.orderBy = orderBy;
        q.start = start;
        q.end = end;
        q.equal = equal;
        q.limitLast = limitLast;
        return q;
    }

    public Query orderByChild(String child) {
        // Setting an order twice just replaces it here, whereas Firebase throws when a query
        // already has an order; it likewise throws when startAt, endAt, equalTo or a limit is set
        // a second time.
        return with(child, start, end, equal, limitLast);
    }

    public Query orderByKey() {
        return with(BY_KEY, start, end, equal, limitLast);
    }

    public Query startAt(double value) {
        return with(orderBy, value, end, equal, limitLast);
    }

    public Query endAt(String value) {
        return with(orderBy, start, value, equal, limitLast);
    }

    public Query equalTo(String value) {
        return with(orderBy, start, end, value, limitLast);
    }

    public Query limitToLast(int limit) {
        return with(orderBy, start, end, equal, limit);
    }

    /** Everything is held in memory, so every node is always in sync. */
    public void keepSynced(boolean keepSynced) {
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.register(this, listener, false);
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        db.register(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.register(this, listener, true);
    }

    public void removeEventListener(ValueEventListener listener) {
        db.unregister(this, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        db.unregister(this, listener);
    }

    boolean isPlain() {
        return orderBy == null && start == null && end == null && equal == null && limitLast == 0;
    }

    /** The children of the node in query order, after the filters and the limit. */
    @SuppressWarnings("unchecked")
    Map<String, Object> children() {
        Object node = db.read(path);
        if (!(node instanceof Map)) return Collections.emptyMap();
        List<Map.Entry<String, Object>> list = new ArrayList<>(((Map<String, Object>) node).entrySet());
        Collections.sort(list, new Comparator<Map.Entry<String, Object>>() {
            @Override
            public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                // With no order chosen, entries sort by key alone here; Firebase's default order
                // puts priority ahead of the key, and this stub has no priorities.
                int c = orderBy == null || orderBy.equals(BY_KEY) ? 0 : compareValues(index(a), index(b));
                return c != 0 ? c : FirebaseDatabase.KEY_ORDER.compare(a.getKey(), b.getKey());
            }
        });
        List<Map.Entry<String, Object>> kept = new ArrayList<>();
        for (Map.Entry<String, Object> e : list) {
            Object v = index(e);
            if (start != null && compareIndex(v, start) < 0) continue;
            if (end != null && compareIndex(v, end) > 0) continue;
            if (equal != null && compareIndex(v, equal) != 0) continue;
            kept.add(e);
        }
        if (limitLast > 0 && kept.size() > limitLast) kept = kept.subList(kept.size() - limitLast, kept.size());
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : kept) out.put(e.getKey(), e.getValue());
        return out;
    }

    private Object index(Map.Entry<String, Object> e) {
        if (orderBy == null || orderBy.equals(BY_KEY)) return e.getKey();
        Object v = e.getValue();
        for (String s : FirebaseDatabase.segments(orderBy)) {
            v = v instanceof Map ? ((Map<?, ?>) v).get(s) : null;
        }
        return v;
    }

    private int compareIndex(Object v, Object bound) {
        if (orderBy == null || orderBy.equals(BY_KEY)) return FirebaseDatabase.KEY_ORDER.compare((String) v, String.valueOf(bound));
        return compareValues(v, bound);
    }

    /** Firebase value order: null, false, true, numbers, strings, objects. */
    static int compareValues(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        if (ra == 3) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (ra == 4) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
        if (v instanceof Number) return 3;
        if (v instanceof String) return 4;
        return 5;
    }
}
