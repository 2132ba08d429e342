/*
 * Exposes one table through the ContentProvider interface. Every operation first passes its URI
 * through db(), which rejects anything but the table path, opens the writable database and creates
 * the table if it is missing. Projection, selection, arguments and sort order are then handed
 * unchanged to SQLiteDatabase, and its result is returned.
 */
package com.leo.privacyshare.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * content://com.leo.privacyshare.provider/hide_image_leo: the original paths of hidden images
 * (column image_path), kept in the app's database.
 */
public class PrivacyProvider extends ContentProvider {

    private static final String TABLE = "hide_image_leo";
    /**
     * Only the bare authority-plus-table path is registered, with code 1. Any other URI, including
     * one with an id appended, matches NO_MATCH.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("com.leo.privacyshare.provider", TABLE, 1);
    }

    private ShareDatabaseHelper helper;

    @Override
    public boolean onCreate() {
        helper = new ShareDatabaseHelper(getContext());
        return true;
    }

    private SQLiteDatabase db(Uri uri) {
        if (MATCHER.match(uri) != 1) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        // Runs on every call, so the table exists before first use whatever the database already
        // holds.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, image_path TEXT)");
        return db;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db(uri).insert(TABLE, null, values);
        // SQLiteDatabase.insert returns -1 on failure, which becomes a null URI. Otherwise the new
        // row id is appended.
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db(uri).query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db(uri).update(TABLE, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db(uri).delete(TABLE, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // Always reports the directory type; no single-row type is given.
        return "vnd.android.cursor.dir/" + TABLE;
    }
}
