/*
 * Keeps one row per pair of local user id and other party id in recommend_chat_table, holding that
 * chat's nickname, avatar, last message, last time and unread count. The enum's single instance
 * opens a writable database through its own ShareDatabaseHelper, and every method works through
 * that handle. save looks a pair up with findBean and then either updates that row or inserts a
 * new one, while queryChats lists a user's chats. Rows become beans through cursorToBean, which
 * stores the row _id in the bean's type field.
 */
package com.leo.privacyshare.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.leo.privacyshare.App;
import com.leo.privacyshare.chat.RecommendChatBean;

import java.util.ArrayList;
import java.util.List;

public enum RecommendChatDao {
    Instance;
    private ShareDatabaseHelper helper = null;
    private SQLiteDatabase database = null;
    /**
     * Both queries use this projection, and cursorToBean looks up every one of these names, so a
     * column dropped here would leave getColumnIndex returning -1.
     */
    private String[] columns = new String[]{"_id", "my_uid", "other_id", "nickname", "avatar", "last_message"
            ,"last_time", "unread_msg_count"};

    RecommendChatDao(){
        helper = new ShareDatabaseHelper(App.getInstance().getApplicationContext());
        if (database == null) {
            database = helper.getWritableDatabase();
        }
    }

    /**
     * 保存chat，并返回本地chat的_id
     */
    public int save(RecommendChatBean bean){
        int chatId = -1;
        // The pair (baseId, uid) is the lookup key, and the table has no unique constraint on it,
        // so this check is what stops save from adding a second row for the same chat.
        RecommendChatBean existtBean = this.findBean(bean.getBaseId(), bean.getUid());
        if (existtBean != null) {
            existtBean.setAvatar(bean.getAvatar());
            existtBean.setNickname(bean.getNickname());
            existtBean.setCreateTime(bean.getCreateTime());
            existtBean.setDraft(bean.getDraft());
            existtBean.setStatus(bean.getStatus());
            // The update is keyed on the stored row's _id, which is carried in its type field, so
            // the incoming bean's own type value plays no part.
            updateBean(existtBean);
            chatId = existtBean.getType();
        } else {
            ContentValues values = new ContentValues();
            values.put("my_uid", bean.getBaseId());
            values.put("other_id", bean.getUid());
            values.put("nickname", bean.getNickname());
            values.put("avatar", bean.getAvatar());
            values.put("last_message", bean.getDraft());
            values.put("last_time", bean.getCreateTime());
            values.put("unread_msg_count", bean.getStatus());
            // insert returns -1 on failure, for example when the draft is null, because
            // last_message is NOT NULL; chatId then stays -1.
            long rowId = database.insert("recommend_chat_table", null, values);
            if (rowId > 0) {
                // The new row is read back by the same key to get its _id, so an insert that lands
                // at _id 7 makes save return 7.
                existtBean = this.findBean(bean.getBaseId(), bean.getUid());
                if (existtBean != null) {
                    chatId = existtBean.getType();
                }
            }
        }
        return chatId;
    }

    public long updateBean(RecommendChatBean bean) {
        ContentValues values = new ContentValues();
        values.put("nickname", bean.getNickname());
        values.put("avatar", bean.getAvatar());
        values.put("last_message", bean.getDraft());
        values.put("last_time", bean.getCreateTime());
        values.put("unread_msg_count", bean.getStatus());
        return database.update("recommend_chat_table", values, "_id = ?", new String[]{String.valueOf(bean.getType())});
    }

    private RecommendChatBean findBean(String myUid, String otherId) {
        RecommendChatBean bean = null;
        // Only the first row the query yields is used. An empty cursor leaves bean null, which
        // save treats as a chat not stored yet.
        Cursor cursor = database.query("recommend_chat_table", columns, "my_uid = ? and other_id = ?", new String[]{myUid, otherId}, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                bean = cursorToBean(cursor);
            }
            cursor.close();
        }
        return bean;
    }

    /**
     * Removes every row for the pair and returns how many were removed, which is 0 when none
     * match.
     */
    public int deleteChat(String myUid, String otherId) {
        return database.delete("recommend_chat_table", "my_uid = ? and other_id = ? ", new String[]{myUid, otherId});
    }

    public List<RecommendChatBean> queryChats(String myUid) {

        Cursor cursor = null;
        List<RecommendChatBean> entts = new ArrayList<RecommendChatBean>();
        try {
            // Rows come with the newest last_time first. If reading throws, the exception is
            // printed and the rows read so far are returned, so callers get a list and never null.
            cursor = database.query("recommend_chat_table", columns, "my_uid = ? ",
                    new String[]{myUid}, null, null, "last_time desc");
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                entts.add(cursorToBean(cursor));
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return entts;
    }

    private static RecommendChatBean cursorToBean(Cursor cursor) {
        RecommendChatBean bean = new RecommendChatBean();
        bean.setType(cursor.getInt(cursor.getColumnIndex("_id")));
        bean.setBaseId(cursor.getString(cursor.getColumnIndex("my_uid")));
        bean.setUid(cursor.getString(cursor.getColumnIndex("other_id")));
        bean.setNickname(cursor.getString(cursor.getColumnIndex("nickname")));
        bean.setAvatar(cursor.getString(cursor.getColumnIndex("avatar")));
        bean.setDraft(cursor.getString(cursor.getColumnIndex("last_message")));
        bean.setCreateTime(cursor.getLong(cursor.getColumnIndex("last_time")));
        bean.setStatus(cursor.getInt(cursor.getColumnIndex("unread_msg_count")));

        return bean;
    }
}
