/*
 * Drives the app's content screens end to end under Robolectric against a local test server: tests
 * sign users up, create a base, upload media through the app's own uploader, then build the real
 * activities, tap their views and check both the screens and the server's records. Flows across
 * screens are replayed by hand: the Intent a screen starts is read from its shadow, the next
 * activity is built from it, and that activity's result code and Intent are passed back through
 * receiveResult. Network work finishes on other threads, so checks poll through TestServer.await,
 * often with idle, which sleeps and then runs the main looper. The static helpers at the end are
 * shared steps; those that reach the server act as whichever account signed up or logged in last.
 */
package com.leo.privacyshare.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.leo.appmaster.cloud.crypto.ImageCryptor;
import com.leo.network.OkJson;
import com.leo.network.XBaseHeader;
import com.leo.network.XbaseRequestClient;
import com.leo.network.XbaseSubscriber;
import com.leo.network.model.BaseMemberBean;
import com.leo.network.model.JSONMyBaseBean;
import com.leo.network.response.MessageIndexResponse;
import com.leo.privacyshare.R;
import com.leo.privacyshare.LegacyMediaStore;
import com.leo.privacyshare.TestServer;
import com.leo.privacyshare.account.protocol.AccountClient;
import com.leo.privacyshare.asset.AssetBean;
import com.leo.privacyshare.basedetail.BaseDetailActivity;
import com.leo.privacyshare.basedetail.BaseItem;
import com.leo.privacyshare.chat.message.MessageApi;
import com.leo.privacyshare.fileclassify.ClassifyManager;
import com.leo.privacyshare.manager.HiddenAssetManager;
import com.leo.privacyshare.manager.ManagerFactory;
import com.leo.privacyshare.manager.upload.AvatarUploader;
import com.leo.privacyshare.ui.activity.PictureViewPager;
import com.leo.privacyshare.utils.MediaFileUtils;
import com.leo.privacyshare.videoplayer.VideoPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.leo.privacyshare.FreshAppRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import replacement.ReplacementServer;

/** The content screens: one item, the item pager, the photo movie, save into an album, download, the video player. */
@RunWith(FreshAppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContentJobsTest {

    @Test
    public void oneItemFromMessage() throws Exception {
        // Signs up and stays signed in, so the base and the upload below belong to this account.
        TestServer.signUp();
        MyBaseBean base = createBase("one");
        // A 60x40 solid magenta PNG; the viewer is later checked at its centre pixel, so scaling a
        // solid image does not change the result.
        uploadImage(base.getId(), Color.MAGENTA, 60, 40);
        // serverItems loads the base's first feed page; with a single upload its first entry is
        // that image.
        String id = serverItems(base).get(0).id;
        // As MessageAdapter2 opens it: the item is fetched by id and its image decrypted (networkcrypto).
        ContentDetailActivity viewer = Robolectric.buildActivity(ContentDetailActivity.class,
                new Intent().putExtra("extra_from", 1).putExtra("extra_file_id", id)).setup().get();
        ImageView image = viewer.findViewById(R.id.pv_img_second);
        // The fetch and decrypt finish off the main thread, so this polls until the view holds a
        // BitmapDrawable.
        TestServer.await(() -> image.getDrawable() instanceof BitmapDrawable);
        assertEquals(Color.MAGENTA, shownColor(image));
        // A single tap on the shown image is expected to close the viewer.
        tap(image);
        assertTrue(viewer.isFinishing());
        // A file the server no longer has shows the error view.
        ContentDetailActivity gone = Robolectric.buildActivity(ContentDetailActivity.class,
                new Intent().putExtra("extra_from", 1).putExtra("extra_file_id", "999999")).setup().get();
        // The test server does not know this id, so the lookup fails; the error view must show and
        // the image container must be hidden.
        TestServer.await(() -> gone.errorView.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, gone.imageContainer.getVisibility());
    }

    @Test
    @Config(qualifiers = "w480dp-h1600dp") // a feed row is taller than the default screen's list
    public void pagerFromFeed() throws Exception {
        // The server handle is kept so the report filed below can be read back from
        // server.reports().
        ReplacementServer server = TestServer.start();
        // Registers LegacyMediaStore as the provider for the MediaStore authority, so
        // content-resolver calls on that authority reach it.
        Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
        // signUp returns the string that login later takes to switch back to this account.
        String owner = TestServer.signUp();
        MyBaseBean base = createBase("pager");
        String member = TestServer.signUp();
        // Read right after the member signs up, while getUserId still reports the member; it is
        // compared later with the uid the admin's screens pass on.
        String memberId = AccountClient.getInstance().getUserId();
        joinBase(base.getId());
        // Twenty member images in shades of blue from 50 to 145 (50 + 19 * 5), so each differs.
        for (int i = 0; i < 20; i++) uploadImage(base.getId(), Color.rgb(0, 0, 50 + i * 5), 40, 30);
        byte[] video = uploadVideo(base.getId(), 200000);
        // The owner's red image is the last upload, so the newest-first feed shows it at row 0,
        // the member's video at row 1 and the member's images from row 2 on: 22 items in all.
        login(owner);
        uploadImage(base.getId(), Color.RED, 40, 30);

        // The member reports the owner's image, plays their own video and pages to the next server page.
        login(member);
        BaseDetailActivity detail = feed(base);
        Intent open = tapPhoto(detail, 0);
        assertEquals(ContentsDetailViewPager.class.getName(), open.getComponent().getClassName());
        ContentsDetailViewPager pager = Robolectric.buildActivity(ContentsDetailViewPager.class, open).setup().get();
        String ownersItem = pager.contents.get(0).id;
        TestServer.tap(pager.findViewById(R.id.more_btn));
        TestServer.tap(popupView(R.id.shareInstaBtn));
        // Row 1 of the report dialog; the server records it as issue "B" against the item's id,
        // which is checked below.
        pickInLatestDialog(1);
        // Three rounds of sleep and looper idling let the report request return and the report
        // screen start.
        idle(3);
        Intent report = shadowOf(pager).getNextStartedActivity();
        assertTrue(report.getBooleanExtra("extra_is_report", false));
        // The last report in the server's list is the one just filed.
        Map<String, Object> filed = server.reports().get(server.reports().size() - 1);
        assertEquals(ownersItem + " B", filed.get("fid") + " " + filed.get("issue"));

        pager.viewPager.setCurrentItem(1, false); // as a finished swipe leaves it, the page in place
        // The play button appears only once the video page is laid out and its item loaded, so
        // each poll idles the looper once first.
        TestServer.await(() -> { idle(1); return pagerPlayButton(pager) != null; });
        TestServer.tap(pagerPlayButton(pager));
        Intent play = shadowOf(pager).getNextStartedActivity();
        assertEquals(VideoPlayer.class.getName(), play.getComponent().getClassName());
        // The player gets a path to a local file whose bytes must equal the uploaded video, so the
        // whole file was downloaded.
        assertTrue(Arrays.equals(video, Files.readAllBytes(new File(play.getStringExtra("filepath")).toPath())));

        // Moving to position 19 makes the pager fetch more items; it is expected to end up holding
        // all 22.
        pager.viewPager.setCurrentItem(19);
        TestServer.await(() -> pager.viewPager.getAdapter().getCount() == 22);
        pager.onBackPressed();
        // After this back press the pager returns 3003; the feed is handed the same code and must
        // then list all 22 items, including those the pager fetched.
        assertEquals(3003, shadowOf(pager).getResultCode());
        RecyclerView list = detail.findViewById(R.id.recycler_list);
        shadowOf(detail).receiveResult(open, shadowOf(pager).getResultCode(), null);
        assertEquals(22, list.getAdapter().getItemCount());

        // The owner (admin) likes, shares, saves and deletes and blocks the member's image, messages them and opens their profile.
        installWhatsApp();
        login(owner);
        detail = feed(base);
        // Row 2 is the member's newest image, since row 0 is the owner's image and row 1 the
        // video.
        open = tapPhoto(detail, 2);
        ContentsDetailViewPager adminPager = Robolectric.buildActivity(ContentsDetailViewPager.class, open).setup().get();
        String membersItem = adminPager.contents.get(2).id;
        TestServer.tap(adminPager.findViewById(R.id.like_layout));
        // Each counter is read back from the server rather than the screen, so the check waits
        // until the request has landed.
        TestServer.await(() -> serverItem(membersItem).mLikeCount == 1);
        TestServer.tap(adminPager.findViewById(R.id.share_layout));
        TestServer.tap(popupView(R.id.share_whatsapp));
        Intent whatsApp = shadowOf(adminPager).getNextStartedActivity();
        // The share starts a chooser Intent that wraps the app-targeted Intent under EXTRA_INTENT;
        // the wrapped Intent's package is checked.
        assertEquals("com.whatsapp", ((Intent) whatsApp.getParcelableExtra(Intent.EXTRA_INTENT)).getPackage());
        TestServer.await(() -> serverItem(membersItem).mShareCount == 1);
        TestServer.tap(adminPager.findViewById(R.id.more_btn));
        TestServer.tap(popupView(R.id.shareMsgBtn));
        // The message option opens a chat addressed to the item's author through extra_uid.
        assertEquals(memberId, shadowOf(adminPager).getNextStartedActivity().getStringExtra("extra_uid"));
        TestServer.tap(adminPager.findViewById(R.id.author_name));
        Intent author = shadowOf(adminPager).getNextStartedActivity();
        assertEquals(memberId, ((BaseMemberBean) author.getSerializableExtra("bean")).uid);
        TestServer.tap(adminPager.findViewById(R.id.add_to_album_layout));
        Intent save = shadowOf(adminPager).getNextStartedActivity();
        // The save is replayed by hand: the chooser is built from the started Intent, confirmed,
        // and its result code and Intent are passed back to the pager.
        ChooseClassifyActivity chooser = Robolectric.buildActivity(ChooseClassifyActivity.class, save).setup().get();
        TestServer.tap(chooser.findViewById(R.id.classify_btn_layout));
        shadowOf(adminPager).receiveResult(save, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        TestServer.await(() -> serverItem(membersItem).mSaveCount == 1);
        assertEquals("1", ((TextView) adminPager.findViewById(R.id.save_num)).getText().toString());
        TestServer.tap(adminPager.findViewById(R.id.more_btn));
        TestServer.tap(popupView(R.id.moreBtn));
        // Row 0 of the admin's dialog deletes the item; the server then answers without ok and
        // serverItem returns null.
        pickInLatestDialog(0);
        TestServer.await(() -> serverItem(membersItem) == null);
        // The pager drops the deleted item, so another item moves into position 2.
        TestServer.await(() -> !adminPager.contents.get(2).id.equals(membersItem));
        adminPager.onBackPressed();
        // After a delete the pager returns 3002 instead of 3003; the feed given that code reloads
        // and must list 20 items, none of them the deleted one.
        assertEquals(3002, shadowOf(adminPager).getResultCode());
        shadowOf(detail).receiveResult(open, 3002, null);
        TestServer.await(() -> BaseManager.getInstance().getDetailItems().size() == 20
                && !BaseManager.getInstance().getDetailItems().get(2).id.equals(membersItem));
    }

    @Test
    @Config(qualifiers = "w480dp-h1600dp") // a feed row is taller than the default screen's list
    public void photoMovie() throws Exception {
        TestServer.signUp();
        // An album-type base (baseType 1); the app itself never creates one, so it is made through the API.
        Map<String, Object> data = new HashMap<>();
        data.put("name", "movie");
        data.put("baseType", 1);
        final JSONMyBaseBean[] made = {null};
        // The "new" operation sends the data map wrapped under "data"; the subscriber stores the
        // created base so the test can wait for it.
        XbaseRequestClient.Instance.getXBaseApiService().getBaseOperation(XBaseHeader.Instance.getHeadersMap(), "new",
                Collections.singletonMap("data", data)).subscribe(r -> made[0] = r.data);
        TestServer.await(() -> made[0] != null);
        // Wraps the API's base bean as the MyBaseBean that the feed screen takes.
        MyBaseBean base = new MyBaseBean(made[0]);
        installWhatsApp();
        Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
        // 21 photos with the red channel from 0 to 200 in steps of 10; the first upload, rgb(0,
        // 100, 0), is the oldest and so the movie's last photo.
        for (int i = 0; i < 21; i++) uploadImage(base.getId(), Color.rgb(10 * i, 100, 0), 40, 30);
        BaseDetailActivity detail = feed(base);
        Intent open = tapPhoto(detail, 0);
        // For this base type the feed's photo opens the movie screen instead of the item pager.
        assertEquals(GraphMovieDetailActivity.class.getName(), open.getComponent().getClassName());
        GraphMovieDetailActivity movie = Robolectric.buildActivity(GraphMovieDetailActivity.class, open).setup().get();
        SeekBar seek = movie.findViewById(R.id.seekbar);
        TextView counter = movie.findViewById(R.id.page_counter);
        // 21 photos give a seek bar running 0..20, one step per photo.
        assertEquals(20, seek.getMax());
        // Seeking to the last photo loads the third server page of 10 (/bases/show?detail=0&page=3).
        shadowOf(seek).getOnSeekBarChangeListener().onStartTrackingTouch(seek); // a drag keeps the controls up
        // Progress 20 is index 20, the 21st photo; with pages of 10 it lies on page 3 (indices 20
        // to 29), which has to be fetched before it can show.
        seek.setProgress(20);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        // shownPhoto yields a colour only for the oldest photo's green, so this polls until page 3
        // has loaded and decoded.
        TestServer.await(() -> shownPhoto(movie) == Color.rgb(0, 100, 0));
        assertEquals("21/21", counter.getText().toString());
        ViewPager pages = movie.findViewById(R.id.pager);
        for (int i = 0; i < pages.getChildCount(); i++) {
            assertFalse(pages.getChildAt(i).findViewById(R.id.progressbar).isShown()); // no loading ring stays over a photo
        }
        TestServer.tap(movie.findViewById(R.id.like_btn));
        idle(3);
        // The like must land on that photo, which is the first entry of server page 3.
        TestServer.await(() -> moviePage(base, 3).get(0).mLikeCount == 1);
        // Save: closing the chooser without a choice is no save; the chooser files it in the album named after the base.
        TestServer.tap(movie.findViewById(R.id.save_btn));
        Intent cancel = shadowOf(movie).getNextStartedActivity();
        ChooseClassifyActivity cancelled = Robolectric.buildActivity(ChooseClassifyActivity.class, cancel).setup().get();
        // Back closes the chooser with its default result, which the movie screen must treat as no
        // save.
        cancelled.onBackPressed();
        shadowOf(movie).receiveResult(cancel, shadowOf(cancelled).getResultCode(), shadowOf(cancelled).getResultIntent());
        TestServer.tap(movie.findViewById(R.id.save_btn));
        Intent save = shadowOf(movie).getNextStartedActivity();
        // The save Intent carries the current photo as a BaseItem under base_resource.
        assertEquals(moviePage(base, 3).get(0).mId, ((BaseItem) save.getSerializableExtra("base_resource")).id);
        ChooseClassifyActivity chooser = Robolectric.buildActivity(ChooseClassifyActivity.class, save).setup().get();
        TestServer.tap(chooser.findViewById(R.id.classify_btn_layout));
        shadowOf(movie).receiveResult(save, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        TestServer.await(() -> moviePage(base, 3).get(0).mSaveCount == 1);
        assertEquals("1", ((TextView) movie.findViewById(R.id.save_num)).getText().toString());
        // A photo already saved is not offered for saving again.
        TestServer.tap(movie.findViewById(R.id.save_btn));
        // getNextStartedActivity gives null when the tap started nothing.
        assertNull(shadowOf(movie).getNextStartedActivity());
        TestServer.tap(movie.findViewById(R.id.share_btn));
        TestServer.tap(popupView(R.id.share_whatsapp));
        // Sharing from the movie wraps its target in a system chooser Intent.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(movie).getNextStartedActivity().getAction());
    }

    @Test
    @Config(qualifiers = "w480dp-h1600dp") // a feed row is taller than the default screen's list
    public void saveIntoAlbum() throws Exception {
        String owner = TestServer.signUp();
        MyBaseBean base = createBase("trip");
        uploadImage(base.getId(), Color.CYAN, 40, 30);
        // A second account joins the base, so the save below is by a member, not the owner.
        TestServer.signUp();
        joinBase(base.getId());
        // Builds the local album list that the chooser offers.
        ClassifyManager.getInstance().createClassifyList();
        Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
        BaseDetailActivity detail = feed(base);
        // Waits for the row's photo to be decoded, since the save moves that cached image into the
        // album.
        TestServer.await(() -> ((ImageView) row(detail, 0, R.id.base_list_item_photo)).getDrawable() instanceof BitmapDrawable);
        // The row's download count acts as its save button.
        TestServer.tap(row(detail, 0, R.id.base_list_item_download_count));
        Intent choose = shadowOf(detail).getNextStartedActivity();
        ChooseClassifyActivity chooser = Robolectric.buildActivity(ChooseClassifyActivity.class, choose).setup().get();
        // A new album, "Trips", is created and chosen.
        newAlbum(chooser, "Trips");
        TestServer.tap(chooser.findViewById(R.id.classify_btn_layout));
        // A confirmed save answers 2003 with the album's name in classify_name.
        assertEquals(2003, shadowOf(chooser).getResultCode());
        Intent result = shadowOf(chooser).getResultIntent();
        assertEquals("Trips", result.getStringExtra("classify_name"));
        // The image the feed showed is moved out of the image cache into the album, encrypted.
        List<String> album = galleryAssets();
        assertEquals(1, album.size());
        // Entries read "album:path"; the hidden copy keeps its .png name and gains .xtmi.
        assertTrue(album.get(0).startsWith("Trips:") && album.get(0).endsWith(".png.xtmi"));
        // substring(6) drops "Trips:" (five letters and the colon), leaving the file path to test
        // for encryption.
        assertTrue(ImageCryptor.isEncrypted(album.get(0).substring(6)));
        String itemId = BaseManager.getInstance().getDetailItems().get(0).id;
        TestServer.await(() -> serverItem(itemId).mSaveCount == 1);
        shadowOf(detail).receiveResult(choose, 2003, result);
        // The count in the row rises only once the chooser's result is fed back to the feed.
        assertEquals("1", ((TextView) row(detail, 0, R.id.base_list_item_download_count)).getText().toString());
        // The owner is told of the save (message type 2).
        login(owner);
        OkJson<MessageIndexResponse> inbox = XbaseRequestClient.Instance
                .getXBaseApiService().getMessageList(XBaseHeader.Instance.getHeadersMap()).toBlocking().first();
        // The newest message is listed first.
        assertEquals(2, inbox.data.list.get(0).getMsgType());
    }

    @Test
    public void chooserModesForGallery() throws Exception {
        Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
        ClassifyManager.getInstance().createClassifyList();
        // Only the files' existence matters to the chooser here; their bytes are not checked.
        File pic = new File(Environment.getExternalStorageDirectory(), "pic.jpg");
        File clip = new File(Environment.getExternalStorageDirectory(), "clip.mp4");
        Files.write(pic.toPath(), new byte[]{1, 2, 3});
        Files.write(clip.toPath(), new byte[]{4, 5, 6});
        // Mode 1 (ImageGridActivity): hide images into a new album.
        ChooseClassifyActivity hideImages = chooser(1, pic);
        newAlbum(hideImages, "Hidden");
        TestServer.tap(hideImages.findViewById(R.id.classify_btn_layout));
        // The chooser finishes itself once hiding is done, so the result is read only after that.
        TestServer.await(hideImages::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(hideImages).getResultCode());
        // Mode 2 (VideoGridActivity): hide videos into the first album.
        ChooseClassifyActivity hideVideos = chooser(2, clip);
        // No album is picked, so the files go into "Hidden", the chooser's current album.
        TestServer.tap(hideVideos.findViewById(R.id.classify_btn_layout));
        TestServer.await(hideVideos::isFinishing);
        // Hiding appends .xtmv to videos and .xtmi to images; both are now listed under Hidden.
        assertEquals(new HashSet<>(Arrays.asList("Hidden:" + clip + ".xtmv", "Hidden:" + pic + ".xtmi")),
                new HashSet<>(galleryAssets()));
        // Mode 4 (ClassifyGidFragment): its "copy" moves both into another new album (ClassifyManager.moveFiles).
        ChooseClassifyActivity copy = chooser(4, new File(pic + ".xtmi"), new File(clip + ".xtmv"));
        newAlbum(copy, "Copies");
        TestServer.tap(copy.findViewById(R.id.classify_btn_layout));
        TestServer.await(copy::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(copy).getResultCode());
        // After the move no entry remains under Hidden.
        assertEquals(new HashSet<>(Arrays.asList("Copies:" + clip + ".xtmv", "Copies:" + pic + ".xtmi")),
                new HashSet<>(galleryAssets()));
    }

    @Test
    @Config(qualifiers = "w480dp-h1600dp") // a feed row is taller than the default screen's list
    public void downloadResumes() throws Exception {
        ReplacementServer server = TestServer.start();
        TestServer.signUp();
        MyBaseBean base = createBase("films");
        // 8 * 1024 * 1024 = 8388608 bytes; the test needs the player's download to stop partway
        // through it.
        byte[] video = uploadVideo(base.getId(), 8 * 1024 * 1024);
        Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
        ClassifyManager.getInstance().createClassifyList();
        BaseDetailActivity detail = feed(base);
        // The cache file and its .leodl.cfg are both named after the item's hash.
        String hash = BaseManager.getInstance().getDetailItems().get(0).hash;
        File cache = new File(MediaFileUtils.getExternalStoragePath() + "/.XBaseGallery/cache/" + hash);
        File cfg = new File(cache + ".leodl.cfg");
        // The video starts downloading in the player; leaving the player stops it after its first blocks.
        Intent play = tapPhoto(detail, 0);
        ActivityController<VideoPlayer> player = Robolectric.buildActivity(VideoPlayer.class, play);
        SensorManager sensors = (SensorManager) player.get().getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is added before setup so the player has one to register with; the
        // check after destroy shows it unregistered.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        player.setup();
        // Polls real time for up to 10 seconds, because the download writes cfg from its own
        // thread and the main looper does not drive it.
        long end = System.currentTimeMillis() + 10000;
        while (!cfg.exists() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        // Leaving and coming back while it downloads starts no second download.
        player.pause().resume();
        player.pause().stop().destroy();
        // The closed player no longer listens to the orientation sensor.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        // cfg is JSON; taskinfo.downloaded is the byte count reached when the download stopped.
        long stoppedAt = new JSONObject(new String(Files.readAllBytes(cfg.toPath()))).getJSONObject("taskinfo").getLong("downloaded");
        assertTrue(stoppedAt > 0 && stoppedAt < video.length);
        // The partial .leodl file must hold at least the counted bytes.
        assertTrue(new File(cache + ".leodl").length() >= stoppedAt);
        // Saving it into an album downloads the rest (Range from where it stopped) and files it in the album.
        TestServer.tap(row(detail, 0, R.id.base_list_item_download_count));
        Intent choose = shadowOf(detail).getNextStartedActivity();
        ChooseClassifyActivity chooser = Robolectric.buildActivity(ChooseClassifyActivity.class, choose).setup().get();
        TestServer.tap(chooser.findViewById(R.id.classify_btn_layout));
        Intent result = shadowOf(chooser).getResultIntent();
        // The chooser marks that the item still has to be downloaded before it can be filed.
        assertTrue(result.getBooleanExtra("need_download", false));
        shadowOf(detail).receiveResult(choose, 2003, result);
        File saved = new File(MediaFileUtils.getExternalStoragePath() + "/.XBaseGallery/Download/" + hash + ".mp4.xtmv");
        // Each poll idles the looper once, so the download's main-thread callbacks can file the
        // result.
        TestServer.await(() -> { idle(1); return galleryAssets().contains("films:" + saved); });
        // fileRequests records each fetch as the hash and its Range; a stop at 524288 bytes would
        // have to resume with "bytes=524288-".
        assertTrue(server.fileRequests.contains(hash + " bytes=" + stoppedAt + "-"));
        // Exactly two fetches of this hash: the player's first one and the resumed one.
        assertEquals(2, server.fileRequests.stream().filter(r -> r.startsWith(hash + " ")).count());
        assertTrue(Arrays.equals(video, Files.readAllBytes(saved.toPath())));
        // Once filed, neither the cfg nor the cache file is left behind.
        assertTrue(!cfg.exists() && !cache.exists());
    }

    @Test
    public void videoPlayer() throws Exception {
        // A local hidden video, opened from the album viewer.
        File clip = new File(Environment.getExternalStorageDirectory(), "clip.mp4.xtmv");
        // The file only has to exist for the viewer and player to open it.
        Files.write(clip.toPath(), new byte[]{7, 7, 7});
        ArrayList<String> paths = new ArrayList<>(Collections.singletonList(clip.getPath()));
        PictureViewPager album = Robolectric.buildActivity(PictureViewPager.class,
                new Intent().putStringArrayListExtra("list", paths)).setup().get();
        // The album viewer's ViewPager is the first child of the content frame.
        ViewPager pages = (ViewPager) ((ViewGroup) album.findViewById(android.R.id.content)).getChildAt(0);
        // Tapping the video's page starts the player, whose Intent is read from the album's
        // shadow.
        TestServer.tap(pages.getChildAt(0));
        VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class,
                shadowOf(album).getNextStartedActivity()).setup().get();
        VideoView videoView = player.findViewById(R.id.videoView);
        View playButton = player.findViewById(R.id.playVideoButton);
        SeekBar seekBar = player.findViewById(R.id.seekBar);
        ShadowVideoView video = shadowOf(videoView);
        assertEquals(clip.getPath(), video.getVideoPath());
        video.setDuration(60000);
        // ShadowVideoView never prepares by itself, so the test sets a 60000 ms duration and calls
        // the prepared listener with a player prepared on the file.
        video.getOnPreparedListener().onPrepared(devicePlayer(clip));
        // Play, pause, seek to 25%.
        TestServer.tap(playButton);
        assertTrue(videoView.isPlaying());
        TestServer.tap(playButton);
        // A second tap on the same button pauses.
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
        seekBar.setProgress(25);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        // 25 on the seek bar is 25% of 60000 ms, so the player seeks to 15000.
        assertEquals(15000, videoView.getCurrentPosition());
        // Volume: a swipe up raises it, a long swipe down mutes.
        AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
        int before = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // A swipe from y 600 to 300 moves up 300 px and must raise the music volume.
        swipe(player, 600, 300);
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > before);
        swipe(player, 100, 790);
        // Two downward swipes of 690 px must bring the volume to zero, with the label reading 0%.
        swipe(player, 100, 790);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("0%", ((TextView) player.findViewById(R.id.volume_label)).getText().toString());

        // Videos fetched by id (from a message) are downloaded, then played: each its own file.
        TestServer.signUp();
        MyBaseBean base = createBase("clips");
        byte[] first = uploadVideo(base.getId(), 100000);
        // Different sizes give different seeded random bytes, so each file can be told apart.
        byte[] second = uploadVideo(base.getId(), 120000);
        List<BaseItem> items = serverItems(base);
        // The feed is newest first: item 0 is the second upload, item 1 the first.
        assertTrue(Arrays.equals(second, playedById(items.get(0).id)));
        assertTrue(Arrays.equals(first, playedById(items.get(1).id)));
        // An id the server does not know shows the file error.
        VideoPlayer missing = Robolectric.buildActivity(VideoPlayer.class,
                new Intent().putExtra("extra_from", 2).putExtra("extra_file_id", "999999")).setup().get();
        TestServer.await(() -> missing.findViewById(R.id.message_file_error).getVisibility() == View.VISIBLE);
    }

    /** Creates a base through BaseManager as the signed-in user. */
    static MyBaseBean createBase(String name) throws Exception {
        // A one-element array lets the callback hand the base back; the test waits until it is
        // set.
        final MyBaseBean[] made = {null};
        // Only the callback's base argument is kept; a failed create leaves made[0] null, so the
        // wait never succeeds.
        BaseManager.getInstance().createBase(name, "", true, true, (ok, reason, base, error) -> made[0] = base);
        TestServer.await(() -> made[0] != null);
        return made[0];
    }

    /** Uploads a solid-colour PNG into the base through the app's own uploader (type 0 image). */
    static void uploadImage(String baseId, int color, int w, int h) throws Exception {
        // nanoTime keeps each upload's file name distinct.
        File png = new File(Environment.getExternalStorageDirectory(), "up" + System.nanoTime() + ".png");
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(color);
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless and ignores the quality argument, so the solid colour is stored
            // unchanged.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // status keeps the last status other than 1 that the progress callback reports; the upload
        // passes only if that is 2.
        final int[] status = {0};
        // uploadAsync runs on its own thread, which the test joins for at most 20 seconds before
        // checking the status.
        Thread t = new Thread(() -> new AvatarUploader(null, AccountClient.getInstance().getUserId(), png.getPath(), "d",
                0, baseId, true, 0, (s, p) -> { if (s != 1) status[0] = s; }).uploadAsync());
        t.start();
        t.join(20000);
        assertEquals(2, status[0]);
    }

    /** Uploads a "video" of random bytes (type 1); the device's media retriever gives its frame for the thumbnail. */
    static byte[] uploadVideo(String baseId, int size) throws Exception {
        File mp4 = new File(Environment.getExternalStorageDirectory(), "v" + System.nanoTime() + ".mp4");
        byte[] bytes = new byte[size];
        // Seeding Random with the size makes the bytes repeatable for a given size.
        new Random(size).nextBytes(bytes);
        Files.write(mp4.toPath(), bytes);
        Bitmap frame = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.YELLOW);
        // The shadow retriever answers these keys for this path: 32x24 and 4000 ms.
        ShadowMediaMetadataRetriever.addMetadata(mp4.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "32");
        ShadowMediaMetadataRetriever.addMetadata(mp4.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "24");
        ShadowMediaMetadataRetriever.addMetadata(mp4.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        // A yellow frame at 2000000 µs, that is 2 s, halfway through the 4000 ms length.
        ShadowMediaMetadataRetriever.addFrame(mp4.getPath(), 2000000, frame);
        final int[] status = {0};
        Thread t = new Thread(() -> new AvatarUploader(null, AccountClient.getInstance().getUserId(), mp4.getPath(), "v",
                1, baseId, true, 4000, (s, p) -> { if (s != 1) status[0] = s; }).uploadAsync());
        t.start();
        t.join(20000);
        assertEquals(2, status[0]);
        // Returns the bytes so tests can compare what the app downloads with what was uploaded.
        return bytes;
    }

    static void joinBase(String id) throws Exception {
        final boolean[] joined = {false};
        BaseManager.joinBase(id, new XbaseSubscriber<OkJson<JSONMyBaseBean>>() {
            // super.onNext runs before the flag is set.
            @Override public void onNext(OkJson<JSONMyBaseBean> r) { super.onNext(r); joined[0] = true; }
        });
        TestServer.await(() -> joined[0]);
    }

    static void login(String email) throws Exception {
        final boolean[] done = {false};
        // All test accounts share one password; the callback only marks completion, and the
        // logged-in check follows it.
        AccountClient.getInstance().login(email, "secret1", (code, ok, msg) -> done[0] = true);
        TestServer.await(() -> done[0]);
        assertTrue(AccountClient.getInstance().isLoggedIn());
    }

    /** Opens the base's feed (BaseDetailActivity) and waits for its first page. */
    static BaseDetailActivity feed(MyBaseBean base) throws Exception {
        BaseDetailActivity detail = Robolectric.buildActivity(BaseDetailActivity.class,
                new Intent().putExtra("baseInfo", base)).setup().get();
        RecyclerView list = detail.findViewById(R.id.recycler_list);
        // Row 0 exists only once the first page has loaded and been bound.
        TestServer.await(() -> list.findViewHolderForAdapterPosition(0) != null);
        return detail;
    }

    /** Taps the photo of the feed's row and returns the screen it starts. */
    static Intent tapPhoto(BaseDetailActivity detail, int row) throws Exception {
        TestServer.tap(row(detail, row, R.id.base_list_item_photo));
        // Gives null if the tap started nothing.
        return shadowOf(detail).getNextStartedActivity();
    }

    /** The view of the feed's row, scrolled to and laid out on the screen. */
    static View row(BaseDetailActivity detail, int row, int id) throws Exception {
        ShadowLooper.idleMainLooper(); // the frame that shows the list's pending changes
        return Bases.row(detail.findViewById(R.id.recycler_list), row).findViewById(id);
    }

    /** The item as the server shows it now (/files/show through the app's MessageApi), or null when it is gone. */
    static BaseResourceModel serverItem(String id) throws Exception {
        // An array holder lets the subscriber pass the response back.
        final OkJson<BaseResourceModel>[] got = new OkJson[1];
        MessageApi.getFile2(id, new XbaseSubscriber<OkJson<BaseResourceModel>>() {
            @Override public void onNext(OkJson<BaseResourceModel> r) { super.onNext(r); got[0] = r; }
        });
        TestServer.await(() -> got[0] != null);
        // A response that is not ok means the file is gone.
        return got[0].ok ? got[0].data : null;
    }

    static List<BaseItem> serverItems(MyBaseBean base) throws Exception {
        final List<BaseItem>[] got = new List[1];
        // Loads the base's first page as the signed-in user; errors are ignored, so a failure
        // leaves the wait unmet.
        BaseManager.getInstance().loadBaseDetailPage(base.getId(), AccountClient.getInstance().getUserId(), false, "", new BaseManager.BaseDetailCallback() {
            public void onSuccess(MyBaseBean b, List<BaseItem> items) { got[0] = items; }
            public void onError2(int code) { }
        });
        TestServer.await(() -> got[0] != null);
        return got[0];
    }

    static List<BaseResourceModel> moviePage(MyBaseBean base, int page) throws Exception {
        final OkJson<BaseShowInfo>[] got = new OkJson[1];
        // page counts from 1 here: page 3 of size 10 holds the 21st to 30th items.
        BaseManager.loadBaseDetailByPage(base.getId(), false, false, page, 10, new XbaseSubscriber<OkJson<BaseShowInfo>>() {
            @Override public void onNext(OkJson<BaseShowInfo> r) { super.onNext(r); got[0] = r; }
        });
        TestServer.await(() -> got[0] != null);
        return got[0].data.mList;
    }

    static View popupView(int id) {
        // Reads the popup shown last, so it must come right after the tap that opened it.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
    }

    static void pickInLatestDialog(int row) {
        // The latest dialog's list; performItemClick runs the click for the given position.
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list);
        shadowOf(list).performItemClick(row);
    }

    static View pagerPlayButton(ContentsDetailViewPager pager) {
        // The ViewPager keeps neighbouring pages attached, so this returns the first visible play
        // button among them, or null while none shows.
        for (int i = 0; i < pager.viewPager.getChildCount(); i++) {
            View play = pager.viewPager.getChildAt(i).findViewById(R.id.play_button);
            if (play != null && play.getVisibility() == View.VISIBLE) {
                return play;
            }
        }
        return null;
    }

    /** The colour at the centre of the image an ImageView shows. */
    static int shownColor(ImageView view) {
        Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Reads the centre pixel of the bitmap behind the drawable.
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    /** The colour of the photo on the movie's current page, or 0 while it loads. */
    static int shownPhoto(GraphMovieDetailActivity movie) {
        ViewPager pager = movie.findViewById(R.id.pager);
        // Scans every attached page, since the current one is not tracked here; the green test
        // picks the oldest photo on whichever page holds it.
        for (int i = 0; i < pager.getChildCount(); i++) {
            ImageView photo = pager.getChildAt(i).findViewById(R.id.pv);
            // Other photos and ones still loading are skipped, so 0 means the oldest photo is not
            // shown yet.
            if (photo.getDrawable() instanceof BitmapDrawable && shownColor(photo) == Color.rgb(0, 100, 0)) {
                return shownColor(photo);
            }
        }
        return 0;
    }

    static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the view's centre form a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        // The click is posted rather than run during the up event, so the main looper is run for a
        // second to deliver it.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    static void swipe(Activity screen, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        screen.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, fromY, 0));
        // Two moves, to the midpoint and then the end, all at x 200; for 600 to 300 they reach 450
        // and then 300.
        screen.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200, (fromY + toY) / 2, 0));
        screen.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 200, toY, 0));
        screen.onTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 200, toY, 0));
    }

    /** Creates an album through the chooser's title-bar option and its name dialog. */
    static void newAlbum(ChooseClassifyActivity chooser, String name) {
        // The title bar's option opens the name dialog.
        TestServer.tap(chooser.findViewById(R.id.option));
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.dialog_input)).setText(name);
        TestServer.tap(input.findViewById(R.id.base_dialog_primary_button));
        // The new album must become the chooser's current one, so a confirm right after files into
        // it.
        assertEquals(name, chooser.getCurrentClassify().name);
    }

    static ChooseClassifyActivity chooser(int mode, File... files) {
        ArrayList<AssetBean> list = new ArrayList<>();
        for (File f : files) {
            // Only the path and name vary; the other AssetBean fields are fixed.
            list.add(new AssetBean(0, true, f.getPath(), 0, f.getName()));
        }
        return Robolectric.buildActivity(ChooseClassifyActivity.class,
                new Intent().putExtra("extra_choose_list", list).putExtra("extra_from", mode)).setup().get();
    }

    /** The hidden files the gallery lists, as "album:path". */
    static List<String> galleryAssets() {
        List<String> found = new ArrayList<>();
        ((HiddenAssetManager) ManagerFactory.get("mgr_local_privacy"))
                .fetchAllHiddenAssets(list -> { for (AssetBean a : list) found.add(a.getThumbPath() + ":" + a.getPath()); }, true);
        return found;
    }


    /** Opens the player as MessageAdapter2 does and returns the bytes of the file it plays once downloaded. */
    static byte[] playedById(String id) throws Exception {
        VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class,
                new Intent().putExtra("extra_from", 2).putExtra("extra_file_id", id)).setup().get();
        ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.videoView));
        // Each poll idles once; the video path is set only after the download has finished.
        TestServer.await(() -> { idle(1); return video.getVideoPath() != null; });
        return Files.readAllBytes(new File(video.getVideoPath()).toPath());
    }

    /** The device's media player, prepared on the file (Robolectric's player needs its length given). */
    static MediaPlayer devicePlayer(File file) throws Exception {
        // ShadowMediaPlayer needs media info for the data source before prepare, here 60000 ms to
        // match the duration set on the view.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        MediaPlayer mp = new MediaPlayer();
        mp.setDataSource(file.getPath());
        mp.prepare();
        return mp;
    }

    static void installWhatsApp() {
        // A PackageInfo with only its package name set is registered with the shadow package
        // manager as installed.
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(whatsApp);
    }

    static void idle(int times) throws Exception {
        for (int i = 0; i < times; i++) {
            // The sleep gives background threads time to post their results; the idle then runs
            // them on the main looper, advancing its clock by one second.
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
    }
}
