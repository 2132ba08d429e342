/*
 * Maps a file path to video duration text, keeping an in-memory HashMap in front of a
 * VideoDurationDao table. The map is filled from the table on first access, and every put or
 * remove goes to both. If the table cannot be opened, the cache runs from memory alone and nothing
 * is saved.
 */
package com.leo.privacyshare.cache;

import android.content.Context;

import com.leo.privacyshare.database.VideoDurationDao;

import java.sql.SQLDataException;
import java.util.HashMap;

public class DurationCache {
    
    private static final String tag = DurationCache.class.getSimpleName();
    private VideoDurationDao dao;
    private HashMap<String, DurationEntry> durations;
    
    /**
     * Builds the map on the first call and loads every stored row into it; with no dao the map
     * starts empty.
     */
    private HashMap<String, DurationEntry> getDurations() {
        if (durations == null) {
            durations = new HashMap<String, DurationEntry>();
            if (dao != null) {
                dao.loadInto(durations);
            }
        }
        
        return durations;
    }
    
    public DurationCache(Context c) {
        dao = new VideoDurationDao(c);
        try {
            dao.open();
        } catch (SQLDataException e) {
            e.printStackTrace();
            // Every later method checks for a null dao and skips the database when it finds one.
            dao = null;
        }
    }
    
    public final String getDuration(String path) {
        // An unknown path yields an empty string rather than null.
        String duration = "";
        DurationEntry entry = getDurations().get(path);
        if (entry != null) {
            duration = entry.text;
        }
        return duration;
    }
    
    public final void putDuration(String path, long duration, String text) {
        getDurations().put(path, new DurationEntry(duration, text));
        
        if (dao != null) {
            dao.insert(path, duration, text);
        }
    }
    
    public final void removeDuration(String path) {
        getDurations().remove(path);
        
        if (dao != null) {
            dao.deleteByPath(path);
        }
    }
    
    public static final class DurationEntry {
        public DurationEntry() {}
        
        public DurationEntry(long ms, String txt) {
            this.text = txt;
            this.durationMillis = ms;
        }
        
        String text;
        long durationMillis;
    }
}
