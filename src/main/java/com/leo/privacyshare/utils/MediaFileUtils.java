package com.leo.privacyshare.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.leo.privacyshare.asset.AssetBean;
import com.leo.privacyshare.asset.FolderBean;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Files of the private gallery: hiding by suffix, restoring, copying, media-store rows, sizes,
 * paths and streams.
 * Result codes of unhideFile, restoreFile and copyFileWithSuffix: "-1" failed, "-2" source missing,
 * "2" not a hidden file, "4" not enough space; anything else is the new path.
 */
public final class MediaFileUtils {

    private static final String[] HIDDEN_SUFFIXES = {".leotmp", ".leotmi", ".leotmv", ".xtmp", ".xtmi", ".xtmv"};
    private static final String GALLERY_DIR = ".XBaseGallery";

    /** -1 reset, 0 a file was hidden in place, 1 a copy was made but its source stayed. */
    private static int mode = -1;
    private static List<FolderBean> albumCache;

    private MediaFileUtils() {
    }

    public static void setMode(int value) {
        mode = value;
    }

    public static int getMode() {
        return mode;
    }

    /** Renames the file to newName in its folder; returns the new path, or "" when that fails. */
    public static String hideFile(Context context, String path, String newName) {
        File dst = new File(getParentPath(path), newName);
        return !dst.exists() && new File(path).renameTo(dst) ? dst.getAbsolutePath() : "";
    }

    /** Copies the file to its path plus suffix, then deletes the source (mode 1 when it stays). */
    public static String copyFileWithSuffix(Context context, String path, String suffix) {
        File src = new File(path);
        if (!src.exists()) {
            return "-2";
        }
        File dst = new File(path + suffix);
        if (!copyFile(src, dst)) {
            return "-1";
        }
        if (!src.delete()) {
            mode = 1;
        }
        return dst.getAbsolutePath();
    }

    /**
     * Unhides: gives a hidden file back its plain name, out of the gallery folder, in targetDir
     * when not null. A move the file system refuses is done as copy and delete.
     */
    public static String unhideFile(Context context, String path, long size, String targetDir) {
        return restore(context, path, targetDir, true);
    }

    /** Copies a hidden file back to the gallery under its plain name; the hidden file stays. */
    public static String restoreFile(Context context, String path, String targetDir) {
        return restore(context, path, targetDir, false);
    }

    private static String restore(Context context, String path, String targetDir, boolean move) {
        File src = new File(path);
        if (!src.exists()) {
            return "-2";
        }
        String name = src.getName();
        String plainName = null;
        for (String suffix : HIDDEN_SUFFIXES) {
            if (name.endsWith(suffix)) {
                plainName = name.substring(0, name.length() - suffix.length());
            }
        }
        if (TextUtils.isEmpty(plainName)) {
            return "2";
        }
        File dir = src.getParentFile();
        if (targetDir != null) {
            dir = new File(targetDir);
        } else if (GALLERY_DIR.equals(dir.getName())) {
            dir = dir.getParentFile();
        }
        if (!dir.exists() && !dir.mkdirs()) {
            return "-1";
        }
        File dst = new File(dir, plainName);
        if (dst.exists()) {
            return "-1";
        }
        if (move && src.renameTo(dst)) {
            return dst.getAbsolutePath();
        }
        if (!hasEnoughSpace(src.length(), dir.getAbsolutePath(), 10)) {
            return "4";
        }
        if (!copyFile(src, dst)) {
            return "-1";
        }
        if (move) {
            src.delete();
        } else {
            MediaScannerConnection.scanFile(context, new String[]{dst.getAbsolutePath()}, null, null);
        }
        return dst.getAbsolutePath();
    }

    public static boolean deleteFile(String path) {
        return !TextUtils.isEmpty(path) && new File(path).delete();
    }

    /** Renames within the same folder. */
    public static boolean renameFile(String path, String newName) {
        File src = new File(path);
        File dst = new File(src.getParentFile(), newName);
        return !dst.exists() && src.renameTo(dst);
    }

    /** Root paths of the storage volumes, the primary external storage first. */
    public static String[] getVolumePaths(Context context) {
        List<String> paths = new ArrayList<>();
        paths.add(getExternalStoragePath());
        File[] dirs = context.getExternalFilesDirs(null);
        if (dirs != null) {
            for (File dir : dirs) {
                if (dir == null) {
                    continue;
                }
                String p = dir.getAbsolutePath();
                int cut = p.indexOf("/Android/");
                String root = cut > 0 ? p.substring(0, cut) : p;
                if (!paths.contains(root)) {
                    paths.add(root);
                }
            }
        }
        return paths.toArray(new String[paths.size()]);
    }

    /** True when the volume holding volumePath keeps reserveMb MB free after size bytes. */
    public static boolean hasEnoughSpace(long size, String volumePath, int reserveMb) {
        try {
            StatFs stat = new StatFs(volumePath);
            return stat.getAvailableBytes() >= size + reserveMb * 1024L * 1024L;
        } catch (Exception e) {
            return false;
        }
    }

    /** Device image folders, newest first, each with its images; kept until clearAlbumCache. */
    public static synchronized List<FolderBean> listImageAlbums(Context context) {
        if (albumCache != null) {
            return new ArrayList<>(albumCache);
        }
        Map<String, FolderBean> folders = new LinkedHashMap<>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA},
                    null, null, MediaStore.Images.Media.DATE_MODIFIED + " desc");
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(1);
                if (TextUtils.isEmpty(path) || !new File(path).exists()) {
                    continue;
                }
                String parent = getParentPath(path);
                FolderBean folder = folders.get(parent);
                if (folder == null) {
                    folder = new FolderBean();
                    folder.setName(getParentFolderName(path));
                    folder.setPath(parent);
                    folders.put(parent, folder);
                }
                AssetBean image = new AssetBean(0, false, path, 0, folder.getName());
                image.setTimestamp(cursor.getLong(0));
                folder.getImages().add(image);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(cursor);
        }
        List<FolderBean> result = new ArrayList<>(folders.values());
        for (FolderBean folder : result) {
            folder.setSize(folder.getImageCount());
        }
        Collections.sort(result, new Comparator<FolderBean>() {
            @Override
            public int compare(FolderBean a, FolderBean b) {
                return b.getLastModified().compareTo(a.getLastModified());
            }
        });
        albumCache = result;
        return new ArrayList<>(result);
    }

    public static synchronized void clearAlbumCache() {
        albumCache = null;
    }

    public static String getFileName(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static String getParentPath(String path) {
        int slash = path.lastIndexOf('/');
        return slash > 0 ? path.substring(0, slash) : "/";
    }

    public static String getParentFolderName(String path) {
        return getFileName(getParentPath(path));
    }

    public static String joinPath(String parent, String name) {
        return parent.endsWith("/") ? parent + name : parent + "/" + name;
    }

    public static String getExternalStoragePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /** The file path behind a file: or content: URI, or null. */
    public static String getPathFromUri(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        } catch (Exception e) {
            return null;
        } finally {
            closeQuietly(cursor);
        }
    }

    /**
     * Adds a media-store row for a hidden file, or rewrites the row the path has; the album goes
     * in the title as "LEOC_name".
     */
    public static void insertMediaEntry(String path, String classifyName, Context context, String displayName) {
        File file = new File(path);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(classifyName) ? "" : "LEOC_" + classifyName);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, TextUtils.isEmpty(displayName) ? file.getName() : displayName);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
        Uri files = MediaStore.Files.getContentUri("external");
        if (context.getContentResolver().update(files, values, MediaStore.MediaColumns.DATA + " = ?", new String[]{path}) == 0) {
            context.getContentResolver().insert(files, values);
        }
    }

    /** Moves a hidden file's row to another album. */
    public static void refreshMediaEntry(String path, String classifyName, Context context) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(classifyName) ? "" : "LEOC_" + classifyName);
        context.getContentResolver().update(MediaStore.Files.getContentUri("external"), values,
                MediaStore.MediaColumns.DATA + " = ?", new String[]{path});
    }

    public static void removeMediaEntry(String path, Context context) {
        context.getContentResolver().delete(MediaStore.Files.getContentUri("external"),
                MediaStore.MediaColumns.DATA + " = ?", new String[]{path});
    }

    /** Makes a restored image visible to the gallery again. */
    public static void insertImageEntry(String path, Context context) {
        MediaScannerConnection.scanFile(context, new String[]{path}, new String[]{"image/*"}, null);
    }

    /** Makes a restored video visible to the gallery again. */
    public static void insertVideoEntry(String path, Context context) {
        MediaScannerConnection.scanFile(context, new String[]{path}, new String[]{"video/*"}, null);
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }

    /** The whole stream as UTF-8 text; the stream is left open. */
    public static String readStream(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    /** Deletes everything inside the folder and keeps the folder. */
    public static void deleteContents(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
    }

    /** True when the file or folder and everything in it are gone. */
    public static boolean deleteRecursively(File file) {
        if (file.isDirectory()) {
            deleteContents(file);
        }
        return file.delete() || !file.exists();
    }

    public static long getFolderSize(File file) {
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getFolderSize(child);
            }
        }
        return size;
    }

    private static boolean copyFile(File src, File dst) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (Exception e) {
            dst.delete();
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }
}
