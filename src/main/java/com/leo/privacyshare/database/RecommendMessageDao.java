/*
 * Stores chat messages in recommend_message_table, one row per message, and reads back every
 * message for a pair of local user id and other party id. The enum's single instance opens its own
 * writable database through ShareDatabaseHelper. insertMessage writes one ChatMessageInfo, and
 * queryMessages reverses the same field-to-column mapping; the row _id comes back in the type
 * field.
 */
package com.leo.privacyshare.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.leo.privacyshare.App;
import com.leo.privacyshare.chat.ChatMessageInfo;

import java.util.ArrayList;
import java.util.List;

public enum RecommendMessageDao {
    Instance;
    private ShareDatabaseHelper helper = null;
    private SQLiteDatabase database = null;
    private String[] columns = new String[]{"_id", "my_uid", "other_id", "nickname", "avatar", "base_name"
            ,"base_code", "text", "createtime"};

    RecommendMessageDao(){
        helper = new ShareDatabaseHelper(App.getInstance().getApplicationContext());
        if (database == null) {
            database = helper.getWritableDatabase();
        }
    }

    public long insertMessage(ChatMessageInfo messageInfo){
        long rowId = -1L;
        ContentValues values = new ContentValues();
        // Fields map to columns by this fixed pairing, not by matching names: content is my_uid,
        // fileId is other_id, nickName is text, avatar is base_code and userId is base_name, and
        // queryMessages reads them back the same way.
        values.put("my_uid", messageInfo.getContent());
        values.put("other_id", messageInfo.getFileId());
        // Only name and thumb fall back to empty strings when null. text, base_code, base_name and
        // createtime are NOT NULL with no default here, so a null in any of them makes insert
        // return -1.
        values.put("nickname", messageInfo.getName() == null ? "" : messageInfo.getName());
        values.put("avatar", messageInfo.getThumb() == null ? "" : messageInfo.getThumb());
        values.put("text", messageInfo.getNickName());
        values.put("base_code", messageInfo.getAvatar());
        values.put("base_name", messageInfo.getUserId());
        values.put("createtime", messageInfo.getTime());
        rowId = database.insert("recommend_message_table", null, values);
        return rowId;
    }

    public List<ChatMessageInfo> queryMessages(String myUid, String otherId) {
        List<ChatMessageInfo> messages = new ArrayList<ChatMessageInfo>();
        Cursor cursor = null;
        try {
            // No ORDER BY is given, so messages come in whatever order SQLite returns them. If
            // reading throws, the messages read so far are returned.
            cursor = database.query("recommend_message_table", columns, "my_uid = ? and other_id = ?",
                    new String[]{myUid, otherId}, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                ChatMessageInfo message = new ChatMessageInfo();
                message.setType(cursor.getInt(cursor.getColumnIndex("_id")));
                message.setContent(cursor.getString(cursor.getColumnIndex("my_uid")));
                message.setFileId(cursor.getString(cursor.getColumnIndex("other_id")));
                message.setName(cursor.getString(cursor.getColumnIndex("nickname")));
                message.setThumb(cursor.getString(cursor.getColumnIndex("avatar")));
                message.setNickName(cursor.getString(cursor.getColumnIndex("text")));
                message.setUserId(cursor.getString(cursor.getColumnIndex("base_name")));
                message.setAvatar(cursor.getString(cursor.getColumnIndex("base_code")));
                message.setTime(cursor.getLong(cursor.getColumnIndex("createtime")));
                messages.add(message);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return messages;
    }
}
