/*
 * The last update answer is kept in memory and in a Java-serialized file in the app's files
 * directory. getLatestUmp loads it lazily, and checkUmp replaces both copies, deleting the file
 * for null. Getters based on it return 0 or "" when there is no answer. The check result, ignored
 * version and download progress go to the private "leo_update" preferences. Access to the answer
 * is synchronized; the preference writes use apply.
 */
package com.leo.analytics.update.internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.leo.analytics.internal.data.NewUpdateMsgParser;
import com.leo.analytics.internal.util.Debug;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps the latest update answer (serialized to a file) and the download bookkeeping across
 * runs.
 */
public class UpdateHelper {

    private static final String TAG = "UpdateHelper";
    private final SharedPreferences mPrefs;
    private final File mUmpFile;
    private NewUpdateMsgParser mLatest;

    public UpdateHelper(Context context) {
        mPrefs = context.getSharedPreferences("leo_update", Context.MODE_PRIVATE);
        mUmpFile = new File(context.getFilesDir(), "latest_update.ump");
    }

    public synchronized NewUpdateMsgParser getLatestUmp() {
        // Reads the file only while nothing is cached. A failed read leaves mLatest null, so the
        // next call tries again.
        if (mLatest == null && mUmpFile.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(mUmpFile))) {
                mLatest = (NewUpdateMsgParser) in.readObject();
            } catch (Exception e) {
                Debug.e(TAG, "read latest update failed: " + e);
            }
        }
        return mLatest;
    }

    public synchronized void checkUmp(NewUpdateMsgParser ump) {
        mLatest = ump;
        if (ump == null) {
            // Also removes the stored copy, so a later run does not reload the old answer.
            mUmpFile.delete();
            return;
        }
        // If the write fails, the new answer is kept in memory for this run only.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(mUmpFile))) {
            out.writeObject(ump);
        } catch (Exception e) {
            Debug.e(TAG, "save latest update failed: " + e);
        }
    }

    public String getLatestFeatureContent() {
        NewUpdateMsgParser ump = getLatestUmp();
        // A missing answer or a null description both give "".
        return ump != null && ump.getDesc() != null ? ump.getDesc() : "";
    }

    public int getLatestVersionCode() {
        NewUpdateMsgParser ump = getLatestUmp();
        return ump != null ? ump.getVerCode() : 0;
    }

    public String getLatestVersion() {
        NewUpdateMsgParser ump = getLatestUmp();
        return ump != null ? ump.getVer() : "";
    }

    public int getApkSize() {
        NewUpdateMsgParser ump = getLatestUmp();
        return ump != null ? ump.getSize() : 0;
    }

    public void setLastCheckResult(int result) {
        // Stores the result together with the current time in one apply.
        mPrefs.edit().putInt("last_check_result", result)
                .putLong("last_check_time", System.currentTimeMillis()).apply();
    }

    /**
     * Remembers the version the user turned down.
     */
    public void markIgnore() {
        // Stores 0 when no answer is known.
        mPrefs.edit().putInt("ignored_version_code", getLatestVersionCode()).apply();
    }

    /**
     * Bytes already on disk for this file (at most total); 0 when it does not exist.
     */
    public int getCompleteSize(String fileName, int total) {
        File file = new File(fileName);
        if (!file.exists()) {
            return 0;
        }
        // Clamped to total: for example, 12 MB on disk for a 10 MB total reports 10 MB. The cast
        // cannot overflow because the result is at most total.
        return (int) Math.min(file.length(), (long) total);
    }

    public void setCompleteSize(int size) {
        // apply writes asynchronously, so the value may not reach disk if the process dies right
        // away.
        mPrefs.edit().putInt("complete_size", size).apply();
    }

    public void cleanApk(String fileName) {
        // The result of delete is ignored, so a missing file is not an error.
        new File(fileName).delete();
    }
}
