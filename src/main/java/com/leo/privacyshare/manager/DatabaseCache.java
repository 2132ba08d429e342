/*
 * Holds a FileRecordDao opened at construction, together with the context and the app's version
 * code.
 */
package com.leo.privacyshare.manager;

import android.content.Context;

import com.leo.privacyshare.database.FileRecordDao;
import com.leo.privacyshare.utils.AppCommonUtils;

import java.sql.SQLDataException;

public final class DatabaseCache extends BaseManager {
    private Context context;
    private int version;
    private FileRecordDao database;

    protected DatabaseCache(Context context) {
        this.context = context;
        this.database = new FileRecordDao(context);
        this.version = AppCommonUtils.getVersionCode(this.context);
        // If opening fails the field is set to null, so code that uses database has to check for
        // null.
        try {
            this.database.open();
        } catch (SQLDataException e) {
            e.printStackTrace();
            this.database = null;
        }
    }
}
