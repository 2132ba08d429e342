/*
 * Reads and writes rows of video_duration_table on behalf of DurationCache. open() must run before
 * the other methods, because the database field stays null until then.
 */
package com.leo.privacyshare.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.leo.privacyshare.cache.DurationCache.DurationEntry;
import com.leo.privacyshare.utils.AppLog;

import java.sql.SQLDataException;
import java.util.HashMap;

public class VideoDurationDao {
    
    private static final String tag = VideoDurationDao.class.getSimpleName();
    /**
     * loadInto reads by position: 0 is the path, 2 the millis and 3 the text; the date at 1 is not
     * read.
     */
    private String[] columns = {"_path", "_modify_date", "_duration_time", "_duration_string"};

    private ShareDatabaseHelper dbHelper;
    private SQLiteDatabase database;

    public VideoDurationDao(Context context) {
        dbHelper = new ShareDatabaseHelper(context);
    }

    public final void open() throws SQLDataException {
        if (database == null) {
            database = dbHelper.getWritableDatabase();
        }
    }

    /**
     * Each row overwrites any earlier entry with the same path in the given map. Errors are not
     * caught here; the finally block only closes the cursor.
     */
    public final void loadInto(HashMap<String, DurationEntry> main) {
        Cursor cursor = null;
        try {
            cursor = database.query("video_duration_table", columns, null, null, null, null, null);

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String path = cursor.getString(0);
                long durationMs = cursor.getLong(2);
                String string = cursor.getString(3);
                main.put(path, new DurationEntry(durationMs, string));
                cursor.moveToNext();
            }
        } finally {

            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public final void insert(String path, long durationMs, String string) {

        ContentValues values = new ContentValues();
        values.put("_path", path);
        // Every row is stored with a modify date of -1.
        values.put("_modify_date", -1);
        values.put("_duration_time", durationMs);
        values.put("_duration_string", string);

        long rowId = database.insert("video_duration_table" , null, values);
        AppLog.debug(tag, rowId > 0 ? "insertVD done" : "insertVD failed");
    }

    public final void deleteByPath(String path) {

        // LIKE compares ASCII letters without case and treats % and _ in the path as wildcards, so
        // the logged count can exceed one.
        int deleted = database.delete("video_duration_table", "_path LIKE ?", new String[] { path });
        AppLog.debug(tag, "remove " + deleted + " records");
    }
}
