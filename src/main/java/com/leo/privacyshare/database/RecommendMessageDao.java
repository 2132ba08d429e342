package com.leo.privacyshare.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.leo.privacyshare.App;
import com.leo.privacyshare.chat.ChatMessageInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Same singleton pattern as RecommendChatDao: it opens its own helper and writable database when
 * Instance is first used.
 */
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
        values.put("my_uid", messageInfo.getMyUid());
        values.put("other_id", messageInfo.getOtherId());
        // nickname and avatar may be null in the schema, but null is stored as an empty string so
        // reads of these two never return null.
        values.put("nickname", messageInfo.getNickname() == null ? "" : messageInfo.getNickname());
        values.put("avatar", messageInfo.getAvatar() == null ? "" : messageInfo.getAvatar());
        // text, base_code, base_name, createtime, my_uid and other_id are NOT NULL; a null value
        // makes insert return -1 instead of throwing.
        values.put("text", messageInfo.getText());
        values.put("base_code", messageInfo.getBaseCode());
        values.put("base_name", messageInfo.getBaseName());
        values.put("createtime", messageInfo.getCreateTime());
        rowId = database.insert("recommend_message_table", null, values);
        return rowId;
    }

    public List<ChatMessageInfo> queryMessages(String myUid, String otherId) {
        List<ChatMessageInfo> messages = new ArrayList<ChatMessageInfo>();
        Cursor cursor = null;
        try {
            // There is no ORDER BY, so the order of the messages is SQLite's choice and not
            // guaranteed to follow createtime.
            cursor = database.query("recommend_message_table", columns, "my_uid = ? and other_id = ?",
                    new String[]{myUid, otherId}, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                ChatMessageInfo message = new ChatMessageInfo();
                message.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                message.setMyUid(cursor.getString(cursor.getColumnIndex("my_uid")));
                message.setOtherId(cursor.getString(cursor.getColumnIndex("other_id")));
                message.setNickname(cursor.getString(cursor.getColumnIndex("nickname")));
                message.setAvatar(cursor.getString(cursor.getColumnIndex("avatar")));
                message.setText(cursor.getString(cursor.getColumnIndex("text")));
                message.setBaseName(cursor.getString(cursor.getColumnIndex("base_name")));
                message.setBaseCode(cursor.getString(cursor.getColumnIndex("base_code")));
                message.setCreateTime(cursor.getLong(cursor.getColumnIndex("createtime")));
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
