/*
 * Records which uid belongs to which base as plain pairs in the share_base table: insertShareBase
 * adds a pair and exists tests whether one is stored.
 */
package com.leo.privacyshare.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.leo.privacyshare.App;

public enum ShareBaseDao {
    Instance;
    private ShareDatabaseHelper helper = null;
    private SQLiteDatabase database = null;
    private String[] columns = new String[]{"base_id", "uid"};

    ShareBaseDao(){
        helper = new ShareDatabaseHelper(App.getInstance().getApplicationContext());
        if (database == null) {
            database = helper.getWritableDatabase();
        }
    }

    public long insertShareBase(String baseId, String uid){
        long rowId = -1L;
        // A null or empty uid is refused with -1 before the database is touched. baseId is not
        // checked here, so a null baseId fails the NOT NULL column instead and also gives -1.
        if(TextUtils.isEmpty(uid)){
            return rowId;
        }
        ContentValues values = new ContentValues();
        values.put("base_id", baseId);
        values.put("uid", uid);
        rowId = database.insert("share_base", null, values);
        return rowId;
    }

    public boolean exists(String baseId, String uid){
        boolean isExist = false;
        // The pair has no unique constraint, so repeated inserts add duplicate rows; exists only
        // checks that the count is above zero.
        Cursor cursor = database.query("share_base", columns, "base_id = ? and uid = ?", new String[]{baseId, uid}, null, null, null);
        if(cursor != null){
            int count = cursor.getCount();
            if(count > 0){
                isExist = true;
            }
            cursor.close();
        }
        return isExist;
    }
}
