/*
 * Holds a helper for the shared database and fetches its writable handle on open(); only the first
 * call fetches it, and later calls keep the same handle.
 */
package com.leo.privacyshare.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLDataException;

public final class FileRecordDao {
    
    private String[] columns = {"_id", "_user", "_path", "_type", "_timestamp"};
    
    private ShareDatabaseHelper dbHelper;
    private SQLiteDatabase database;

    public FileRecordDao(Context context) {
        dbHelper = new ShareDatabaseHelper(context);
    }

    public final void open() throws SQLDataException {
        if (database == null) {
            database = dbHelper.getWritableDatabase();
        }
    }
}
