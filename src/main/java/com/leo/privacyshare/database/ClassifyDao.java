/*
 * Keeps user-defined file categories in classify_table, each row holding an id, a name and a
 * timestamp. Each ClassifyDao opens its own writable database only when open is called, and every
 * other method uses that handle, so open must come first. Rows become ClassifyItem objects
 * carrying the name and id; the timestamp is written but not read back. None of the methods are
 * synchronized.
 */
package com.leo.privacyshare.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.leo.privacyshare.fileclassify.ClassifyItem;

import java.sql.SQLDataException;
import java.util.ArrayList;
import java.util.List;

public final class ClassifyDao {
   /**
    * _timestamp is selected but fromCursor ignores it.
    */
   private String[] columns;
   private SQLiteDatabase db;
   private ShareDatabaseHelper helper;

   public ClassifyDao(Context context) {
      this.columns = new String[]{"_id", "_name", "_timestamp"};
      this.helper = new ShareDatabaseHelper(context);
   }

   private static ClassifyItem fromCursor(Cursor cursor) {
      ClassifyItem item = new ClassifyItem(cursor.getString(cursor.getColumnIndex("_name")));
      item.id = cursor.getInt(cursor.getColumnIndex("_id"));
      return item;
   }

   /**
    * Opens the database once; later calls reuse the same handle.
    */
   public final void open() throws SQLDataException {
      if(this.db == null) {
         this.db = this.helper.getWritableDatabase();
      }

   }

   /**
    * Inserts the row, then queries it back by the row id that insert returned, so the returned
    * item carries the id SQLite assigned. Example: if the new row gets id 5, the selection is "_id
    * = 5".
    */
   public final ClassifyItem insert(String name, long timestamp) {
      ContentValues values = new ContentValues();
      values.put("_name", name);
      values.put("_timestamp", Long.valueOf(timestamp));
      SQLiteDatabase database = this.db;
      String[] queryColumns =  columns;
      StringBuilder selection = new StringBuilder();
      selection.append("_id = ");
      selection.append(database.insert("classify_table", null, values));
      Cursor cursor = this.db.query("classify_table", queryColumns, selection.toString(), null, null, null, null);
      cursor.moveToFirst();
      ClassifyItem item = fromCursor(cursor);
      cursor.close();
      return item;
   }

   /**
    * Removes the category with this id; the count of deleted rows is discarded.
    */
   public final void delete(long id) {
      StringBuilder selection = new StringBuilder();
      selection.append("_id = ");
      selection.append(id);
      this.db.delete("classify_table", selection.toString(), null);
   }

   /**
    * Returns true when at least one row took the new name, false when no row has this id.
    */
   public final boolean rename(int id, String name) {
      ContentValues values = new ContentValues();
      values.put("_name", name);
      SQLiteDatabase database = this.db;
      StringBuilder selection = new StringBuilder();
      selection.append("_id = '");
      selection.append(id);
      selection.append("'");
      int value = database.update("classify_table", values, selection.toString(), null);
      return value > 0;
   }

   /**
    * Lists all categories with the highest id first; a query error is printed and the rows read so
    * far are returned.
    */
   public final List<ClassifyItem> queryAll() {
      List<ClassifyItem> list = new ArrayList();
      Cursor cursor = null;
      try {
         cursor = this.db.query(
            "classify_table",
            this.columns,
            null,
            null,
            null,
            null,
             "_id desc"
         );

         cursor.moveToFirst();
         while (!cursor.isAfterLast()) {
            list.add(fromCursor(cursor));
            cursor.moveToNext();
         }
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         if (cursor != null) {
            cursor.close();
         }
      }

      return list;
   }
}
