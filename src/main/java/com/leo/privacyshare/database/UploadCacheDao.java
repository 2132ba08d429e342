/*
 * Persists pending upload items in upload_cache_table so that queryAll can read them back. The
 * single enum instance opens the writable database when it is first touched, using the application
 * context. Every method is synchronized on that instance, so calls from upload workers and the
 * manager run one at a time. insert and queryAll share the fail-flag encoding, so a row written by
 * one decodes correctly in the other.
 */
package com.leo.privacyshare.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.leo.privacyshare.App;
import com.leo.privacyshare.manager.upload.UploadItem;

import java.sql.SQLDataException;
import java.util.ArrayList;
import java.util.List;

public enum UploadCacheDao {
	
	INSTANCE;
	
	/**
	 * queryAll looks up each column by name, so the order here does not matter.
	 */
	private String[] columns = {"_id", "upload_asset_path", "upload_base_id", "upload_is_fail", "upload_is_from_local", "upload_desc", "upload_asset_type", "upload_video_length"};

    private ShareDatabaseHelper dbHelper = new ShareDatabaseHelper(App.getInstance().getApplicationContext());
    private SQLiteDatabase database;
	
	/**
	 * Opens the writable database once, when the enum is first used. On SQLException the stack
	 * trace is printed and the field stays unset.
	 */
	UploadCacheDao() {
		try {
			if (database == null) {
				database = dbHelper.getWritableDatabase();
			}
		} catch (android.database.SQLException e) {
			e.printStackTrace();
		}
	}
	
	// The fail column is stored inverted: 0 marks a failed upload
	public synchronized long updateFailStatus(String id, boolean failed) {
        ContentValues values = new ContentValues();
        // For example, failed true stores 0 and false stores 1.
        values.put("upload_is_fail", failed ? 0 : 1);
        
        // Returns the number of rows changed, which is 0 when no row has that id.
        return database.update("upload_cache_table", values, "_id = ?", new String[] {id});
	}
	
	
	public synchronized long insert(UploadItem item) {
		
		ContentValues values = new ContentValues();
        values.put("_id", item.getId());
        values.put("upload_base_id", item.getBaseId());
        values.put("upload_asset_path", item.getPath());
        // An empty description leaves the column unset, so queryAll reads it back as null rather
        // than UploadItem's empty default.
        if (!TextUtils.isEmpty(item.getDesc())) {
            values.put("upload_desc", item.getDesc());
        }
        values.put("upload_is_fail", item.isFailed() ? 0 : 1);
        values.put("upload_is_from_local", item.isFromLocal() ? 1 : 0);
        values.put("upload_asset_type", item.getAssetType());
        values.put("upload_video_length", item.getVideoLength());
        
        // Returns the new row id, or -1 when SQLite rejects the row.
        return database.insert("upload_cache_table", null, values);
	}
	
	
	public synchronized int deleteById(String id) {
		
		return database.delete("upload_cache_table", "_id = ?", new String[] {id});
	}
	
	
	public synchronized int deleteAll() {
		
		return database.delete("upload_cache_table", null, null);
	}
	
	/**
	 * Removes every item of one batch, since items started together share a base id.
	 */
	public synchronized int deleteByBaseId(String baseId) {
		
		return database.delete("upload_cache_table", "upload_base_id = ?", new String[] {baseId});
	}
	
	
	public synchronized List<UploadItem> queryAll() {
	    List<UploadItem> entries = new ArrayList<UploadItem>();
        Cursor cursor = null;
        try {	
            cursor = database.query("upload_cache_table", columns, null, null, null, null, null);

            // On an empty table the cursor is already after the last row, so an empty list comes
            // back.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                final UploadItem entry = new UploadItem();
                
                entry.setId(cursor.getString(cursor.getColumnIndex("_id")));
                entry.setBaseId(cursor.getString(cursor.getColumnIndex("upload_base_id")));
                entry.setFailed(cursor.getInt(cursor.getColumnIndex("upload_is_fail")) == 0);
                entry.setFromLocal(cursor.getInt(cursor.getColumnIndex("upload_is_from_local")) != 0);
                entry.setPath(cursor.getString(cursor.getColumnIndex("upload_asset_path")));
                entry.setDesc(cursor.getString(cursor.getColumnIndex("upload_desc")));
                entry.setAssetType(cursor.getInt(cursor.getColumnIndex("upload_asset_type")));
                entry.setVideoLength(cursor.getLong(cursor.getColumnIndex("upload_video_length")));
                
                entries.add(entry);
                cursor.moveToNext();
            }
        }
        catch (Exception e) {
            // Any error is only printed, and the rows read before it are still returned.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return entries;
    }
	
	
	/**
	 * SQLiteDatabase.insert reports a rejected row by returning -1 rather than throwing, so one
	 * bad row does not stop the batch. An exception does skip setTransactionSuccessful, so
	 * endTransaction rolls back all rows and the caller is not told.
	 */
	public synchronized void insertAll(List<UploadItem> items) {
		database.beginTransaction();
		try {
			for (UploadItem item : items) {
				insert(item);
			}
			
			database.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			database.endTransaction();
		}
	}
}
