/*
 * Finds hidden media files in the MediaStore by their hidden-file suffixes and caches them in a
 * shared list. It also turns hidden images and videos back into visible files and groups visible
 * videos into folder albums. fetchAllHiddenAssets and notifyHiddenAssetsChange both lock that list
 * and refill it through reloadData. The first hands the list to a weakly held callback, and the
 * second posts a Poller on the RxBus so that subscribers can refetch. Video durations come from
 * DurationCache first and are read from the file only on a cache miss. A private HandlerThread
 * delivers MediaObserver callbacks, and those callbacks only log.
 */
package com.leo.privacyshare.manager;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.leo.appmaster.cloud.crypto.ImageCryptor;
import com.leo.privacyshare.cache.DurationCache;
import com.leo.privacyshare.asset.AssetBean;
import com.leo.privacyshare.asset.FolderBean;
import com.leo.privacyshare.asset.FolderInfo;
import com.leo.privacyshare.utils.AndroidVersionUtils;
import com.leo.privacyshare.utils.AppLog;
import com.leo.privacyshare.utils.MediaFileUtils;
import com.leo.privacyshare.utils.TimeUtils;
import com.leo.privacyshare.utils.VideoUtils;
import com.leo.rx.RxBus;
import com.leo.rx.model.Poller;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HiddenAssetManager extends BaseManager {
    private static final String TAG = HiddenAssetManager.class.getSimpleName();
    private Context context;
    /**
     * Shared cache of hidden assets, and also the lock object for fetch and notify. Only its
     * contents are replaced, never the reference, so every caller locks the same object.
     */
    private List<AssetBean> assets = new ArrayList<AssetBean>();
    /**
     * Created lazily by getDatabase() on first use.
     */
    private DurationCache database;
    private ImageCryptor cryptor;
    /**
     * Runs on the "lpd_thread" HandlerThread started in the constructor, and MediaObserver
     * callbacks are delivered here.
     */
    private Handler handler;
    /**
     * loadVideoAlbums() clears and refills this list and then returns it. A list returned earlier
     * is therefore the same object and changes on the next call.
     */
    List<FolderInfo> videoAlbums = new ArrayList<FolderInfo>();
    public static final String[] ALBUM_COLUMNS = new String[]{
            MediaStore.Files.FileColumns.DISPLAY_NAME,
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns._ID,
            MediaStore.Images.ImageColumns.BUCKET_ID,
            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME};
    public static final String[] PATH_ID_COLUMNS = new String[]{
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns._ID};
    /**
     * Projection for queryHiddenAssets(). TITLE carries the album marker, and DATA carries the
     * file path.
     */
    String[] albumColumns = {MediaStore.MediaColumns.TITLE,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DATE_ADDED,
            MediaStore.MediaColumns.DATE_MODIFIED};
    private MediaObserver mediaObserver;

    private static int instanceCounter = 0;

    /**
     * Each instance starts its own HandlerThread, whose looper backs the handler used by
     * MediaObserver.
     */
    public HiddenAssetManager(Context context) {
        super();
        this.context = context;
        cryptor = new ImageCryptor();
        HandlerThread handlerThread = new HandlerThread("lpd_thread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    private DurationCache getDatabase() {
        if (database == null) {
            database = new DurationCache(context);
        }
        return database;
    }

    private ImageCryptor getCryptor() {
        if (cryptor == null) {
            cryptor = new ImageCryptor();
        }
        return cryptor;
    }

    public final void fetchHiddenAssets(FetchCallback callback) {
        fetchAllHiddenAssets(callback, false);
    }

    /**
     * A null callback returns before anything is loaded. The list is requeried when it is empty or
     * when reload is true, so an empty result triggers a fresh query on every call. The callback
     * runs on the calling thread while the lock is held, and it receives the live cached list
     * itself.
     */
    public final void fetchAllHiddenAssets(FetchCallback fc, boolean reload) {
        if (fc == null)
            return;

        // The wrapper holds the callback weakly and delivers the result only if the callback is
        // still reachable.
        FetchCallbackWrapper wrapper = new FetchCallbackWrapper(fc);

        AppLog.debug(TAG, "mAssetList:" + assets);
        synchronized (assets) {

            if (assets.size() == 0 || reload) {
                reloadData();
                AppLog.debug(TAG, "fetchAllHiddenAssets -> reloadData");
            }

            wrapper.onFetchDone(assets);
        }
    }

    /**
     * Always requeries, even when the cache is already filled, and posts a Poller while still
     * holding the lock so that subscribers see the new contents.
     */
    public final void notifyHiddenAssetsChange() {
        synchronized (assets) {
            AppLog.debug(TAG, "notifyHiddenAssetsChange: reload data and notify UI");
            reloadData();
            RxBus.getInstance().post(new Poller());
        }
    }

    /**
     * Callers must hold the lock on assets, and both shown callers do. It also fetches or creates
     * the "mgr_upload" manager through ManagerFactory and logs the time each step takes.
     */
    private void reloadData() {
        long startTime = SystemClock.elapsedRealtime();
        List<AssetBean> all = queryHiddenAssets();
        // The query result is built in a separate list and copied in, so the cache is emptied only
        // after the query has finished.
        assets.clear();
        assets.addAll(all);

        long costTime = SystemClock.elapsedRealtime() - startTime;
        AppLog.debug("StoneTime", "get_all_hide_asset: " + costTime + " ms");

        startTime = SystemClock.elapsedRealtime();
        ManagerFactory.get("mgr_upload");
        costTime = SystemClock.elapsedRealtime() - startTime;
        AppLog.debug("StoneTime", "read_upload_list: " + costTime + " ms");

        startTime = SystemClock.elapsedRealtime();
        costTime = SystemClock.elapsedRealtime() - startTime;
        AppLog.debug("StoneTime", "append_upload_timestamp: " + costTime + " ms");

    }

    /**
     * Selects files whose path ends in one of six hidden suffixes, newest first by DATE_ADDED.
     * .leotmv and .xtmv files become type-1 video beans, and all other matches become type-0
     * beans. Any exception is caught, and the rows read up to that point are returned. The local
     * list shadows the field of the same name.
     */
    private List<AssetBean> queryHiddenAssets() {
        List<AssetBean> assets = new ArrayList<AssetBean>();
        Uri uri = MediaStore.Files.getContentUri("external");

        String selection = "_data LIKE '%.leotmp' or _data LIKE '%.leotmi' or _data LIKE '%.leotmv' or _data LIKE '%.xtmp' or _data LIKE '%.xtmi' or _data LIKE '%.xtmv'";

        AppLog.info(TAG, "album selection:" + selection);

        Cursor cursor = null;
        try {
            long getDurationTime = 0;
            ContentResolver contentResolver = context.getContentResolver();
            cursor = contentResolver.query(uri, albumColumns, selection, null, MediaStore.Files.FileColumns.DATE_ADDED + " desc");
            AppLog.info(TAG, "album asset cursor:" + cursor);
            if (cursor != null) {
                final int COLUMN_DATA = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
                final int COLUMN_TITLE = cursor.getColumnIndex(MediaStore.MediaColumns.TITLE);
                AppLog.info(TAG, "album asset cursor count:" + cursor.getCount());
                while (cursor.moveToNext()) {
                    String path = cursor.getString(COLUMN_DATA);
                    String classify = cursor.getString(COLUMN_TITLE);
                    AppLog.info(TAG, "album asset path:" + path);
                    AppLog.info(TAG, "album asset title:" + classify);
                    AssetBean asset;
                    // the album name follows the "LEOC_" marker in the title
                    if (TextUtils.isEmpty(classify) || !classify.contains("LEOC_")) {
                        classify = "";
                    } else {
                        // Drops the first five characters; for example, the title "LEOC_Travel"
                        // gives the album name "Travel".
                        classify = classify.substring(5);
                    }

                    AppLog.info(TAG, "album asset classify:" + classify);
                    // On a cache miss the video is measured, the length is formatted, and both are
                    // stored under its path, so later reloads skip the file read.
                    if (path.endsWith(".leotmv") || path.endsWith(".xtmv")) {
                        long durationBegin = SystemClock.elapsedRealtime();
                        asset = new AssetBean(0, false, path, 1, "");
                        String duration = getDatabase().getDuration(path);
                        if (TextUtils.isEmpty(duration)) {
                            long length = VideoUtils.getVideoDuration(path);
                            duration = TimeUtils.formatDuration(length);
                            getDatabase().putDuration(path, length, duration);
                            AppLog.debug("StoneTime", "add record: " + duration);
                        }
                        // For videos, the name field carries the formatted duration text.
                        asset.setName(duration);

                        long getDurationTimeAfter = SystemClock.elapsedRealtime();
                        getDurationTime += (getDurationTimeAfter - durationBegin);
                    } else {
                        asset = new AssetBean(0, false, path, 0, "");
                    }
                    // Rows with no album marker, or with nothing after it, fall into "Private
                    // Album".
                    if (TextUtils.isEmpty(classify)) {
                        classify = "Private Album";
                    }
                    // The thumbPath field carries the album name, not a thumbnail path.
                    asset.setThumbPath(classify);
                    assets.add(asset);

                }
                // The reported time covers only the duration lookups for video rows.
                AppLog.debug("StoneTime", "get-video-duration : " + getDurationTime + " ms");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed on both the normal path and the exception path.
            MediaFileUtils.closeQuietly(cursor);
        }

        return assets;
    }

    /**
     * MediaFileUtils.unhideFile returns either a path or one of the status strings checked below.
     * Decryption runs only when the result is a non-empty string outside that set. The raw result,
     * including any status string, is returned to the caller. A failed decrypt is printed, and the
     * path is still returned.
     */
    public final String hideImage(String path) {
        long fileSize = new File(path).length();
        String hiddenPath = MediaFileUtils.unhideFile(context, path, fileSize, null);

        if (!TextUtils.isEmpty(hiddenPath) && !"4".equals(hiddenPath) && !"-2".equals(hiddenPath) && !"-1".equals(hiddenPath) && !"2".equals(hiddenPath)) {
            AppLog.debug("testHidePic", "encrypt,cacel hide result: " + hiddenPath);
            try {
                getCryptor().decrypt(hiddenPath);
                AppLog.info("PhotoCryptor", "decrypt, path: " + hiddenPath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return hiddenPath;
    }

    public final String hideVideo(String path) {
        long length = new File(path).length();
        String[] volumePaths = MediaFileUtils.getVolumePaths(context);
        // The first entry returned by getVolumePaths is the only volume checked for space.
        String availableBytes = volumePaths[0];
        boolean hasEnoughSpace = MediaFileUtils.hasEnoughSpace(length, availableBytes, 10);
        // If the space check fails, the "4" status is returned and no restore is attempted.
        String hiddenPath = "4";
        if (hasEnoughSpace) {
            hiddenPath = MediaFileUtils.restoreFile(context, path, null);
        }

        // This is the same status filter as in hideImage(). Decryption runs only on a returned
        // path.
        if (!TextUtils.isEmpty(hiddenPath) && !"4".equals(hiddenPath) && !"-2".equals(hiddenPath) && !"-1".equals(hiddenPath) && !"2".equals(hiddenPath))
            try {
                getCryptor().decrypt(hiddenPath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        return hiddenPath;
    }

    public static boolean deleteHiddenFile(String path) {
        return MediaFileUtils.deleteFile(path);
    }

    public final List<FolderBean> getFolders(String type) {
        return MediaFileUtils.listImageAlbums(context);
    }

    public static List<AssetBean> getAlbumAssets(FolderInfo folder) {
        return folder.getImages();
    }

    /**
     * Handles two layouts. A path containing ".XBaseGallery" loses its suffix and the
     * ".XBaseGallery/" segment and is moved into the resulting folder; for example,
     * "/sdcard/.XBaseGallery/DCIM/a.mp4.leotmv" becomes "/sdcard/DCIM/a.mp4". Any other path is
     * renamed in place with the suffix dropped. The name is expected to end in .leotmv or .xtmv.
     * An empty string means the rename failed.
     */
    public static String restoreAsset(String visibleAssetPath) {
        String newPath;
        if (visibleAssetPath.contains(".XBaseGallery")) {
            if (visibleAssetPath.endsWith(".leotmv")) {
                newPath = visibleAssetPath.replace(".leotmv", "").replace(".XBaseGallery" + File.separator, "");
            } else {
                newPath = visibleAssetPath.replace(".xtmv", "").replace(".XBaseGallery" + File.separator, "");
            }
            String dirPath = "";
            // If there is no separator, dirPath stays empty.
            if (newPath.lastIndexOf(File.separator) >= 0) {
                dirPath = newPath.substring(0, newPath.lastIndexOf(File.separator));
            }
            File assetFile = new File(visibleAssetPath);
            File assetDirFile = new File(dirPath);
            // The target folder is created first, because renameTo fails when the parent directory
            // is missing.
            if (!assetDirFile.exists()) {
                assetDirFile.mkdirs();
            }
            if (assetFile.renameTo(new File(newPath))) {
                return newPath;
            }
        } else {
            String fileName = MediaFileUtils.getFileName(visibleAssetPath);
            String newFileName;
            if (fileName.endsWith(".leotmv")) {
                newFileName = fileName.substring(0, fileName.indexOf(".leotmv"));
            } else {
                newFileName = fileName.substring(0, fileName.indexOf(".xtmv"));
            }
            if (MediaFileUtils.renameFile(visibleAssetPath, newFileName)) {
                // Rebuilds the full path from everything up to the last '/' plus the new name. For
                // example, "/sdcard/DCIM/a.mp4.xtmv" becomes "/sdcard/DCIM/a.mp4".
                return visibleAssetPath.substring(0, visibleAssetPath.lastIndexOf('/') + 1) + newFileName;
            }
        }
        return "";
    }

    /**
     * Appends the suffix to the current file name; for example, "clip.mp4" is renamed to
     * "clip.mp4.xtmv".
     */
    public static boolean renameToXtmv(String path) {
        boolean ok = MediaFileUtils.renameFile(path, MediaFileUtils.getFileName(path) + ".xtmv");
        return ok;
    }

    /**
     * Find videos
     */
    public final List<FolderInfo> loadVideoAlbums() {
        // Queries the video table for the listed extensions, newest modified first. Rows under
        // /system and rows without an id are skipped. Videos are grouped into one FolderInfo per
        // parent path, and the folders are sorted with dateComparator. If an exception occurs,
        // whatever is already in videoAlbums is returned.
        Cursor cur = null;
        videoAlbums.clear();
        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        final String where = "_data LIKE '%.mp4' or _data LIKE '%.avi' or _data LIKE '%.mpe' or _data LIKE '%.rm' or _data LIKE '%.wmv' or _data LIKE '%.vob' or _data LIKE '%.mov' or _data LIKE '%.mpg' or _data LIKE '%.mpeg' or _data LIKE '%.flv' or _data LIKE '%.f4v' or _data LIKE '%.3gp' or _data LIKE '%.asf' or _data LIKE '%.m4v' or _data LIKE '%.rmvb' or _data LIKE '%.mkv' or _data LIKE '%.ts'";
        final String sortOrder = MediaStore.Video.Media.DATE_MODIFIED + " desc";
        try {
            ContentResolver contentResolver = context.getContentResolver();
            cur = contentResolver.query(uri, null, where, null, sortOrder);
            if (cur == null) return videoAlbums;
            Map<String, FolderInfo> albumListMap = new HashMap<>();
            while (cur.moveToNext()) {
                FolderInfo info = new FolderInfo();
                String path = cur.getString(cur.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                String vidId = cur.getString(cur.getColumnIndex(MediaStore.Video.Media._ID));
                long duration = cur.getLong(cur.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                // A missing or zero duration in the MediaStore is replaced by reading the file
                // itself.
                if (duration <= 0) duration = VideoUtils.getVideoDuration(path);

                AppLog.debug("checkVidId", "path is : " + path + "; duration = " + duration);
                if (path.startsWith("/system") || vidId == null) continue;

                long vId = Long.parseLong(vidId);
                String folderName = MediaFileUtils.getParentFolderName(path);
                String parentPath = MediaFileUtils.getParentPath(path);
                info.setPath(parentPath);
                info.setName(folderName);
                info.setSize(vId);
                AssetBean image = new AssetBean(0, false, path, 1, folderName);
                // In these beans, modifiedTime holds the duration in raw units, name holds the
                // formatted duration, and timestamp holds the MediaStore id.
                image.setModifiedTime(duration);
                image.setName(TimeUtils.formatDuration(duration));
                image.setTimestamp(vId);
                if (!albumListMap.containsKey(parentPath)) {
                    info = new FolderInfo();
                    info.setName(folderName);
                    info.setPath(parentPath);
                    info.getImages().add(image);
                    // Rows arrive newest first, so the first video seen for a folder, which
                    // becomes its cover, is its most recently modified one.
                    info.setCoverPath(path);
                    albumListMap.put(parentPath, info);
                } else {
                    albumListMap.get(parentPath).getImages().add(image);
                }
            }
            // HashMap iteration order is arbitrary, which is why the folders are sorted
            // afterwards.
            Set<String> keys = albumListMap.keySet();
            for (String key : keys) {
                videoAlbums.add(albumListMap.get(key));
            }
            Collections.sort(videoAlbums, dateComparator);
        } catch (Exception e) {

        } finally {
            // The cursor is closed only on JellyBean or later.
            if (!AndroidVersionUtils.isBelowJellyBean()) {
                MediaFileUtils.closeQuietly(cur);
            }
        }
        return videoAlbums;
    }

    /**
     * Sorts newest first: a folder modified before the other returns 1 and is placed after it, and
     * equal dates return 0.
     */
    public Comparator<FolderInfo> dateComparator = new Comparator<FolderInfo>() {
        @Override
        public int compare(FolderInfo lhs, FolderInfo rhs) {
            if (lhs.getLastModified().before(rhs.getLastModified())) {
                return 1;
            } else if (lhs.getLastModified().after(rhs.getLastModified())) {
                return -1;
            } else {
                return 0;
            }
        }
    };

    private int pendingCount = 0;
    private int retryCount = 0;


    public final void addRecord(String path, String duration) {
        // Stores the given duration text with a length of -1 instead of a measured length.
        getDatabase().putDuration(path, -1, duration);
    }

    public final void removeRecord(String path) {
        getDatabase().removeDuration(path);
    }

    /**
     * The observer is created once and then reused. It is registered on the external Files URI
     * with descendants included, so changes to any file row reach it.
     */
    public final void registerMediaObserver() {
        if (mediaObserver == null) {
            mediaObserver = new MediaObserver(handler);
        }
        mediaObserver.resolver.registerContentObserver(MediaStore.Files.getContentUri("external"), true, mediaObserver);
    }

    /**
     * The observer is kept after unregistering, so a later registerMediaObserver() reuses it.
     */
    public final void unregisterMediaObserver() {
        if (mediaObserver != null) {
            mediaObserver.resolver.unregisterContentObserver(mediaObserver);
        }
    }

    /**
     * Callbacks run on the handler's thread, and onChange only logs the event.
     */
    private final class MediaObserver extends ContentObserver {

        ContentResolver resolver;

        public MediaObserver(Handler handler) {
            super(handler);
            resolver = context.getContentResolver();
        }

        @Override
        public final void onChange(boolean selfChange) {
            super.onChange(selfChange);
            AppLog.debug("monitorMedia", "onChange");
        }
    }

    /**
     * Wrap fetch callback to avoid memory leak
     *
     */
    static final class FetchCallbackWrapper implements FetchCallback {
        /**
         * A weak reference, so the callback can be garbage-collected while a fetch is pending.
         */
        private WeakReference<FetchCallback> callbackRef;

        public FetchCallbackWrapper(FetchCallback fc) {
            callbackRef = new WeakReference<FetchCallback>(fc);
        }

        @Override
        public final void onFetchDone(List<AssetBean> list) {
            FetchCallback fc = callbackRef.get();
            if (fc != null) {
                fc.onFetchDone(list);
            }
        }

    }

    /**
     * Callback to receive all hidden assets.
     *
     */
    public interface FetchCallback {
        void onFetchDone(List<AssetBean> assets);
    }

}
