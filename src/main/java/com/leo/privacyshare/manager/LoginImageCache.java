/*
 * Downloads the default avatar images and the login background images into local directories when
 * the avatar directory does not hold exactly four files. That check runs on the caller's thread;
 * the network work runs on TaskExecutor, which posts to the initialization endpoint with the app
 * version code and the account's user id as headers. A successful reply records the time,
 * refreshes the avatars as PNG files, then saves the login images as JPEG files. Failed requests,
 * replies whose ok is false, and JSON errors are logged as the event lgn_reg_sysProtrait_fail.
 */
package com.leo.privacyshare.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;

import com.leo.imageloader.ImageLoader;
import com.leo.privacyshare.PrivacyConstants;
import com.leo.privacyshare.SettingsStore;
import com.leo.privacyshare.TaskExecutor;
import com.leo.privacyshare.account.protocol.Credentials;
import com.leo.privacyshare.sdk.SdkWrapper;
import com.leo.privacyshare.account.protocol.AccountClient;
import com.leo.privacyshare.utils.AppCommonUtils;
import com.leo.privacyshare.utils.AppLog;
import com.leo.privacyshare.utils.HttpPoster;
import com.leo.privacyshare.utils.JsonParser;
import com.leo.privacyshare.utils.MediaFileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginImageCache extends BaseManager {
    private static final String tag = LoginImageCache.class.getSimpleName();
    private Context context;
    public LoginImageCache(Context context) {
        this.context = context;
    }

    public final void fetchLoginImages() {
        final SettingsStore settingsStore = SettingsStore.getInstance(context);
        settingsStore.getSsConfigLastDone();

        File path = new File(PrivacyConstants.AVATAR_DIR);
        boolean isNeedLoginImageUpdate = false;
        // A missing directory or any count other than 4 triggers the download; e.g. 3 files or 5
        // files both do.
        if ( !path.exists() || path.listFiles().length != 4 ) {
            isNeedLoginImageUpdate = true;
        }

        if ( !isNeedLoginImageUpdate) {
            return;
        }

        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> headers = new HashMap<String, String>();
                String loginInit = "http://api.share-service.example/initialize";
                headers.put("X-Leo-version", String.valueOf(AppCommonUtils.getVersionCode(context)));
                headers.put("X-Leo-userid", AccountClient.getInstance().getAccount().getUserId());

                // The request body is empty; only the headers carry data.
                HttpPoster.post(loginInit, 0, headers, new HttpPoster.PostCallback() {
                    @Override
                    public void writeBody(OutputStream outputStream) throws IOException {

                    }

                    @Override
                    public void onResult(int err, String response) {
                        AppLog.verbose(tag, "msg -> " + response);

                        if (err == 0) {
                            // The initialized flag is set as soon as the request succeeds, before
                            // the reply is parsed, so it holds even when ok is false.
                            SettingsStore.getInstance().markInitialized(true);
                            try {
                                JSONObject json = new JSONObject(response);

                                boolean ok = json.getBoolean("ok");
                                if (ok) {
                                    JSONObject data = json.getJSONObject("data");
                                    // The time comes from SystemClock.elapsedRealtime, which
                                    // counts from device boot, not wall-clock time.
                                    settingsStore.setSsConfigLastDone(SystemClock.elapsedRealtime());

                                    File path = new File(PrivacyConstants.AVATAR_DIR);
                                    if ( !path.exists()) {
                                        path.mkdirs();
                                    }
                                    boolean isNeedLoginImageUpdate = false;
                                    // After mkdirs a new directory has 0 files, which also counts
                                    // as needing an update.
                                    if ( path.listFiles().length != 4 ) {
                                        isNeedLoginImageUpdate = true;
                                    }

                                    if (isNeedLoginImageUpdate) {
                                        // 保存默认头像
                                        ArrayList<String> avatarList = JsonParser.parseAvatarUrls(data);
                                        if (avatarList != null && avatarList.size() > 0) {
                                            File path1 = new File(PrivacyConstants.AVATAR_DIR);

                                            // Existing files are cleared first, so the directory
                                            // ends up holding only the avatars from this reply.
                                            if (!path1.exists()) {
                                                path1.mkdirs();
                                            } else if (path1.listFiles().length > 0) {
                                                // 先清理目录
                                                MediaFileUtils.deleteContents(path1);
                                            }

                                            for (String avatarUrl : avatarList) {
                                                Bitmap avatarBmp = ImageLoader.getInstance().loadBitmap(avatarUrl);
                                                // The file name is the text after the last "id=";
                                                // e.g. a URL ending in "?id=42" gives "42". With no
                                                // "id=", lastIndexOf gives -1 and the name starts at
                                                // index 2 of the URL.
                                                String name = avatarUrl.substring(avatarUrl.lastIndexOf("id=") + 3);
                                                try {
                                                    // A failure for one avatar is printed and the loop
                                                    // moves on to the next URL.
                                                    saveBitmap(PrivacyConstants.AVATAR_DIR, avatarBmp, name, true);
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }

                                    // 保存登录图片
                                    File path2 = new File(PrivacyConstants.LOGIN_IMAGE_DIR);
                                    if (!path2.exists()) {
                                        path2.mkdirs();
                                    }
                                    ArrayList<Credentials> savedLoginImages = JsonParser.parseAccounts(data.optJSONArray("loginImages"));
                                    saveLoginImages(savedLoginImages);

                                } else {
                                    SdkWrapper.onEvent("lgn_reg_sysProtrait_fail");
                                }
                            } catch (JSONException e) {
                                SdkWrapper.onEvent("lgn_reg_sysProtrait_fail");
                                e.printStackTrace();
                            }
                        } else {
                            SdkWrapper.onEvent("lgn_reg_sysProtrait_fail");
                        }
                    }

                });
            }
        });
    }

    /**
     * Does nothing when the list is null or empty, when the directory is missing, or when it
     * already holds as many files as the list has entries; e.g. 3 images and 3 files means nothing
     * is fetched.
     */
    public final void saveLoginImages(ArrayList<Credentials> loginImages) {
        if(loginImages == null || loginImages.size() <= 0) {
            return;
        }


        File bgPath = new File(PrivacyConstants.LOGIN_IMAGE_DIR);
        if (!bgPath.exists() || bgPath.listFiles().length == loginImages.size()) {
            return;
        }

        for(Credentials loginImage : loginImages) {
            // Each token is used both as the URL to load and, after its last "/", as the file
            // name; e.g. "a/b/c.jpg" is saved as "c.jpg".
            Bitmap loginBitmap = ImageLoader.getInstance().loadBitmap(loginImage.getToken());
            String name = loginImage.getToken();
            try {
                AppLog.debug(tag, "loginImage  = " + loginImage.getToken());
                saveBitmap(PrivacyConstants.LOGIN_IMAGE_DIR,loginBitmap, name.substring(name.lastIndexOf("/") + 1), false);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes bm to path/name, replacing any existing file, and leaves no file behind when
     * compression or closing fails. Only the name check below throws to the caller; write errors
     * are printed.
     */
    private static void saveBitmap(String path, Bitmap bm, String name, boolean isPng) throws IOException{
        File myCaptureFile = new File(path + "/" + name);
        String basePath = new File(path).getCanonicalPath();
        // The canonical target must lie inside the canonical directory; a name such as "../x"
        // resolves outside it and is rejected before anything is written.
        if (!myCaptureFile.getCanonicalPath().startsWith(basePath + File.separator)) {
            throw new IOException("Invalid file name: " + name);
        }
        if (myCaptureFile.exists()) {
            myCaptureFile.delete();
        }
        FileOutputStream bos = null;
        boolean saved = false;
        try {
            bos = new FileOutputStream(myCaptureFile);
            // flush and the saved flag happen only when compress reports success.
            if (bm.compress((isPng  ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG), 90, bos)) {
                bos.flush();
                saved = true;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    saved = false;
                    e.printStackTrace();
                }
            }
            // A file left by a failed compress, write or close is deleted, so no partial image
            // remains.
            if (!saved) {
                myCaptureFile.delete();
            }
        }
    }
}
