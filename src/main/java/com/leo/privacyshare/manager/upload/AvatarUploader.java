/*
 * Uploads a local image, video or avatar file to a share server in 128 KB chunks, reporting
 * progress and errors through a ProgressListener. uploadAsync first prepares the file: an optional
 * copy into a temp folder, encryption, compression for type 0, and an encrypted thumbnail. It then
 * posts a JSON metadata request and sends the main file and the thumbnail through
 * uploadOriginChunks. uploadFile posts a smaller request and sends one file through
 * uploadAvatarChunks, which also stores an avatar value returned by the server. Every reply is a
 * JSON array of status code, file index and next chunk index, which decides whether to skip,
 * resume or finish. Progress counters, hashes, sizes and the rewritten filePath live in instance
 * fields, and cancellation is polled through CancelToken between steps and inside chunk writes.
 */
package com.leo.privacyshare.manager.upload;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;

import com.leo.appmaster.cloud.crypto.ImageCryptor;
import com.leo.privacyshare.App;
import com.leo.privacyshare.R;
import com.leo.privacyshare.SettingsStore;
import com.leo.privacyshare.TaskExecutor;
import com.leo.privacyshare.account.protocol.AccountClient;
import com.leo.privacyshare.crypto.DecryptingInputStream;
import com.leo.privacyshare.image.BitmapUtil;
import com.leo.privacyshare.sdk.SdkWrapper;
import com.leo.privacyshare.utils.AppCommonUtils;
import com.leo.privacyshare.utils.HashUtils;
import com.leo.privacyshare.utils.HttpPoster;
import com.leo.privacyshare.utils.AppLog;
import com.leo.privacyshare.utils.MediaFileUtils;
import com.leo.privacyshare.utils.SystemPropertyUtils;
import com.leo.privacyshare.utils.ToastUtils;
import com.leo.privacyshare.utils.VideoUtils;
import com.leo.rx.RxBus;
import com.leo.rx.model.TextHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the state of one upload: nothing here resets the progress counters, and uploadAsync
 * rewrites filePath, so a second call on the same instance would start from the rewritten path
 * with old progress.
 */
public class AvatarUploader {
    static final String TAG = AvatarUploader.class.getSimpleName();

    /**
     * Preferred temp folder on external storage for copies, compressed images and thumbnails;
     * uploadAsync falls back to DATA_TEMP_DIR when this one cannot be created.
     */
    public static final String SD_TEMP_DIR = Environment.getExternalStorageDirectory().getPath() +
            File.separator + ".XBaseGallery" + File.separator + "upload_temp";
    public static final String DATA_TEMP_DIR = Environment.getDataDirectory().getPath() +
            File.separator + ".XBaseGallery" + File.separator + "upload_temp";

    /**
     * Local error codes passed to reportError; ERROR_HTTP works out to -1001. These, like every
     * code other than -1, reach the listener as -1.
     */
    private final int ERROR_BAD_RESPONSE = -4;
    private int ERROR_LOCAL = -1000;
    private int ERROR_HTTP = ERROR_LOCAL - 1;

    /**
     * Every request goes to this one endpoint, metadata and chunks alike; the X-Leo-fileindex and
     * X-Leo-chunkindex headers mark chunk requests.
     */
    private final String UPLOAD_NEW_URL = "https://share-files.example/upload";

    /**
     * Chunk size in bytes, 131072. The same value goes into the X-Leo-chunksize header and turns a
     * resume chunk index into a byte offset, e.g. chunk 3 starts at 393216.
     */
    private final int CHUNK_SIZE = 128 * 1024;

    /**
     * Positions in the server's reply array: status code, file index, next chunk index, and for
     * avatar uploads an optional fourth object holding "avatar".
     */
    private int INDEX_CODE = 0;
    private int INDEX_RESULT = 1;
    private int INDEX_SIZE = 2;
    private int INDEX_AVATAR = 3;

    private String filePath;
    private ProgressListener listener;
    private String userId;
    private String description;
    private int fileSize;
    private String fileHash;
    private String thumbPath;
    private String thumbHash;
    private int thumbSize;
    /**
     * totalSize starts at 100 and is replaced by file plus thumbnail size in uploadAsync;
     * bytesPerPercent is that total divided by 100, never below 1.
     */
    private int totalSize = 100;
    private int uploadedBytes = 0;
    private int progressPercent = 0;
    private int bytesPerPercent = 0;
    /**
     * When set, and the type is not 1, the source is copied into the temp folder first, so
     * encryption and compression act on the copy.
     */
    private boolean keepOriginal = false;
    /**
     * Filled by createThumbnail and sent to the server as the "wh" pair.
     */
    private int imageWidth = 0;
    private int imageHeight = 0;
    private int uploadType;
    private long videoLength;
    private int appVersion;
    private CancelToken cancelChecker;

    /**
     * Album id sent as the X-Leo-baseid header and posted on RxBus when a reply carries code 410.
     */
    String baseId;

    /**
     * 默认的构造函数，上传用
     *
     * @param cancelChecker  用来检查是否取消了
     * @param userId         用户Id
     * @param filePath       文件路径
     * @param description    描述
     * @param uploadType     上传的类型
     * @param keepOriginUri  是否要保留原文件
     * @param videoLength    视频时长
     */
    public AvatarUploader(CancelToken cancelChecker, String userId, String filePath,
                          String description, int uploadType, String baseId, boolean keepOriginUri, long videoLength,
                          ProgressListener listener) {
        // The version is read once here; the single-argument constructor leaves appVersion at 0,
        // which is why uploadFile reads the version itself.
        this.appVersion = AppCommonUtils.getVersionCode(App.getInstance().getApplicationContext());
        this.cancelChecker = cancelChecker;

        this.userId = userId;
        this.uploadType = uploadType;
        this.filePath = filePath;
        this.description = description;
        this.baseId = baseId;
        this.listener = listener;
        this.keepOriginal = keepOriginUri;
        this.videoLength = videoLength;
    }

    /**
     * Used with uploadFile: there is no CancelToken, so isCancelled always returns false, and
     * baseId, appVersion and uploadType keep their defaults.
     */
    public AvatarUploader(ProgressListener listener) {
        this.listener = listener;
    }

    /**
     * A null token means the upload can never be cancelled.
     */
    private boolean isCancelled() {
        return cancelChecker == null ? false : cancelChecker.isCancelled();
    }

    /**
     * 直接上传指定文件
     */
    public final void uploadFile(String filePath, String userId) {
        // Without a listener no result could be reported, so nothing is uploaded.
        if (listener == null) {
            return;
        }

        final File originFile = new File(filePath);
        try {
            // Size and MD5 of the given file feed both the request and the progress math. For
            // example, 300000 bytes gives 3000 bytes per percent; files of 100 bytes or less use
            // 1.
            this.fileSize = (int) originFile.length();
            this.fileHash = HashUtils.getFileDigest(originFile, "MD5");
            this.bytesPerPercent = fileSize > 100 ? fileSize / 100 : 1;
        } catch (Exception e) {
            e.printStackTrace();
            reportError(ERROR_LOCAL, "failed to calculate MD5 for " + this.filePath);
            return;
        }

        JSONObject jsonParam = new JSONObject();

        try {
            // Only hash, size and type 0 are sent; unlike uploadAsync there are no thumbnail,
            // location or dimension fields.
            jsonParam.put("file_hash", fileHash);
            jsonParam.put("file_size", fileSize);
            jsonParam.put("type", 0);
        } catch (JSONException e) {
            e.printStackTrace();
            AppLog.verbose(TAG, "parameters are fucked!");
            reportError(ERROR_LOCAL, "parameters are fucked!");
            return;
        }

        final String paramString = jsonParam.toString();
        AppLog.debug(TAG, "paramString = " + paramString);

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        headers.put("X-Leo-userid", userId);
        // The literal equals CHUNK_SIZE written out.
        headers.put("X-Leo-chunksize", "131072");
        headers.put("X-Leo-filehash", fileHash);
        headers.put("X-Leo-version", String.valueOf(AppCommonUtils.getVersionCode(App.getInstance().getApplicationContext())));
        headers.put("X-Leo-usage", "1");

        HttpPoster.PostResult postResult = HttpPoster.post(UPLOAD_NEW_URL, 0, headers, new HttpPoster.PostCallback() {
            @Override
            public void writeBody(OutputStream os) throws IOException {
                os.write(paramString.getBytes());
            }

            @Override
            public void onResult(int code, String response) {
                AppLog.debug(TAG, "code = " + code + "; msg = " + response);
            }
        });

        if (postResult.getCode() != 0) {
            reportError(ERROR_HTTP,
                    "code: " + postResult.getCode() + "; msg: " + postResult.getMessage());
            AppLog.verbose(TAG, "message = " + postResult.getMessage());
        } else {
            AppLog.debug(TAG, "response = " + postResult.getResponse());
            try {
                // The reply is [code, fileIndex, nextChunk]. A negative code goes to reportError
                // unchanged, so a server -1 reaches the listener as 401.
                JSONArray reponseInJson = new JSONArray(postResult.getResponse());
                int code = reponseInJson.getInt(INDEX_CODE);
                int fileIndex = reponseInJson.getInt(INDEX_RESULT);
                int nextChunk = reponseInJson.getInt(INDEX_SIZE);
                if (code < 0) {
                    reportError(code, "error code from server: " + code);
                    return;
                }

                // A negative file index means the server needs nothing more, so the upload counts
                // as finished without sending data.
                if (fileIndex < 0) {
                    notifyFinished();
                    return;
                }

                if (isCancelled()) {
                    return;
                }

                int uploadRes = 0;
                // Only index 0 is uploaded, starting at nextChunk so an interrupted upload resumes
                // there; any other non-negative index skips the upload and falls through to
                // notifyFinished.
                if (fileIndex == 0) {
                    // the 1st file, just upload
                    uploadRes = uploadAvatarChunks(filePath, userId, fileHash, fileIndex, nextChunk);
                }

                if (isCancelled()) {
                    return;
                }
                AppLog.debug(TAG, "upload origin file ret = " + uploadRes);
                // uploadAvatarChunks has already reported its own error, so only logging is left
                // here.
                if (uploadRes != 0) {
                    AppLog.verbose(TAG, "failed to upload origin file");
                    return;
                }

                notifyFinished();
            } catch (JSONException e) {
                e.printStackTrace();
                reportError(ERROR_BAD_RESPONSE, "bad response: " + e.getLocalizedMessage());
            }
        }
    }

    /*
     * 异步上传文件
     */
    public final void uploadAsync() {
        if (listener == null) {
            return;
        }

        AppLog.debug(TAG, "uploadFileAsync called, type = " + uploadType);

        // Tries external storage first; if mkdirs fails there the data-directory path is used, and
        // failing there too aborts with a local error.
        String tempDir = SD_TEMP_DIR;

        File dir = new File(SD_TEMP_DIR);
        if (!dir.exists()) {
            if (dir.mkdirs()) {
                AppLog.debug(TAG, "Create new folder -> " + SD_TEMP_DIR);
            } else {
                AppLog.verbose(TAG, "CAN NOT mkdir -> " + SD_TEMP_DIR);
                tempDir = DATA_TEMP_DIR;
                dir = new File(DATA_TEMP_DIR);
                dir.delete();
                if (!dir.exists()) {
                    if (dir.mkdirs()) {
                        AppLog.debug(TAG, "Create new folder -> " + DATA_TEMP_DIR);
                    } else {
                        SdkWrapper.onEventWithLabel("shrP_upl_fail", "mkdir_fail");
                        AppLog.verbose(TAG, "[shit happened] CAN NOT mkdir -> " + DATA_TEMP_DIR);
                        reportError(ERROR_LOCAL, "failed to create tmp folder");
                        return;
                    }
                }
            }
        }

        if (isCancelled()) {
            return;
        }

        File file = new File(filePath);
        if (!file.exists()) {
            AppLog.verbose(TAG, "File Not Found: " + filePath);
            SdkWrapper.onEventWithLabel("shrP_upl_fail", "nofile_fail");
            reportError(ERROR_LOCAL, "File Not Found!!!");
            return;
        }

        if (isCancelled()) {
            return;
        }

        // Type 1 is never copied; other types are copied only when keepOriginal is set, and
        // filePath then points at the copy under a random UUID name.
        if (uploadType != 1) {
            if (keepOriginal) {
                String originPath = filePath;
                filePath = tempDir + File.separator + UUID.randomUUID() + ".pic";
                file = new File(filePath);
                if (!copyFile(originPath, filePath)) {
                    SdkWrapper.onEventWithLabel("shrP_upl_fail", "copy_fail");
                    reportError(ERROR_LOCAL, "failed to copy [" + originPath + "] to [" + filePath + "]");
                    return;
                }
            }
        }

        // Types 0 and 3 are encrypted unless ImageCryptor already recognises the file as
        // encrypted; encrypt returns 0 on success. createThumbnail later depends on this, since it
        // reads these types through DecryptingInputStream.
        boolean needEncrypt = !ImageCryptor.isEncrypted(filePath);
        if ((uploadType == 0 || uploadType == 3) &&
                needEncrypt) {
            // encrypt origin file
            if (new ImageCryptor().encrypt(filePath) != 0) {
                reportError(ERROR_LOCAL, "failed to encrypt " + filePath);
                return;
            }
        }

        if (isCancelled()) {
            return;
        }

        // For type 0 the upload is a compressed copy made by BitmapUtil.compressImage in the temp
        // folder and then encrypted. filePath and file switch to it, so the hash, the size and the
        // chunk upload all use the compressed file.
        if (uploadType == 0) {
            String newPath = tempDir + File.separator + UUID.randomUUID() + "_compress.pic";
            String compressedImagePath = BitmapUtil.compressImage(filePath, newPath);
            if (new ImageCryptor().encrypt(compressedImagePath) != 0) {
                reportError(ERROR_LOCAL, "failed to encrypt " + compressedImagePath);
                return;
            }
            filePath = compressedImagePath;
            file = new File(filePath);
        }

        // The thumbnail must exist before the request because its hash and size are part of it;
        // createThumbnail also fills imageWidth and imageHeight.
        if (!createThumbnail(tempDir, filePath, uploadType)) {
            AppLog.debug(TAG, "failed to create thumb for " + filePath);
            SdkWrapper.onEventWithLabel("shrP_upl_fail", "thumb_fail");
            reportError(ERROR_LOCAL, "failed to create thumb for " + filePath);
            return;
        }

        if (isCancelled()) {
            return;
        }

        if (isCancelled()) {
            return;
        }

        try {
            // Measured after any compression, so fileSize is the byte count actually sent.
            this.fileSize = (int) file.length();
            this.fileHash = HashUtils.getFileDigest(file, "MD5");
        } catch (Exception e) {
            e.printStackTrace();
            SdkWrapper.onEventWithLabel("shrP_upl_fail", "md5_fail");
            reportError(ERROR_LOCAL, "failed to calculate MD5 for " + filePath);
            return;
        }

        if (isCancelled()) {
            return;
        }

        // Example: a fileSize of 200000 and a thumbSize of 50000 give a totalSize of 250000 and
        // 2500 bytes per percent.
        totalSize = fileSize + thumbSize;
        bytesPerPercent = totalSize > 100 ? totalSize / 100 : 1;

        JSONObject jsonParam = new JSONObject();
        JSONArray loc = new JSONArray();
        JSONArray wh = new JSONArray();

        try {
            jsonParam.put("file_hash", fileHash);
            jsonParam.put("file_size", fileSize);
            jsonParam.put("thumb_hash", thumbHash);
            jsonParam.put("thumb_size", thumbSize);
            jsonParam.put("type", uploadType);
            jsonParam.put("desc", description);
            // loc is always sent as [-1.0, -1.0].
            loc.put(-1.0);
            loc.put(-1.0);
            jsonParam.put("loc", loc);
            wh.put(imageWidth);
            wh.put(imageHeight);
            jsonParam.put("wh", wh);
            if (uploadType == 1) {
                // 只有视频才在上传中指定长度
                jsonParam.put("video_length", videoLength);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            SdkWrapper.onEventWithLabel("shrP_upl_fail", "param_fail");
            AppLog.verbose(TAG, "parameters are fucked!");
            reportError(ERROR_LOCAL, "parameters are fucked!");
            return;
        }

        final String paramString = jsonParam.toString();
        AppLog.debug(TAG, "paramString = " + paramString);

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        headers.put("X-Leo-userid", userId);
        // Unlike uploadFile, this request carries the album id and the version from the
        // constructor.
        headers.put("X-Leo-baseid", baseId);
        headers.put("X-Leo-chunksize", String.valueOf(CHUNK_SIZE));
        headers.put("X-Leo-filehash", fileHash);
        headers.put("X-Leo-version", String.valueOf(appVersion));

        if (isCancelled()) {
            return;
        }

        HttpPoster.PostResult postResult = HttpPoster.post(UPLOAD_NEW_URL, 0, headers, new HttpPoster.PostCallback() {
            @Override
            public void writeBody(OutputStream os) throws IOException {
                os.write(paramString.getBytes());
            }

            @Override
            public void onResult(int code, String response) {
                AppLog.debug(TAG, "code = " + code + "; msg = " + response);
                // Any nonzero code is logged as a failure event. Code 410 also posts baseId on
                // RxBus and shows the albums-deleted toast, the same handling the chunk loop
                // applies to a 410 reply.
                if (code != 0) {
                    SdkWrapper.onEventWithLabel("shrP_upl_fail", String.valueOf(code));
                }

                if (code == 410) {
                    RxBus.getInstance().post(new TextHolder(baseId));
                    ToastUtils.showToast(R.string.upload_failed_albums_deleted);
                }
            }
        });

        if (isCancelled()) {
            return;
        }

        // Transport failure is reported as ERROR_HTTP, so the listener sees -1.
        if (postResult.getCode() != 0) {
            SdkWrapper.onEventWithLabel("shrP_upl_fail", String.valueOf(postResult.getCode()));
            reportError(ERROR_HTTP,
                    "code: " + postResult.getCode() + "; msg: " + postResult.getMessage());
            AppLog.verbose(TAG, "message = " + postResult.getMessage());
            return;
        }

        AppLog.debug(TAG, "response = " + postResult.getResponse());

        try {
            JSONArray reponseInJson = new JSONArray(postResult.getResponse());
            int code = reponseInJson.getInt(INDEX_CODE);
            int fileIndex = reponseInJson.getInt(INDEX_RESULT);
            int nextChunk = reponseInJson.getInt(INDEX_SIZE);
            // A negative server status aborts the upload; -1 reaches the listener as 401.
            if (code < 0) {
                reportError(code, "error code from server: " + code);
                SdkWrapper.onEventWithLabel("shrP_upl_fail", String.valueOf(code));
                return;
            }

            // A negative file index means the server already holds everything, so the upload
            // finishes at once.
            if (fileIndex < 0) {
                notifyFinished();
                return;
            }

            if (isCancelled()) {
                return;
            }

            int uploadRes = 0;
            // Index 0 means the main file is still needed, starting at nextChunk. Otherwise the
            // server is past it, so its whole size is added as progress before the thumbnail is
            // sent.
            if (fileIndex == 0) {
                // the 1st file, just upload
                uploadRes = uploadOriginChunks(filePath, fileHash, fileIndex, nextChunk);
            } else {
                addProgress(fileSize);
            }

            if (isCancelled()) {
                return;
            }
            AppLog.debug(TAG, "upload origin file ret = " + uploadRes);
            if (uploadRes != 0) {
                SdkWrapper.onEventWithLabel("shrP_upl_fail", String.valueOf(uploadRes));
                AppLog.verbose(TAG, "failed to upload origin file");
                return;
            }

            // The thumbnail goes as file index 1 from chunk 0 under the main file's hash, and only
            // after the main file has succeeded.
            int uploadThumbRet = uploadOriginChunks(thumbPath, fileHash, 1, 0);
            AppLog.debug(TAG, "upload thumb file ret = " + uploadThumbRet);
            if (uploadThumbRet != 0) {
                SdkWrapper.onEventWithLabel("shrP_upl_fail", String.valueOf(uploadThumbRet));
                AppLog.verbose(TAG, "failed to upload thumb");
                return;
            }

            notifyFinished();
        } catch (JSONException e) {
            e.printStackTrace();
            reportError(ERROR_BAD_RESPONSE, "bad response: " + e.getLocalizedMessage());
        }
    }

    /**
     * Sends the file at path as POSTs of up to CHUNK_SIZE bytes each, starting at nextChunk.
     * Returns 0 on success or cancellation; otherwise it reports the error and returns its code.
     * Each reply names the next chunk, and the loop goes on while the reply's file index still
     * equals fileIndex.
     */
    private int uploadOriginChunks(final String path, String fileHash, int fileIndex, int nextChunk) {
        AppLog.debug(TAG, "upload file: " + path);
        AppLog.debug(TAG, "upload md5: " + fileHash);

        HashMap<String, String> headers = new HashMap<String, String>();
        final InputStream input;

        try {
            input = new FileInputStream(path);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            reportError(ERROR_LOCAL, "Unable to create InputStream for " + filePath);
            AppLog.verbose(TAG, "Unable to create InputStream for " + filePath);
            return ERROR_LOCAL;
        }

        if (isCancelled()) {
            MediaFileUtils.closeQuietly(input);
            return 0;
        }

        // To resume, the stream skips nextChunk whole chunks and those bytes count as progress. A
        // short skip aborts; for example, nextChunk 2 needs exactly 262144 bytes skipped.
        if (nextChunk != 0) {
            long skippedBytes = 0;
            try {
                skippedBytes = input.skip(nextChunk * CHUNK_SIZE);
                addProgress((int) skippedBytes);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (skippedBytes != (nextChunk * CHUNK_SIZE)) {
                AppLog.verbose(TAG, "failed to skip " + (nextChunk * CHUNK_SIZE) + " bytes!");
                reportError(ERROR_LOCAL, "failed to skip " + (nextChunk * CHUNK_SIZE) + " bytes!");
                MediaFileUtils.closeQuietly(input);
                return ERROR_LOCAL;
            }
        }

        int ret = 0;
        String errResp = "";
        // chunkIndex starts at the resume point; after that it is whatever the server returns, not
        // a local counter.
        int chunkIndex = nextChunk;

        while (true) {
            // request step
            AppLog.debug(TAG, "processing file=" + fileIndex + "; chunk=" + chunkIndex);
            // The same map is rewritten each round, so between requests only the chunk index can
            // change.
            headers.put("X-Leo-userid", userId);
            headers.put("X-Leo-filehash", fileHash);
            headers.put("X-Leo-baseid", baseId);
            headers.put("X-Leo-fileindex", String.valueOf(fileIndex));
            headers.put("X-Leo-chunkindex", String.valueOf(chunkIndex));
            headers.put("X-Leo-version", String.valueOf(appVersion));

            if (isCancelled()) {
                break;
            }

            // 发送分片数据
            HttpPoster.PostResult postResult = HttpPoster.post(UPLOAD_NEW_URL, 0, headers, new HttpPoster.PostCallback() {
                @Override
                public void writeBody(OutputStream os) throws IOException {
                    // chunk step
                    int count = 0;
                    byte[] buffer = new byte[CHUNK_SIZE];
                    Arrays.fill(buffer, (byte) 0);
                    while (true) {
                        int readBytes = input.read(buffer, 0, CHUNK_SIZE - count);
                        if (readBytes == -1) {
                            break;
                        }

                        if (isCancelled()) {
                            break;
                        }

                        os.write(buffer, 0, readBytes);
                        count += readBytes;
                        addProgress(readBytes);

                        if (count == CHUNK_SIZE) {
                            break;
                        }
                    }

                    os.flush();
                }

                @Override
                public void onResult(int code, String response) {
                    AppLog.debug(TAG, "http response code=" + code + "; msg=" + response);
                }
            });

            if (isCancelled()) {
                break;
            }

            // A transport failure ends the loop with ERROR_HTTP, which the listener sees as -1.
            if (postResult.getCode() != 0) {
                ret = ERROR_HTTP;
                errResp = "http error, code:" + postResult.getCode() + ", msg: " + postResult.getMessage();
                break;
            }

            String response = postResult.getResponse();
            AppLog.verbose(TAG, "resp = " + response);
            try {
                JSONArray reponseInJson = new JSONArray(response);
                int code = reponseInJson.getInt(INDEX_CODE);
                // Code 410 is checked before the other fields. The RxBus post and toast are handed
                // to the main thread, and the loop ends with ERROR_LOCAL, so the listener gets -1.
                if (code == 410) {
                    TaskExecutor.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            RxBus.getInstance().post(new TextHolder(baseId));
                            ToastUtils.showToast(R.string.upload_failed_albums_deleted);
                        }
                    });
                    ret = ERROR_LOCAL;
                    break;
                }

                int resultIndex = reponseInJson.getInt(INDEX_RESULT);
                chunkIndex = reponseInJson.getInt(INDEX_SIZE);

                if (code < 0) {
                    ret = code;
                    break;
                }

                // A different file index in the reply means this file is complete on the server;
                // the loop ends with ret 0, and errResp is only descriptive.
                if (resultIndex != fileIndex) {
                    errResp = "File Upload Done";
                    break;
                }

                // Same index: loop back and send the chunk the server asked for.
                continue;
            } catch (JSONException e) {
                e.printStackTrace();
                ret = ERROR_LOCAL;
                errResp = "Bad JSON resp: " + e.getLocalizedMessage();
            }
            // Reached only after a JSON error, which ends the loop with ERROR_LOCAL.
            break;
        }

        // The stream is closed on every exit from the loop, and a nonzero result is reported once
        // here.
        MediaFileUtils.closeQuietly(input);

        if (ret != 0) {
            reportError(ret, errResp);
        }

        return ret;
    }

    /**
     * Follows the same chunk protocol as uploadOriginChunks, but sends the usage header and the
     * caller's user id instead of the album id and version. It counts no progress per chunk, only
     * skipped bytes, so the listener sees progress mostly through notifyFinished.
     */
    private int uploadAvatarChunks(final String path, String userId, String fileHash, int fileIndex, int nextChunk) {
        AppLog.debug(TAG, "upload file: " + path);
        AppLog.debug(TAG, "upload md5: " + fileHash);

        HashMap<String, String> headers = new HashMap<String, String>();
        final InputStream input;

        try {
            input = new FileInputStream(path);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            reportError(ERROR_LOCAL, "Unable to create InputStream for " + path);
            AppLog.verbose(TAG, "Unable to create InputStream for " + path);
            return ERROR_LOCAL;
        }

        if (isCancelled()) {
            MediaFileUtils.closeQuietly(input);
            return 0;
        }

        if (nextChunk != 0) {
            long skippedBytes = 0;
            try {
                skippedBytes = input.skip(nextChunk * CHUNK_SIZE);
                addProgress((int) skippedBytes);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (skippedBytes != (nextChunk * CHUNK_SIZE)) {
                AppLog.verbose(TAG, "failed to skip " + (nextChunk * CHUNK_SIZE) + " bytes!");
                reportError(ERROR_LOCAL, "failed to skip " + (nextChunk * CHUNK_SIZE) + " bytes!");
                MediaFileUtils.closeQuietly(input);
                return ERROR_LOCAL;
            }
        }

        int ret = 0;
        String errResp = "";
        int chunkIndex = nextChunk;

        while (true) {
            // request step
            AppLog.debug(TAG, "processing file=" + fileIndex + "; chunk=" + chunkIndex);
            // Headers are set again each round on the same map, so only the chunk index differs
            // between requests.
            headers.put("X-Leo-filehash", fileHash);
            headers.put("X-Leo-fileindex", String.valueOf(fileIndex));
            headers.put("X-Leo-chunkindex", String.valueOf(chunkIndex));
            headers.put("X-Leo-usage", "1");
            headers.put("X-Leo-userid", userId);

            if (isCancelled()) {
                break;
            }

            // 发送分片数据
            HttpPoster.PostResult postResult = HttpPoster.post(UPLOAD_NEW_URL, 0, headers, new HttpPoster.PostCallback() {
                @Override
                public void writeBody(OutputStream os) throws IOException {
                    // chunk step
                    int count = 0;
                    byte[] buffer = new byte[CHUNK_SIZE];
                    Arrays.fill(buffer, (byte) 0);
                    // Same fill loop as uploadOriginChunks: up to 131072 bytes per body or
                    // whatever remains before end of file.
                    while (true) {
                        int readBytes = input.read(buffer, 0, CHUNK_SIZE - count);
                        if (readBytes == -1) {
                            break;
                        }

                        if (isCancelled()) {
                            break;
                        }

                        os.write(buffer, 0, readBytes);
                        count += readBytes;

                        if (count == CHUNK_SIZE) {
                            break;
                        }
                    }

                    os.flush();
                }

                @Override
                public void onResult(int code, String response) {
                    AppLog.debug(TAG, "http response code=" + code + "; msg=" + response);
                }
            });

            if (isCancelled()) {
                break;
            }

            if (postResult.getCode() != 0) {
                ret = ERROR_HTTP;
                errResp = "http error, code:" + postResult.getCode() + ", msg: " + postResult.getMessage();
                break;
            }

            String response = postResult.getResponse();
            AppLog.verbose(TAG, "resp = " + response);
            try {
                JSONArray reponseInJson = new JSONArray(response);
                int code = reponseInJson.getInt(INDEX_CODE);
                int resultIndex = reponseInJson.getInt(INDEX_RESULT);
                chunkIndex = reponseInJson.getInt(INDEX_SIZE);

                // A four-element reply carries an object whose "avatar" string is stored on the
                // account and then in SettingsStore. This runs before the status check, so it
                // applies even when the same reply has a negative code.
                if (reponseInJson.length() == 4) {
                    JSONObject json = reponseInJson.getJSONObject(INDEX_AVATAR);
                    AccountClient.getInstance().getAccount().setAvatar(json.getString("avatar"));
                    SettingsStore.getInstance(App.getInstance()).setAccountAvatar(AccountClient.getInstance().getAccount().getAvatar());
                }

                if (code < 0) {
                    ret = code;
                    break;
                }

                // A file index different from the one sent means the server has the whole file, so
                // the loop ends with ret 0.
                if (resultIndex != fileIndex) {
                    errResp = "File Upload Done";
                    break;
                }

                continue;
            } catch (JSONException e) {
                e.printStackTrace();
                ret = ERROR_LOCAL;
                errResp = "Bad JSON resp: " + e.getLocalizedMessage();
            }

            break;
        }

        MediaFileUtils.closeQuietly(input);

        if (ret != 0) {
            reportError(ret, errResp);
        }

        return ret;
    }

    /**
     * Adds bytes and reports uploadedBytes / bytesPerPercent under event 1, capped at 100, only
     * once the total is more than one byte past the last reported percent boundary. With 2500
     * bytes per percent, a 131072-byte chunk sends 52%; a further 68928 bytes make 200000 and send
     * 80%.
     */
    private void addProgress(int bytesRead) {
        uploadedBytes += bytesRead;

        if (uploadedBytes - progressPercent * bytesPerPercent > 1) {
            progressPercent = uploadedBytes / bytesPerPercent;
            // The cap is needed because bytesPerPercent rounds down. A 199-byte total gives 1 byte
            // per percent, so uploading everything would compute 199 without it.
            if (progressPercent > 100) {
                progressPercent = 100;
            }

            listener.onProgress(1, progressPercent);
        }
    }

    /**
     * Copies 8 KB at a time and returns false on any exception, true otherwise; both streams are
     * closed in every case. The destination is opened in append mode.
     */
    private static boolean copyFile(String srFile, String dstFile) {
        boolean ret = true;

        FileInputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            new File(dstFile);
            inputStream = new FileInputStream(srFile);
            outputStream = new FileOutputStream(dstFile, true);
            byte[] buffer = new byte[8192];
            int length;
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }
        } catch (Exception e) {
            AppLog.verbose(TAG, "failed to copy [" + srFile + "] to [" + dstFile + "], error: " + e.getLocalizedMessage());
            e.printStackTrace();
            ret = false;
        } finally {
            MediaFileUtils.closeQuietly(inputStream);
            MediaFileUtils.closeQuietly(outputStream);
        }

        return ret;
    }

    /**
     * Builds a thumbnail at a new random path in tempDir, encrypts it, and fills thumbPath,
     * thumbHash, thumbSize, imageWidth and imageHeight. Returns false if decoding, saving,
     * encrypting or hashing fails. Types 0 and 3 are decoded from the encrypted source; any other
     * type takes a frame through VideoUtils.
     */
    private boolean createThumbnail(String tempDir, String originPath, int type) {
        thumbPath = tempDir + File.separator + UUID.randomUUID() + "_thumb.jpg";
        boolean success = true;

        if (type == 0 || type == 3) {
            try {
                final BitmapFactory.Options options = new BitmapFactory.Options();
                // The first pass reads only the dimensions. It consumes the stream, so the second
                // pass opens a new one.
                options.inJustDecodeBounds = true;

                DecryptingInputStream input = new DecryptingInputStream(originPath);
                BitmapFactory.decodeStream(input, null, options);
                MediaFileUtils.closeQuietly(input);

                imageWidth = options.outWidth;
                imageHeight = options.outHeight;

                int maxWidth = Math.min(imageWidth, imageHeight);
                int factThumbSize;

                /// M: specific for Samsung I8552
                String platform;
                // The target drops to 128 only when both the manufacturer and the incremental
                // build property match the fixed strings; everything else uses 256.
                boolean isSamsung = !TextUtils.isEmpty(platform = SystemPropertyUtils.getSystemProperty("ro.product.manufacturer")) &&
                        "samsung".equals(platform);

                String romVersion;
                boolean is8552 = isSamsung && !TextUtils.isEmpty(romVersion =
                        SystemPropertyUtils.getSystemProperty("ro.build.version.incremental")) &&
                        "I8552ZCAME1".equals(romVersion);

                /// M: smaller thumbnail target for Samsung I8552
                if (is8552) {
                    factThumbSize = 128;
                } else {
                    factThumbSize = 256;
                }

                // The sample size is the shorter side divided by the target. For 4000x3000 and a
                // target of 256, that is 3000/256 = 11, which BitmapFactory rounds down to the
                // power of two 8, decoding about 500x375. A shorter side of 256 or less decodes at
                // full size.
                options.inSampleSize = maxWidth > factThumbSize ? maxWidth / factThumbSize : 1;

                AppLog.debug(TAG, "w=" + imageWidth + "; h="+ imageHeight
                        + "; sampleSize=" + options.inSampleSize);

                options.inJustDecodeBounds = false;

                input = new DecryptingInputStream(originPath);

                Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
                MediaFileUtils.closeQuietly(input);

                success = saveBitmap(bitmap, thumbPath);

                // Recycled after saving so the pixel memory is released right away.
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            } catch (Exception e) {
                e.printStackTrace();
                final String info = "failed to get bitmap from " + originPath;
                AppLog.debug(TAG, info);
                return false;
            }
        } else {
            // The width and height sent to the server come from the extracted frame, and the frame
            // is saved at JPEG quality 100.
            Bitmap bitmap = VideoUtils.createVideoThumbnail(originPath);
            if (bitmap != null) {
                imageWidth = bitmap.getWidth();
                imageHeight = bitmap.getHeight();

                success = BitmapUtil.saveBitmap(bitmap, thumbPath, 100);
            } else {
                return false;
            }
        }

        // The thumbnail is hashed and measured after encryption, so thumbHash and thumbSize
        // describe the bytes actually uploaded. A failed save still leaves success false even if
        // encryption works.
        if (new ImageCryptor().encrypt(thumbPath) != 0) {
            success = false;
            AppLog.verbose(TAG, "failed to encrypt for " + thumbPath);
        } else {
            try {
                File file = new File(thumbPath);
                thumbHash = HashUtils.getFileDigest(file, "MD5");
                thumbSize = (int) file.length();
            } catch (Exception e) {
                e.printStackTrace();
                success = false;
                AppLog.verbose(TAG, "failed to get MD5 for " + thumbPath);
            }
        }

        return success;
    }

    /**
     * Writes the bitmap as JPEG at quality 100 and returns the result of compress; flush and close
     * errors are only logged.
     */
    private static boolean saveBitmap(Bitmap bitmap, String destPath) {
        File file = new File(destPath);
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        boolean res = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
        try {
            outputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return res;
    }

    /**
     * Sends 100 under event 1, then under event 2. It is used both after a full upload and when
     * the server needs no data.
     */
    private void notifyFinished() {
        if (listener != null) {
            listener.onProgress(1, 100);
            listener.onProgress(2, 100);
        }
    }

    /**
     * The listener sees only the mapped code with value -1. An input of -1 (the server refused the
     * session) becomes 401; every other code becomes -1, e.g. ERROR_HTTP (-1001) becomes -1. The
     * message is not passed on.
     */
    private void reportError(int errorCode, String message) {
        int upperCode = -1;

        switch (errorCode) {
            case -1:
                upperCode = 401;
                break;
            default:
                upperCode = -1;
                break;
        }

        if (listener != null) {
            // The mapped code takes the event slot, where progress calls pass 1 or 2, and -1 takes
            // the percent slot. For example, a server -1 arrives as onProgress(401, -1) and
            // ERROR_LOCAL as onProgress(-1, -1).
            listener.onProgress(upperCode, -1); // -1 means error
        }
    }
}
