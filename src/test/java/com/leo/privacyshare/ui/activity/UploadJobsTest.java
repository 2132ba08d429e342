/*
 * Runs uploads end to end against TestServer: picking in SystemGalleryActivity, publishing in
 * ShareActivity, UploadItem jobs held in ConfigSyncer's pending list and mirrored as
 * UploadCacheDao rows, the UploadActivity queue screen, and AvatarUploader. Before each test a new
 * account is signed up and LegacyMediaStore is registered as the MediaStore provider, so the
 * photos and videos written by photo and video appear to the pickers. Results are checked on the
 * server: baseItems loads a base's listed items and download fetches stored bytes. Outages are
 * simulated by pointing the "xbase.server" property at a local port where nothing listens, and
 * TestServer.start brings the server back. The NATIVE graphics mode gives real bitmap encoding and
 * decoding, so JPEG sizes and dimensions are genuine.
 */
package com.leo.privacyshare.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.leo.appmaster.cloud.crypto.ImageCryptor;
import com.leo.network.ServerSetting;
import com.leo.privacyshare.ChangeListener;
import com.leo.privacyshare.ConfigSyncer;
import com.leo.privacyshare.R;
import com.leo.privacyshare.SettingsStore;
import com.leo.privacyshare.TaskExecutor;
import com.leo.privacyshare.LegacyMediaStore;
import com.leo.privacyshare.TestServer;
import com.leo.privacyshare.account.protocol.AccountClient;
import com.leo.privacyshare.asset.AssetBean;
import com.leo.privacyshare.base.BaseManager;
import com.leo.privacyshare.base.MyBaseBean;
import com.leo.privacyshare.basedetail.BaseItem;
import com.leo.privacyshare.crypto.DecryptingInputStream;
import com.leo.privacyshare.database.UploadCacheDao;
import com.leo.privacyshare.manager.upload.AvatarUploader;
import com.leo.privacyshare.manager.upload.UploadItem;
import com.leo.privacyshare.utils.FileSizeFormatter;
import com.leo.rx.RxBus;
import com.leo.rx.model.TextHolder;

import rx.Subscription;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.leo.privacyshare.FreshAppRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/** Upload jobs: the gallery picker, publishing with a text, the upload queue and the chunked upload. */
@RunWith(FreshAppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadJobsTest {

    /**
     * Kept from sign-up so that signInElsewhere can sign the same account in again.
     */
    private String email;

    @Before
    public void setUp() throws Exception {
        email = TestServer.signUp();
        // Registered under MediaStore.AUTHORITY, so the resolver's inserts and the pickers'
        // queries for MediaStore URIs reach this provider.
        Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
    }

    @Test
    public void adminPicksPhotosAndAVideoAndUploadsThemAtOnce() throws Exception {
        String baseId = createBase();
        // Both photos share one folder and the video sits in another, so each picker tab shows
        // exactly one album.
        photo("DCIM/Camera", "a.jpg", 64, 48, false);
        photo("DCIM/Camera", "b.jpg", 64, 48, false);
        video("Movies", "clip.mp4");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SystemGalleryActivity.class);
        intent.putExtra("base_id", baseId);
        intent.putExtra("extra_admin", true);
        // extra_admin makes photo taps add to a multiple selection instead of opening
        // ShareActivity, as they do for a member.
        SystemGalleryActivity activity = Robolectric.buildActivity(SystemGalleryActivity.class, intent).setup().get();
        RecyclerView albums = activity.findViewById(R.id.photo_recycler_view);
        // Albums load asynchronously; this await also runs the main looper so that rows get laid
        // out.
        await(() -> albums.getChildCount() == 1);
        TestServer.tap(albums.getChildAt(0));
        RecyclerView photos = activity.findViewById(R.id.fragment_photo_holder).findViewById(R.id.gv_events);
        await(() -> photos.getChildCount() == 2);
        TestServer.tap(photos.getChildAt(0));

        // At most 20: with 20 chosen, another tap is refused with a toast.
        for (int i = 0; i < 19; i++) {
            // Nineteen placeholder assets plus the photo already tapped make 20, the limit.
            activity.selectList.add(new AssetBean(0, false, "/other" + i + ".jpg", 0, "other"));
        }
        TestServer.tap(photos.getChildAt(1));
        assertEquals(activity.getString(R.string.super_asset_max_size), ShadowToast.getTextOfLatestToast());
        // The refused tap left the selection at exactly 20.
        assertEquals(20, activity.selectList.size());
        // Clearing indices 1 to 19 removes the placeholders and keeps index 0, the first real
        // photo.
        activity.selectList.subList(1, 20).clear();
        TestServer.tap(photos.getChildAt(1));
        Button ok = activity.findViewById(R.id.bt_ok);
        // The button label carries the selection count, here "2".
        assertEquals(activity.getString(R.string.replace_share, "2"), ok.getText().toString());
        // Back leaves the photo list but keeps the selection, as the count of 3 after the video
        // tap shows.
        activity.onBackPressed();

        // The video tab: its album, then the video in it.
        TestServer.tap(((ViewGroup) ((ViewGroup) activity.findViewById(R.id.tab_layout)).getChildAt(0)).getChildAt(1));
        // settle waits for the pager to reach the video page.
        TestServer.settle(activity.findViewById(R.id.view_pager));
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", so
        // position 1 is the video page.
        RecyclerView videoAlbums = activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.view_pager + ":1").getView().findViewById(R.id.photo_recycler_view);
        await(() -> videoAlbums.getChildCount() == 1);
        TestServer.tap(videoAlbums.getChildAt(0));
        RecyclerView videos = activity.findViewById(R.id.fragment_video_holder).findViewById(R.id.recyclerview_photo);
        await(() -> videos.getChildCount() == 1);
        TestServer.tap(videos.getChildAt(0));
        assertEquals(activity.getString(R.string.replace_share, "3"), ok.getText().toString());

        // Confirm: one cached row and one item per file, all started; the gallery closes.
        final List<String> rows = new ArrayList<>();
        // rows is filled once only, at the first change notification after the confirm tap, which
        // captures the cached rows before finished uploads delete them. Each row reads
        // baseId:assetType:file name, with type 0 for photos and 1 for videos.
        ChangeListener firstChange = () -> {
            if (rows.isEmpty()) {
                for (UploadItem item : UploadCacheDao.INSTANCE.queryAll()) {
                    rows.add(item.getBaseId() + ":" + item.getAssetType() + ":" + new File(item.getPath()).getName());
                }
            }
        };
        ConfigSyncer.Instance.addChangeListener(firstChange);
        TestServer.tap(ok);
        await(() -> activity.isFinishing());
        // The listener is removed so it cannot run during later work.
        ConfigSyncer.Instance.removeChangeListener(firstChange);
        assertEquals(3, rows.size());
        assertTrue(rows.containsAll(Arrays.asList(baseId + ":0:a.jpg", baseId + ":0:b.jpg", baseId + ":1:clip.mp4")));
        await(() -> ConfigSyncer.Instance.getPendingUploads().isEmpty());
        List<BaseItem> listed = baseItems(baseId);
        assertEquals(3, listed.size());
        // The summed lengths equal the video's 4000 ms set in video, so the photos add nothing.
        assertEquals(4000, listed.get(0).videoLength + listed.get(1).videoLength + listed.get(2).videoLength);
        // Every finished upload removed its cached row.
        assertTrue(UploadCacheDao.INSTANCE.queryAll().isEmpty());
    }

    @Test
    public void memberPublishesOnePhotoWithAText() throws Exception {
        String baseId = createBase();
        File original = photo("DCIM/Camera", "sea.jpg", 80, 60, false);

        // A member (not admin) taps a photo: ShareActivity opens for it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SystemGalleryActivity.class);
        intent.putExtra("base_id", baseId);
        SystemGalleryActivity gallery = Robolectric.buildActivity(SystemGalleryActivity.class, intent).setup().get();
        RecyclerView albums = gallery.findViewById(R.id.photo_recycler_view);
        await(() -> albums.getChildCount() == 1);
        TestServer.tap(albums.getChildAt(0));
        RecyclerView photos = gallery.findViewById(R.id.gv_events);
        await(() -> photos.getChildCount() == 1);
        // Without extra_admin, a tap opens ShareActivity for that photo with the base id passed
        // along.
        TestServer.tap(photos.getChildAt(0));
        Intent share = shadowOf(gallery).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(baseId, share.getStringExtra("extra_base_id"));

        // The text is cut at 140 characters; publishing starts the upload and closes both screens.
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, share).setup().get();
        StringBuilder text = new StringBuilder();
        // Ten-character chunks make exactly 150 characters, 10 more than the limit.
        while (text.length() < 150) {
            text.append("sunny day ");
        }
        ((EditText) activity.findViewById(R.id.share_textedit)).setText(text);
        // The counter shows the characters left, 0 once the text is cut to 140.
        assertEquals("0", ((TextView) activity.findViewById(R.id.tv_text_count)).getText().toString());
        TestServer.tap(activity.findViewById(R.id.option));
        assertTrue(activity.isFinishing());
        await(() -> gallery.isFinishing());
        await(() -> ConfigSyncer.Instance.getPendingUploads().isEmpty());
        List<BaseItem> listed = baseItems(baseId);
        assertEquals(1, listed.size());
        assertEquals(text.substring(0, 140), listed.get(0).description);
        // The 80-pixel width is kept, so only wider images are scaled down.
        assertEquals(80, listed.get(0).width);
        // The device's own photo stays in place and is not encrypted by publishing.
        assertTrue(original.exists() && !ImageCryptor.isEncrypted(original.getPath()));
    }

    @Test
    public void chunkedUploadSendsAnEncryptedCompressedFileAndItsThumb() throws Exception {
        String baseId = createBase();
        // Random noise defeats JPEG compression, which keeps the file large enough for several
        // chunks.
        File original = photo("DCIM/Camera", "big.jpg", 1200, 800, true);
        byte[] before = Files.readAllBytes(original.toPath());
        // The file must exceed 384 KiB (3 × 128 KiB) so that the upload reports progress several
        // times.
        assertTrue(before.length > 3 * 128 * 1024);
        final List<Integer> percents = new ArrayList<>();
        final List<Integer> statuses = new ArrayList<>();
        UploadItem item = shareItem(baseId, original, "a big one");
        // Every callback records the status and the progress at that moment; the test waits for
        // status 2, the final state.
        item.setCallback((it, status) -> {
            statuses.add(status);
            percents.add(it.getProgress());
        });
        item.start();
        await(() -> statuses.contains(2));

        // Progress rose chunk by chunk to 100; the cached row is gone; the device's file is as it was.
        assertTrue(percents.indexOf(100) > 3);
        // The first status reported is 1 and the last is 2.
        assertEquals(Arrays.asList(1, 2), Arrays.asList(statuses.get(0), statuses.get(statuses.size() - 1)));
        assertEquals(item.getTotalBytes(), item.getUploadedBytes());
        assertTrue(UploadCacheDao.INSTANCE.queryAll().isEmpty());
        // Compressing and encrypting work on a separate copy, so the original bytes are unchanged.
        assertTrue(Arrays.equals(before, Files.readAllBytes(original.toPath())));

        // The base lists it; its bytes are stored encrypted and decrypt to the JPEG compressed to 1080 wide.
        BaseItem listed = baseItems(baseId).get(0);
        assertEquals("a big one", listed.description);
        assertEquals(1080, listed.width);
        // The server keeps the encrypted bytes, whose length matches the listed length.
        byte[] stored = download(listed.file);
        assertEquals(listed.length, stored.length);
        // The stored bytes do not start with the JPEG start marker 0xFF 0xD8, so they are not
        // plain JPEG.
        assertFalse(stored[0] == (byte) 0xFF && stored[1] == (byte) 0xD8);
        Bitmap plain = BitmapFactory.decodeStream(new DecryptingInputStream(new ByteArrayInputStream(stored)));
        // Scaling 1200 by 800 to 1080 wide keeps the aspect ratio: 800 × 1080 / 1200 = 720 high.
        assertEquals(720, plain.getHeight());
        assertTrue(stored.length < before.length);
        Bitmap thumb = BitmapFactory.decodeStream(new DecryptingInputStream(new ByteArrayInputStream(download(listed.thumb))));
        // The thumbnail is also stored encrypted and is 540 wide, half of 1080.
        assertEquals(540, thumb.getWidth());
    }

    @Test
    public void refusedUploadsMarkTheRowFailedOrLogOut() throws Exception {
        // The base was deleted meanwhile: 410, the base is announced gone and the row marked failed.
        String gone = createBase();
        final boolean[] deleted = {false};
        // Deleting the base is asynchronous; the flag is set from the callback when it succeeds.
        BaseManager.getInstance().deleteBase(gone, success -> deleted[0] = success);
        await(() -> deleted[0]);
        final List<String> goneBases = new ArrayList<>();
        // The gone base's id is announced on RxBus as a TextHolder, and the subscription collects
        // those texts.
        Subscription announced = RxBus.getInstance().observe(TextHolder.class).subscribe(t -> goneBases.add(t.getText()));
        UploadItem late = shareItem(gone, photo("DCIM", "late.jpg", 40, 30, false), "");
        late.start();
        await(() -> goneBases.contains(gone));
        // Unsubscribed so that later announcements do not reach this list.
        announced.unsubscribe();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.upload_failed_albums_deleted), ShadowToast.getTextOfLatestToast());
        await(() -> failedRows().contains(late.getId()));
        assertTrue(late.isFailed());

        // The server cannot be reached: the row is marked failed.
        String baseId = createBase();
        // Points the server property at a local port with nothing listening, so every request
        // fails to connect.
        System.setProperty("xbase.server", "http://127.0.0.1:1");
        UploadItem offline = shareItem(baseId, photo("DCIM", "off.jpg", 40, 30, false), "");
        offline.start();
        await(() -> failedRows().contains(offline.getId()));
        // TestServer.start restores the reachable server for the rest of the test.
        TestServer.start();

        // The account signed in on another device: the session is refused (401) and this one logs out.
        signInElsewhere();
        UploadItem refused = shareItem(baseId, photo("DCIM", "refused.jpg", 40, 30, false), "");
        refused.start();
        // The refused session logs the account out on this device, which the test polls for.
        await(() -> !AccountClient.getInstance().isLoggedIn());
    }

    @Test
    public void uploadQueueCancelsAndRetriesAndClosesWhenEmpty() throws Exception {
        String baseId = createBase();
        System.setProperty("xbase.server", "http://127.0.0.1:1");
        // The noisy 600 by 400 photo makes the first item's file larger than the second's.
        UploadItem first = shareItem(baseId, photo("DCIM", "q1.jpg", 600, 400, true), "");
        UploadItem second = shareItem(baseId, photo("DCIM", "q2.jpg", 40, 30, false), "");
        first.start();
        second.start();
        // With the server unreachable, both items end in the failed state.
        await(() -> first.isFailed() && second.isFailed());

        // The queue, opened from the base, shows both as failed with a retry button.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UploadActivity.class);
        intent.putExtra("base_id", baseId);
        UploadActivity activity = Robolectric.buildActivity(UploadActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.upload_recycler_view);
        await(() -> list.getChildCount() == 2);
        // Rows follow the order of the pending list, and a failed row shows its status text and a
        // retry button.
        assertEquals("Upload failed", ((TextView) list.getChildAt(0).findViewById(R.id.status_text)).getText().toString());
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.retry_button).getVisibility());

        // A retry that fails again keeps the item in the queue.
        TestServer.tap(list.getChildAt(0).findViewById(R.id.retry_button));
        // Retrying moves the item to the end of the pending list, giving the order second, first.
        assertEquals(Arrays.asList(second, first), ConfigSyncer.Instance.getPendingUploads());
        // A progress of -1 marks the retry's failure.
        await(() -> first.getProgress() == -1);
        assertTrue(first.isFailed());
        assertTrue(ConfigSyncer.Instance.getPendingUploads().contains(first));

        // Cancel drops the other item and its cached row.
        await(() -> list.getChildCount() == 2);
        // Child 0 is now the second item, because the retried first item moved to the end.
        TestServer.tap(list.getChildAt(0).findViewById(R.id.cancel_button));
        assertFalse(ConfigSyncer.Instance.getPendingUploads().contains(second));
        // Cancel deletes the cached row too, leaving only the first item's failed row.
        assertEquals(Arrays.asList(first.getId()), failedRows());

        // Retried with the server back, the last item uploads, its row shows the bytes sent, and the queue closes.
        TestServer.start();
        await(() -> list.getChildCount() == 1);
        TestServer.tap(list.getChildAt(0).findViewById(R.id.retry_button));
        final List<String> shown = new ArrayList<>();
        // Registered after the retry tap, the observer records the remaining row's status text at
        // the moment an item is removed, that is, once the upload completes.
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                shown.add(((TextView) list.getChildAt(0).findViewById(R.id.status_text)).getText().toString());
            }
        });
        await(() -> activity.isFinishing());
        String size = FileSizeFormatter.format(first.getTotalBytes());
        // The row showed sent over total with both equal, the full formatted size.
        assertEquals(Arrays.asList(size + "/" + size), shown);
        // The queue screen closes once empty and asks the base screen to refresh through the
        // "toFresh" extra.
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("toFresh", false));
        assertEquals(1, baseItems(baseId).size());
    }

    @Test
    public void avatarUploadSetsTheAccountAvatarFromTheReply() throws Exception {
        File picture = photo("Pictures", "me.jpg", 300, 300, true);
        final List<Integer> statuses = new CopyOnWriteArrayList<>();
        // The callback is given the status and the progress; a CopyOnWriteArrayList is used
        // because it is called from the worker thread.
        AvatarUploader uploader = new AvatarUploader((status, progress) -> statuses.add(status));
        String uid = AccountClient.getInstance().getAccount().getUserId();
        // uploadFile runs through TaskExecutor, off the test thread, and the test waits for status
        // 2.
        TaskExecutor.execute(() -> uploader.uploadFile(picture.getPath(), uid));
        await(() -> statuses.contains(2));
        String avatar = AccountClient.getInstance().getAccount().getAvatar();
        assertEquals(avatar, SettingsStore.getInstance().getAccountAvatar());
        // The stored avatar is byte for byte the device's file, so avatars are sent without
        // encryption or compression.
        assertTrue(Arrays.equals(Files.readAllBytes(picture.toPath()), download(avatar)));
    }

    // ---------------------------------------------------------------- device media and bases

    /** Ids of the cached rows marked failed. */
    private static List<String> failedRows() {
        // Collects the ids of failed rows in the order that queryAll returns them.
        List<String> ids = new ArrayList<>();
        for (UploadItem row : UploadCacheDao.INSTANCE.queryAll()) {
            if (row.isFailed()) {
                ids.add(row.getId());
            }
        }
        return ids;
    }

    /** Another device signs in to the same account, which gives it a new session. */
    private void signInElsewhere() throws Exception {
        // A fresh sign-in for the same account, sent to the sign-in endpoint that
        // ServerSetting.rewrite maps onto the test server, creates a new session, after which this
        // device's earlier session is refused.
        HttpURLConnection conn = (HttpURLConnection) new URL(ServerSetting.rewrite("https://account.service.example/account/sign_in")).openConnection();
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        conn.getOutputStream().write(("{\"email\":\"" + email + "\",\"password\":\"secret1\"}").getBytes("UTF-8"));
        // The reply must contain "ok":true, or the refusal checked later would have no cause.
        assertTrue(new String(conn.getInputStream().readAllBytes(), "UTF-8").contains("\"ok\":true"));
    }

    /** The item ShareActivity builds for one local photo, registered and started as it does. */
    private static UploadItem shareItem(String baseId, File file, String desc) {
        // Builds a photo item (asset type 0) from a local file, with its total size taken from the
        // file length. addUploadItem registers it with ConfigSyncer; the caller still has to call
        // start.
        UploadItem item = new UploadItem();
        item.setAssetType(0);
        item.setPath(file.getPath());
        item.setFromLocal(true);
        item.setBaseId(baseId);
        item.setTotalBytes(file.length());
        item.setDesc(desc);
        ConfigSyncer.Instance.addUploadItem(item);
        return item;
    }

    private static byte[] download(String url) throws Exception {
        // The URL is rewritten onto the test server, and all of the stored bytes are read into
        // memory.
        try (InputStream in = new URL(ServerSetting.rewrite(url)).openStream()) {
            return in.readAllBytes();
        }
    }

    /** TestServer.await, letting the clock run on so that layout frames come. */
    private static void await(Callable<Boolean> condition) throws Exception {
        // Each poll first runs the main looper for 20 ms, so posted UI work and layout passes
        // happen while waiting.
        TestServer.await(() -> {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            return condition.call();
        });
    }

    private static String createBase() throws Exception {
        final String[] id = {null};
        // Creates a public base named "Trip"; the callback stores the new id, which the await
        // polls for.
        BaseManager.getInstance().createBase("Trip", "", true, false, new BaseManager.CreateBaseCallback() {
            @Override
            public void onResult(boolean success, String reason, MyBaseBean base, Throwable error) {
                id[0] = base.getId();
            }
        });
        await(() -> id[0] != null);
        return id[0];
    }

    private static List<BaseItem> baseItems(String baseId) throws Exception {
        final List<List<BaseItem>> result = new ArrayList<>();
        // The callback adds a copy of the items on success or null on an error, so an error makes
        // this method return null.
        BaseManager.getInstance().loadBaseDetailPage(baseId, AccountClient.getInstance().getAccount().getUserId(), false, "", new BaseManager.BaseDetailCallback() {
            @Override
            public void onSuccess(MyBaseBean base, List<BaseItem> items) {
                result.add(new ArrayList<>(items));
            }

            @Override
            public void onError2(int code) {
                result.add(null);
            }
        });
        await(() -> !result.isEmpty());
        return result.get(0);
    }

    /** A JPEG on external storage, entered into MediaStore as the media scanner would. */
    private static File photo(String dir, String name, int w, int h, boolean noisy) throws Exception {
        // The file goes under external storage in the given folder, which is created if missing.
        File file = new File(Environment.getExternalStorageDirectory(), dir + "/" + name);
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Seeding with the name's hash makes each file's pixels the same on every run.
        Random random = new Random(name.hashCode());
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Noisy pixels are random with the alpha forced to opaque by OR-ing 0xff000000;
                // the plain ones form a smooth gradient that compresses small.
                bitmap.setPixel(x, y, noisy ? random.nextInt() | 0xff000000 : Color.rgb(x, y, name.hashCode() & 0xff));
            }
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 95 keeps the noisy files large.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getPath());
        // MediaStore dates are in seconds, so the file time in milliseconds is divided by 1000.
        values.put(MediaStore.Images.Media.DATE_MODIFIED, file.lastModified() / 1000);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return file;
    }

    /** A video file in MediaStore; its length and a frame come from the device's decoder (the shadow). */
    private static File video(String dir, String name) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), dir + "/" + name);
        file.getParentFile().mkdirs();
        // 200 KiB of random bytes seeded with 7; the content is never decoded, because the shadow
        // retriever answers from the values registered below.
        byte[] bytes = new byte[200 * 1024];
        new Random(7).nextBytes(bytes);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        // The shadow returns a 4000 ms duration and a 320 by 240 size for this path.
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLUE);
        // The frame is registered at 2,000,000 µs, 2 s into the clip, as MediaMetadataRetriever
        // times frames in microseconds.
        ShadowMediaMetadataRetriever.addFrame(file.getPath(), 2000000, frame);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DATA, file.getPath());
        // The MediaStore row carries the same 4000 ms duration as the retriever's metadata.
        values.put(MediaStore.Video.Media.DURATION, 4000);
        values.put(MediaStore.Video.Media.DATE_MODIFIED, file.lastModified() / 1000);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        return file;
    }
}
