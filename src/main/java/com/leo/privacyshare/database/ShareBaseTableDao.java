/*
 * Stores a file count and an auth role for each base id in share_base_table and lists them back as
 * MyBaseBean objects. The enum's single instance holds its own writable database. saveShareBase
 * keeps one row per base id by updating before it inserts, because the table itself does not make
 * _base_id unique. queryShareBases returns the rows most recently inserted first.
 */
package com.leo.privacyshare.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.leo.privacyshare.App;
import com.leo.privacyshare.base.MyBaseBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 保存 share base 对象的文件个数和权限
 **/
public enum ShareBaseTableDao {
    Instance;
    private ShareDatabaseHelper helper = null;
    private SQLiteDatabase database = null;

    //表的列名
    private String[] columns = new String[]{"_base_id", "_file_count", "_base_authrole"};

    ShareBaseTableDao() {
        helper = new ShareDatabaseHelper(App.getInstance().getApplicationContext());
        if (database == null) {
            database = helper.getWritableDatabase();
        }
    }

    /**
     * 保存某个share base的文件个数和权限（按_base_id更新，不存在则插入）
     */
    public long saveShareBase(int filesize, String bucketSet, int type) {
        long rowId = -1L;
        ContentValues values = new ContentValues();
        values.put("_base_id", bucketSet);
        values.put("_file_count", filesize);
        values.put("_base_authrole", type);
        // update returns the number of changed rows, so the result has mixed meaning. For example,
        // the first save of base "b1" changes 0 rows and returns the new row id from insert, a
        // later save returns 1, and a failed insert returns -1.
        rowId = database.update("share_base_table", values, "_base_id = ?", new String[]{String.valueOf(bucketSet)});
        if (rowId <= 0) {
            rowId = database.insert("share_base_table", null, values);
        }
        return rowId;
    }

    /**
     * query share base
     */
    public List<MyBaseBean> queryShareBases() {

        List<MyBaseBean> bases = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Ordering by _id is allowed even though _id is not in the projection, so the newest
            // inserted rows come first. If reading throws, the rows read so far are returned.
            cursor = database.query("share_base_table", columns, null, null, null, null, "_id desc");
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                MyBaseBean base = new MyBaseBean();
                base.setId(cursor.getString(cursor.getColumnIndex("_base_id")));
                base.setShareBaseFileCount(cursor.getInt(cursor.getColumnIndex("_file_count")));
                base.setAuthRole(cursor.getInt(cursor.getColumnIndex("_base_authrole")));
                bases.add(base);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return bases;
    }
}
