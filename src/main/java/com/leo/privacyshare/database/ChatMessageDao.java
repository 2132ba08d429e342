/*
 * Stores and queries chat messages in the message_table SQLite table through a single enum
 * instance that opens one writable connection when the enum is initialized. Every public method is
 * synchronized on that instance, so single reads and writes and the batch transactions never
 * interleave. Rows become ChatMessage objects in fromCursor and go back to columns in insert, with
 * the owner flag stored as 1 or 0. Queries filter by my_uid and order or page by _id, treating a
 * lower _id as an older message.
 */
package com.leo.privacyshare.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.leo.privacyshare.App;
import com.leo.privacyshare.chat.model.ChatMessage;
import com.leo.privacyshare.utils.AppLog;

import java.sql.SQLDataException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public enum ChatMessageDao {
   /**
    * INSTANCE is the only instance, so the constructor below runs once, when the enum class is
    * initialized.
    */
   INSTANCE;

   /**
    * Projection used by the list queries; every column fromCursor reads must be listed here, or
    * its index lookup fails.
    */
   private String[] columns;
   private SQLiteDatabase db;
   private ShareDatabaseHelper helper;

   private ChatMessageDao() {
      this.columns = new String[]{"_id", "message_type", "read_status", "user_id", "user_img", "nick_name", "thumbnail", "message_asset_type", "time", "is_owner", "file_id", "my_uid", "base_id", "base_name", "report_content"};
      this.helper = new ShareDatabaseHelper(App.getInstance().getApplicationContext());

      try {
         // If opening fails the exception is only printed and db stays null for the life of the
         // process, since this constructor never runs again.
         if(this.db == null) {
            this.db = this.helper.getWritableDatabase();
         }
      } catch (android.database.SQLException e) {
         e.printStackTrace();
      }

   }

   private static ChatMessage fromCursor(Cursor cursor) {
      ChatMessage message = new ChatMessage();
      message.setId(cursor.getLong(cursor.getColumnIndex("_id")));
      message.setMsgType(cursor.getInt(cursor.getColumnIndex("message_type")));
      message.setReadStatus(cursor.getInt(cursor.getColumnIndex("read_status")));
      message.setmUserId(cursor.getString(cursor.getColumnIndex("user_id")));
      message.setmUserImg(cursor.getString(cursor.getColumnIndex("user_img")));
      message.setmNickName(cursor.getString(cursor.getColumnIndex("nick_name")));
      message.setmThumbnail(cursor.getString(cursor.getColumnIndex("thumbnail")));
      message.setmAssetType(cursor.getInt(cursor.getColumnIndex("message_asset_type")));
      message.setTime(cursor.getLong(cursor.getColumnIndex("time")));
      message.setFileId(cursor.getString(cursor.getColumnIndex("file_id")));
      message.setMyUid(cursor.getString(cursor.getColumnIndex("my_uid")));
      message.setBaseId(cursor.getString(cursor.getColumnIndex("base_id")));
      message.setBaseName(cursor.getString(cursor.getColumnIndex("base_name")));
      // Only a stored 1 means owner; 0 or any other value gives false.
      boolean owner = (cursor.getInt(cursor.getColumnIndex("is_owner")) != 1) ? false : true;
      message.setOwner(owner);
      message.setReportContent(cursor.getString(cursor.getColumnIndex("report_content")));
      return message;
   }

   /**
    * Sets read_status to 1 on the row with this _id and returns how many rows changed, 0 when the
    * id is absent. Its only caller is markAllAsRead, inside that method's transaction.
    */
   private synchronized long markAsRead(long id) {
      ContentValues values = new ContentValues();
      values.put("read_status", Integer.valueOf(1));
      SQLiteDatabase database = this.db;
      StringBuilder selection = new StringBuilder();
      selection.append("_id = '");
      selection.append(id);
      selection.append("'");
      long ret =  database.update( "message_table" , values , selection.toString(), null);
      AppLog.verbose("message", "ret = " + ret);
      return ret;
   }

   /**
    * Writes every mapped column except _id, which SQLite assigns, and returns the new row id, or
    * -1 when SQLiteDatabase.insert fails, since it reports failure that way rather than by
    * throwing.
    */
   public final synchronized long insert(ChatMessage chatMessage) {
      ContentValues values = new ContentValues();
      values.put("message_type", Integer.valueOf(chatMessage.getMsgType()));
      values.put("read_status", Integer.valueOf(chatMessage.getReadStatus()));
      values.put("user_id", chatMessage.getmUserId());
      values.put("user_img", chatMessage.getmUserImg());
      values.put("nick_name", chatMessage.getmNickName());
      values.put("thumbnail", chatMessage.getmThumbnail());
      values.put("message_asset_type", Integer.valueOf(chatMessage.getmAssetType()));
      values.put("time", Long.valueOf(chatMessage.getTime()));
      values.put("file_id", chatMessage.getFileId());
      values.put("my_uid", chatMessage.getMyUid());
      values.put("base_id", chatMessage.getBaseId());
      boolean owner = chatMessage.isOwner();
      // true is stored as 1 and false as 0, matching the test in fromCursor.
      int ownerFlag = 1;
      if(!owner) {
         ownerFlag = 0;
      }

      values.put("is_owner", Integer.valueOf(ownerFlag));
      values.put("base_name", chatMessage.getBaseName());
      values.put("report_content", chatMessage.getReportContent());
      return  this.db.insert("message_table", null, values);
   }

   /**
    * Returns the number of rows removed: 1 for an existing id, 0 otherwise.
    */
   public final synchronized int delete(long id) {
      StringBuilder selection = new StringBuilder();
      selection.append("_id = ");
      selection.append(id);
      return this.db.delete("message_table" , selection.toString() , null);
   }

   /**
    * Returns the message of this uid with the largest _id below id, or null when there is none;
    * e.g. with rows 3, 7 and 9 and id 9 it returns row 7.
    */
   public final synchronized ChatMessage getPreviousMessage(long id, String uid) {
      Cursor cursor = this.db.rawQuery("SELECT * FROM message_table WHERE _id < ? and my_uid = ? order by _id desc limit 0,1", new String[]{String.valueOf(id), uid});
      try {
         cursor.moveToFirst();
         return (!cursor.isAfterLast())? fromCursor(cursor) : null;
      } finally {
         cursor.close();
      }
   }

   /**
    * Loads at most 20 messages of uid older than id, newest first. A query error is printed and
    * the rows already read are returned, so the list is never null.
    */
   public final synchronized List<ChatMessage> getMessagesBefore(long id, String uid) {
      List<ChatMessage> list = new ArrayList();
      Cursor cursor = null;

      try {
         cursor = this.db.query(
                  "message_table",
                  this.columns,
                   "my_uid = ? and _id < ?",
                 new String[]{uid, String.valueOf(id)} ,
                 null ,
                 null ,
                 "_id DESC" ,
                 "20"
         );

         cursor.moveToFirst();
         while (!cursor.isAfterLast()) {
            list.add(fromCursor(cursor));
            cursor.moveToNext();
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      } finally {
         if (cursor != null) {
            cursor.close();
         }
      }

      return list;
   }

   /**
    * With id greater than 0 this pages backwards from id; with 0 or a negative id it returns the
    * newest num rows. Example: num 20 and id 0 gives the latest 20 messages, and passing the
    * smallest _id of that page as id gives the next 20 older ones.
    */
   public final synchronized List<ChatMessage> getRecentMessages(String uid, long id , int num) {
      List<ChatMessage> list = new ArrayList();
      Cursor cursor = null;

      try {
         if(id > 0L) {

            cursor = this.db.query(
                     "message_table",
                     this.columns,
                     "my_uid = ? and _id < ?",
                    new String[]{uid , String.valueOf(id)},
                    null,
                    null,
                    "_id DESC",
                    String.valueOf(num));
         } else {
            cursor = this.db.query("message_table", this.columns, "my_uid = ? ", new String[]{uid}, (String) null, (String) null, "_id DESC", String.valueOf(num));
         }

         cursor.moveToFirst();
         while (!cursor.isAfterLast()) {
            list.add(fromCursor(cursor));
           cursor.moveToNext();
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      } finally {
         if (cursor != null) {
            cursor.close();
         }
      }

      return list;
   }

   /**
    * Returns every unread (read_status 0) message of uid, newest first, with no row limit.
    */
   public final synchronized List<ChatMessage> getUnreadMessages(String uid) {
      List<ChatMessage> list = new ArrayList();
      Cursor cursor = null;

      try {
         cursor= this.db.query(
                 "message_table",
                 this.columns,
                 "my_uid = ? and read_status = ?",
                 new String[]{uid, "0"},
                  null,
                  null,
                  "_id DESC"
         );

         cursor.moveToFirst();
         while (!cursor.isAfterLast()) {
            list.add(fromCursor(cursor));
            cursor.moveToNext();
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      } finally {
         if (cursor != null) {
            cursor.close();
         }
      }
      return list;
   }

   /**
    * Reverses the caller's list in place, then inserts in that order in one transaction, so a list
    * given newest first, such as [m3, m2, m1], is stored as m1, m2, m3 and the oldest gets the
    * lowest _id. The nested insert calls reenter the same monitor.
    */
   public final synchronized void insertAll(List<ChatMessage> messages) {
      Collections.reverse(messages);
      this.db.beginTransaction();
      Iterator iterator = messages.iterator();

      try {
         while (iterator.hasNext()) {
            this.insert((ChatMessage) iterator.next());
         }

         // An exception skips this call, so endTransaction rolls back every row of the batch and
         // the caller is not told. A -1 from insert is not an exception and does not roll back.
         this.db.setTransactionSuccessful();
      } catch (Exception e) {
         return;
      } finally {
         this.db.endTransaction();
      }

   }

   /**
    * Marks each listed message read by its id inside one transaction; an exception rolls all of
    * them back and is swallowed.
    */
   public final synchronized void markAllAsRead(List<ChatMessage> messages) {
      this.db.beginTransaction();
      Iterator iterator = messages.iterator();

      try {
         while (iterator.hasNext()) {
            this.markAsRead(((ChatMessage) iterator.next()).getId());
         }

         this.db.setTransactionSuccessful();
      } catch (Exception e) {
         return;
      } finally {
         this.db.endTransaction();
      }

   }

   /**
    * The result equals the size of getUnreadMessages(uid), found without building message objects.
    */
   public final synchronized int countUnread(String uid) {
    // Counts the rows of uid with read_status 0; the cursor is closed once counted.
    Cursor cursor = this.db.query("message_table",null,"my_uid = ? and read_status = ?",new String[]{uid, "0"},null, null, null);
    int count = cursor.getCount();
    cursor.close();
    return count;
   }

}
