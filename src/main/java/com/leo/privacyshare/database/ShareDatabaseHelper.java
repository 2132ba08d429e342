/*
 * Defines the SQLite schema of upload.db, version 9, which the DAOs here share. onCreate builds
 * all eight tables in their current form, seeds classify_table with one row and marks the settings
 * store as moved to private. onUpgrade brings an older file up to date by running, in order, each
 * guarded block whose version range contains oldVersion. Each DAO constructs its own instance of
 * this helper on the same file name.
 */
package com.leo.privacyshare.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.leo.privacyshare.SettingsStore;

/**
 * SQlite帮助类
 */
public final class ShareDatabaseHelper extends SQLiteOpenHelper {

    public ShareDatabaseHelper(Context context) {
        // Raising this version number is what makes SQLiteOpenHelper call onUpgrade with the old
        // number on existing files, so any schema change needs a new block there as well as the
        // matching change in onCreate.
        super(context, "upload.db", null, 9);
    }

    /**
     * 创建表
     */
    @Override
    public void onCreate(SQLiteDatabase db){
        /** 创建视频时长表 */
        db.execSQL("CREATE TABLE IF NOT EXISTS video_duration_table("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "_path TEXT NOT NULL, "
                + "_modify_date INTEGER, "
                + "_duration_time INTEGER, "
                + "_duration_string TEXT NOT NULL, "
                + "UNIQUE(_path,_modify_date) ON CONFLICT REPLACE);");

        /** 创建分类表 */
        createClassifyTable(db);

        // UNIQUE(_id) only repeats the primary key. _base_id has no unique constraint, so keeping
        // one row per base depends on ShareBaseTableDao updating before it inserts.
        db.execSQL("CREATE TABLE IF NOT EXISTS share_base_table("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "_base_id TEXT NOT NULL, "
                + "_file_count INTEGER, "
                + "_base_authrole INTEGER, "
                + "UNIQUE(_id) ON CONFLICT REPLACE);");

        /** 创建上传缓存表 */
        db.execSQL("CREATE TABLE IF NOT EXISTS upload_cache_table("
                + "_id TEXT PRIMARY KEY, "
                + "upload_asset_path TEXT NOT NULL, "
                + "upload_base_id TEXT NOT NULL, "
                + "upload_desc TEXT , "
                + "upload_is_fail INTEGER, "
                + "upload_is_from_local INTEGER, "
                + "upload_asset_type INTEGER,"
                + "upload_video_length INTEGER, "
                + "UNIQUE(_id) ON CONFLICT REPLACE);");


        String sql = "CREATE TABLE IF NOT EXISTS message_table("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "message_type INTEGER NOT NULL, "
                + "read_status INTEGER NOT NULL, "
                + "is_owner INTEGER ,"
                + "user_id TEXT NOT NULL, "
                + "user_img TEXT NOT NULL, "
                + "nick_name TEXT NOT NULL, "
                + "thumbnail TEXT NOT NULL, "
                + "message_asset_type INTEGER NOT NULL, "
                + "time INTEGER NOT NULL, "
                + "file_id TEXT NOT NULL, "
                + "my_uid TEXT NOT NULL, "
                + "base_id TEXT NOT NULL,"
                + "base_name TEXT NOT NULL,"
                + "report_content TEXT ,"
                + "UNIQUE(_id) ON CONFLICT REPLACE);";
        //创建表
        db.execSQL(sql);

        // share_base is keyed only by _id, so base_id and uid pairs may repeat, and
        // ShareBaseDao.exists only counts the matches.
        String sql1 = "CREATE TABLE IF NOT EXISTS share_base("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "base_id TEXT NOT NULL, "
                + "uid TEXT NOT NULL, "
                + "UNIQUE(_id) ON CONFLICT REPLACE);";

        db.execSQL(sql1);

        // Neither recommend table makes my_uid and other_id unique, so RecommendChatDao.save does
        // its own lookup to avoid duplicate chats.
        String sql2 = "CREATE TABLE IF NOT EXISTS recommend_chat_table("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "my_uid TEXT NOT NULL, "
                + "other_id TEXT NOT NULL, "
                + "avatar TEXT , "
                + "nickname TEXT , "
                + "last_message TEXT NOT NULL , "
                + "last_time INTEGER NOT NULL ,"
                + "unread_msg_count INTEGER );";
        //创建表
        db.execSQL(sql2);

        String sql3 = "CREATE TABLE IF NOT EXISTS recommend_message_table("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "my_uid TEXT NOT NULL, "
                + "other_id TEXT NOT NULL, "
                + "avatar TEXT , "
                + "nickname TEXT , "
                + "base_name TEXT NOT NULL, "
                + "base_code TEXT NOT NULL, "
                + "text TEXT NOT NULL, "
                + "createtime INTEGER NOT NULL );";
        //创建表
        db.execSQL(sql3);

        // Runs only when the database file is created from scratch, never on an upgrade.
        SettingsStore.getInstance().markMovedToPrivate();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
        // The blocks are not exclusive: an old version runs every block whose range contains it,
        // from top to bottom. For example, oldVersion 4 skips the first three blocks, creates
        // message_table, adds upload_video_length, skips both message_table ALTERs and creates the
        // three tables of the last block.
        if(oldVersion == 1){
            createClassifyTable(db);
        }
        if(oldVersion < 3){
            /** 创建视频时长表 */
            db.execSQL("CREATE TABLE IF NOT EXISTS video_duration_table("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "_path TEXT NOT NULL, "
                    + "_modify_date INTEGER, "
                    + "_duration_time INTEGER, "
                    + "_duration_string TEXT NOT NULL, "
                    + "UNIQUE(_path,_modify_date) ON CONFLICT REPLACE);");
        }
        // This block needs classify_table and upload_table to exist. DROP TABLE has no IF EXISTS,
        // so a missing upload_table throws and the upgrade fails.
        if(oldVersion <= 3){
            //添加share_base_table表
            db.execSQL("CREATE TABLE IF NOT EXISTS share_base_table("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "_base_id TEXT NOT NULL, "
                    + "_file_count INTEGER, "
                    + "_base_authrole INTEGER, "
                    + "UNIQUE(_id) ON CONFLICT REPLACE);");
            //添加upload_cache_table表
            db.execSQL("CREATE TABLE IF NOT EXISTS upload_cache_table("
                    + "_id TEXT PRIMARY KEY, "
                    + "upload_asset_path TEXT NOT NULL, "
                    + "upload_base_id TEXT NOT NULL, "
                    + "upload_desc TEXT , "
                    + "upload_is_fail INTEGER, "
                    + "upload_is_from_local INTEGER, "
                    + "upload_asset_type INTEGER,"
                    + "upload_video_length INTEGER, "
                    + "UNIQUE(_id) ON CONFLICT REPLACE);");
            //删除旧数据
            db.execSQL("DROP TABLE upload_table;");
            db.execSQL("DELETE FROM classify_table WHERE _name = 'Now Sharing'");
        }
        // message_table is created here with is_owner and report_content already in it, which is
        // why the ALTERs that add those columns only run for versions above 4.
        if(oldVersion <= 4){
            //添加message_table表
            String sql = "CREATE TABLE IF NOT EXISTS message_table("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "message_type INTEGER NOT NULL, "
                    + "read_status INTEGER NOT NULL, "
                    + "is_owner INTEGER ,"
                    + "user_id TEXT NOT NULL, "
                    + "user_img TEXT NOT NULL, "
                    + "nick_name TEXT NOT NULL, "
                    + "thumbnail TEXT NOT NULL, "
                    + "message_asset_type INTEGER NOT NULL, "
                    + "time INTEGER NOT NULL, "
                    + "file_id TEXT NOT NULL, "
                    + "my_uid TEXT NOT NULL, "
                    + "base_id TEXT NOT NULL,"
                    + "base_name TEXT NOT NULL,"
                    + "report_content TEXT ,"
                    + "UNIQUE(_id) ON CONFLICT REPLACE);";
            db.execSQL(sql);
        }
        // The lower bound matters. An upgrade from 3 or below has just created upload_cache_table
        // with upload_video_length in the block above, and SQLite throws when asked to add a
        // column that already exists.
        if(oldVersion > 3 && oldVersion<=5){
            // 添加 列
            db.execSQL("ALTER TABLE upload_cache_table ADD COLUMN upload_video_length INTEGER");
        }
        if(oldVersion > 4 && oldVersion<=6){
            db.execSQL("ALTER TABLE message_table ADD COLUMN is_owner INTEGER");
        }
        // Versions 5 and 6 run both ALTERs and version 7 runs only this one; for example,
        // oldVersion 6 adds is_owner and then report_content.
        if(oldVersion > 4 && oldVersion <= 7){
            db.execSQL("ALTER TABLE message_table ADD COLUMN report_content TEXT");
        }
        // These use IF NOT EXISTS like the other creates, so running them against a file that
        // already has these tables does nothing.
        if(oldVersion <= 8){
            String sql1 = "CREATE TABLE IF NOT EXISTS share_base("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "base_id TEXT NOT NULL, "
                    + "uid TEXT NOT NULL, "
                    + "UNIQUE(_id) ON CONFLICT REPLACE);";

            db.execSQL(sql1);

            String sql2 = "CREATE TABLE IF NOT EXISTS recommend_chat_table("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "my_uid TEXT NOT NULL, "
                    + "other_id TEXT NOT NULL, "
                    + "avatar TEXT , "
                    + "nickname TEXT , "
                    + "last_message TEXT NOT NULL , "
                    + "last_time INTEGER NOT NULL ,"
                    + "unread_msg_count INTEGER );";
            //创建表
            db.execSQL(sql2);

            String sql3 = "CREATE TABLE IF NOT EXISTS recommend_message_table("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "my_uid TEXT NOT NULL, "
                    + "other_id TEXT NOT NULL, "
                    + "avatar TEXT , "
                    + "nickname TEXT , "
                    + "base_name TEXT NOT NULL, "
                    + "base_code TEXT NOT NULL, "
                    + "text TEXT NOT NULL, "
                    + "createtime INTEGER NOT NULL );";
            //创建表
            db.execSQL(sql3);
        }
    }
    /**
     * 创建分类表
     */
    private static void createClassifyTable(final SQLiteDatabase db)
    {
        // UNIQUE(_name) ON CONFLICT REPLACE makes a second insert of the same name replace the old
        // row, with a new _id and timestamp, instead of failing.
        db.execSQL("CREATE TABLE IF NOT EXISTS classify_table(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "_name TEXT NOT NULL, " +
                "_timestamp INTEGER, " +
                "UNIQUE(_name) ON CONFLICT REPLACE);");
        // The current time is written as a quoted string, and the INTEGER column's affinity stores
        // it as a number.
        db.execSQL("INSERT INTO classify_table (_name, _timestamp) VALUES ('Private Album', '"
                + System.currentTimeMillis()
                + "');");
    }

}
