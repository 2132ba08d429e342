// Stand-in for Firebase Realtime Database (not served): one in-memory tree per process, listeners fired on the main looper.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;
    /** Firebase key order: keys that are 32-bit integers first (numerically), then the rest as strings. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer x = asInt(a), y = asInt(b);
            if (x != null && y != null) return x.compareTo(y);
            if (x != null) return -1;
            if (y != null) return 1;
            return a.compareTo(b);
        }
    };
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    private final Map<String, Object> root = new TreeMap<>(KEY_ORDER);
    private final Map<String, Object> info = new TreeMap<>(KEY_ORDER);
    private final List<Registration> registrations = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean persistenceEnabled;
    private long pushCount;

    private FirebaseDatabase() {
        // The .info/connected flag is fixed at true and never changes here, unlike Firebase, where
        // it follows the client's connection to the server.
        info.put("connected", Boolean.TRUE);
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        // The path is not validated here, whereas Firebase throws for paths containing '.', '#',
        // '$', '[' or ']'.
        return new DatabaseReference(this, path);
    }

    /** The tree lives in memory only; the flag is kept but nothing is written to disk. */
    public synchronized void setPersistenceEnabled(boolean enabled) {
        persistenceEnabled = enabled;
    }

    static Integer asInt(String key) {
        if (!key.matches("-?\\d{1,10}")) return null;
        long v = Long.parseLong(key);
        return v == (int) v ? Integer.valueOf((int) v) : null;
    }

    static List<String> segments(String path) {
        List<String> out = new ArrayList<>();
        for (String s : path.split("/")) {
            if (!s.isEmpty()) out.add(s);
        }
        return out;
    }

    /** Time-ordered, unique child key: 8 characters of milliseconds, then 12 of a running counter. */
    synchronized String pushId() {
        char[] id = new char[20];
        long time = System.currentTimeMillis();
        for (int i = 7; i >= 0; i--, time >>>= 6) id[i] = PUSH_CHARS.charAt((int) (time & 63));
        // The last 12 characters come from a counter that restarts with each process, whereas
        // Firebase fills them with random characters.
        long seq = ++pushCount;
        for (int i = 19; i >= 8; i--, seq >>>= 6) id[i] = PUSH_CHARS.charAt((int) (seq & 63));
        return new String(id);
    }

    /** A deep copy of the node at path, or null when absent. */
    synchronized Object read(String path) {
        List<String> seg = segments(path);
        Object node = root;
        if (!seg.isEmpty() && seg.get(0).equals(".info")) {
            node = info;
            seg = seg.subList(1, seg.size());
        }
        for (String s : seg) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(s);
        }
        return copy(node);
    }

    @SuppressWarnings("unchecked")
    static Object copy(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> out = new TreeMap<>(KEY_ORDER);
        for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) {
            out.put(e.getKey(), copy(e.getValue()));
        }
        return out;
    }

    /** Sets (or with null removes) the value at path, dropping parents left empty. */
    @SuppressWarnings("unchecked")
    synchronized void put(String path, Object value) {
        List<String> seg = segments(path);
        Object tree = DataSnapshot.toTree(value);
        if (seg.isEmpty()) {
            root.clear();
            if (tree instanceof Map) root.putAll((Map<String, Object>) tree);
            return;
        }
        List<Map<String, Object>> parents = new ArrayList<>();
        Map<String, Object> node = root;
        for (String s : seg.subList(0, seg.size() - 1)) {
            parents.add(node);
            Object child = node.get(s);
            if (!(child instanceof Map)) {
                if (tree == null) return;
                child = new TreeMap<String, Object>(KEY_ORDER);
                node.put(s, child);
            }
            node = (Map<String, Object>) child;
        }
        String last = seg.get(seg.size() - 1);
        if (tree != null) {
            node.put(last, tree);
            return;
        }
        node.remove(last);
        for (int i = parents.size() - 1; i >= 0 && node.isEmpty(); i--) {
            node = parents.get(i);
            node.remove(seg.get(i));
        }
    }

    /** Runs a write, then tells every listener whose view changed. */
    synchronized void write(Runnable change, final DatabaseReference.CompletionListener done, final DatabaseReference ref) {
        change.run();
        for (Registration r : new ArrayList<>(registrations)) {
            r.deliver();
        }
        if (done != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    // The error is always null here; Firebase passes a DatabaseError when a write
                    // fails, for example when security rules reject it.
                    done.onComplete(null, ref);
                }
            });
        }
    }

    synchronized void register(Query query, Object listener, boolean once) {
        Registration r = new Registration(query, listener, once);
        if (!once) registrations.add(r);
        r.deliver();
    }

    synchronized void unregister(Query query, Object listener) {
        for (Registration r : new ArrayList<>(registrations)) {
            if (r.listener == listener && r.query.path.equals(query.path)) {
                r.active = false;
                registrations.remove(r);
            }
        }
    }

    void post(Runnable r) {
        main.post(r);
    }

    /** One listener on one query, with the last view it was told about. */
    private class Registration {
        final Query query;
        final Object listener;
        final boolean once;
        boolean active = true;
        boolean told;
        Object lastValue;
        Map<String, Object> lastChildren = Collections.emptyMap();

        Registration(Query query, Object listener, boolean once) {
            this.query = query;
            this.listener = listener;
            this.once = once;
        }

        void deliver() {
            final Map<String, Object> children = query.children();
            if (listener instanceof ValueEventListener) {
                final Object value = query.isPlain() ? read(query.path) : (children.isEmpty() ? null : children);
                if (told && (value == null ? lastValue == null : value.equals(lastValue))) return;
                told = true;
                lastValue = value;
                final DataSnapshot snapshot = new DataSnapshot(query.getKey(), value);
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (active) ((ValueEventListener) listener).onDataChange(snapshot);
                        if (once) active = false;
                    }
                });
                return;
            }
            final ChildEventListener childListener = (ChildEventListener) listener;
            String previous = null;
            for (final Map.Entry<String, Object> e : children.entrySet()) {
                final String prev = previous;
                final boolean added = !lastChildren.containsKey(e.getKey());
                if (added || !e.getValue().equals(lastChildren.get(e.getKey()))) {
                    final DataSnapshot snapshot = new DataSnapshot(e.getKey(), e.getValue());
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (!active) return;
                            if (added) childListener.onChildAdded(snapshot, prev);
                            else childListener.onChildChanged(snapshot, prev);
                        }
                    });
                }
                previous = e.getKey();
            }
            lastChildren = children;
        }
    }
}
