// Stand-in for Firebase Realtime Database (not served): a location in the in-memory tree that reads and writes it.
package com.google.firebase.database;

import java.util.Map;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase db, String path) {
        super(db, path);
    }

    public DatabaseReference child(String path) {
        return new DatabaseReference(db, this.path + "/" + path);
    }

    public DatabaseReference push() {
        return child(db.pushId());
    }

    public String getKey() {
        return super.getKey();
    }

    public void setValue(Object value) {
        setValue(value, null);
    }

    public void setValue(final Object value, CompletionListener listener) {
        db.write(new Runnable() {
            @Override
            public void run() {
                db.put(path, value);
            }
        }, listener, this);
    }

    public void updateChildren(Map<String, Object> update) {
        updateChildren(update, null);
    }

    /** Each key is a path relative to this location; all of them are written before listeners hear of it. */
    public void updateChildren(final Map<String, Object> update, CompletionListener listener) {
        db.write(new Runnable() {
            @Override
            public void run() {
                for (Map.Entry<String, Object> e : update.entrySet()) {
                    db.put(path + "/" + e.getKey(), e.getValue());
                }
            }
        }, listener, this);
    }

    public void removeValue() {
        setValue(null, null);
    }

    public void removeValue(CompletionListener listener) {
        setValue(null, listener);
    }

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }
}
