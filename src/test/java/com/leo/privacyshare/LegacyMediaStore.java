/*
 * A content provider that keeps media rows in an in-memory SQLite table made in onCreate. query,
 * update and delete all pass the caller's selection through where(), which narrows it by the media
 * type the URI path names and by a trailing numeric id. insert fills in the media type, the bucket
 * from the parent folder, and date_added before storing the row. getType always returns null.
 */
package com.leo.privacyshare;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;

/**
 * The media store of a phone before scoped storage, which this app was made for: one files table
 * whose rows callers name by _data; images and video are its rows of media type 1 and 3. (The
 * provider Robolectric installs refuses _data, as Android 10+ does for apps that target it.)
 */
public class LegacyMediaStore extends ContentProvider {
    /**
     * The database lives in memory, so each new provider instance starts with an empty files
     * table.
     */
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
                + " title TEXT, mime_type TEXT, media_type INTEGER, _size INTEGER, date_added INTEGER,"
                + " date_modified INTEGER, datetaken INTEGER, duration INTEGER, bucket_id TEXT,"
                + " bucket_display_name TEXT, orientation INTEGER, width INTEGER, height INTEGER)");
        return true;
    }

    /** 1 for images, 3 for video, 0 for the files table. */
    private static int typeOf(Uri uri) {
        String path = uri.getPath();
        return path.contains("/images/") ? 1 : path.contains("/video/") ? 3 : 0;
    }

    private static String where(Uri uri, String selection) {
        // "1" is always true in SQL, so an empty selection matches every row, and the parentheses
        // keep an OR in the caller's selection inside. On an images URI, "a=1 OR b=2" becomes
        // "(a=1 OR b=2) AND media_type = 1".
        String where = TextUtils.isEmpty(selection) ? "1" : "(" + selection + ")";
        if (typeOf(uri) != 0) {
            where += " AND media_type = " + typeOf(uri);
        }
        String last = uri.getLastPathSegment();
        // A URI such as .../images/media/7 adds " AND _id = 7", so calls made on one row's URI
        // touch only that row.
        if (last != null && TextUtils.isDigitsOnly(last)) {
            where += " AND _id = " + last;
        }
        return where;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return db.query("files", projection, where(uri, selection), args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues given) {
        // The caller's values are copied, so the columns added below stay out of the caller's
        // object.
        ContentValues values = new ContentValues(given);
        String path = values.getAsString(MediaStore.MediaColumns.DATA);
        int type = typeOf(uri);
        if (type == 0) {
            String mime = values.getAsString(MediaStore.MediaColumns.MIME_TYPE);
            // _data must be present, because it gives both the type and the bucket. The MIME type
            // wins over the path, and the path is lowercased, so "/x/photo1.PNG" with no MIME type
            // gets type 1.
            String name = mime != null ? mime : path.toLowerCase();
            type = name.startsWith("image/") || name.matches(".*\\.(jpg|jpeg|png|gif)") ? 1
                    : name.startsWith("video/") || name.matches(".*\\.(mp4|3gp|mkv|avi|mov)") ? 3 : 0;
        }
        values.put("media_type", type);
        File parent = new File(path).getParentFile();
        // Rows in one folder share the hash of that folder's lowercased absolute path as
        // bucket_id, and the folder name, such as Camera, as bucket_display_name.
        values.put("bucket_id", String.valueOf(parent.getAbsolutePath().toLowerCase().hashCode()));
        values.put("bucket_display_name", parent.getName());
        if (!values.containsKey(MediaStore.MediaColumns.DATE_ADDED)) {
            // date_added is in seconds, matching the media store's own columns, and any value the
            // caller passed is kept.
            values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        }
        long id = db.insert("files", null, values);
        // AUTOINCREMENT ids start at 1, so a failed insert (-1) returns null and the first row's
        // URI ends in /1.
        return id > 0 ? ContentUris.withAppendedId(uri, id) : null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update("files", values, where(uri, selection), args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete("files", where(uri, selection), args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
