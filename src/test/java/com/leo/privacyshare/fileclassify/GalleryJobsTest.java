/*
 * Drives the app's private gallery under Robolectric, from the gallery tab of HomeActivity,
 * against a fake media store and real files on the emulated external storage. Each test first
 * seeds the state with photo, video, hiddenPhoto and albumsInDb, then calls openGallery. It then
 * works the screens through taps, popups, dialogs and child activities, which are built with next
 * and answered with returnResult. Checks read the album grid (albums), the hidden media-store rows
 * (hiddenRows), the album table and the files on disk. The home field and the controllers list are
 * shared state: home is set by openGallery and read by the grid helpers, and every built
 * controller is torn down by close.
 */
package com.leo.privacyshare.fileclassify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.leo.privacyshare.FreshAppRunner;
import com.leo.privacyshare.LegacyMediaStore;
import com.leo.privacyshare.R;
import com.leo.privacyshare.SettingsStore;
import com.leo.privacyshare.TestServer;
import com.leo.privacyshare.addhide.ImageFolderActivity;
import com.leo.privacyshare.addhide.ImageGridActivity;
import com.leo.privacyshare.addhide.VideoFolderActivity;
import com.leo.privacyshare.addhide.VideoGridActivity;
import com.leo.privacyshare.asset.AssetBean;
import com.leo.privacyshare.asset.FolderBean;
import com.leo.privacyshare.base.ChooseClassifyActivity;
import com.leo.privacyshare.database.ClassifyDao;
import com.leo.privacyshare.database.ShareDatabaseHelper;
import com.leo.privacyshare.manager.LockManager;
import com.leo.privacyshare.manager.ManagerFactory;
import com.leo.privacyshare.ui.activity.HomeActivity;
import com.leo.privacyshare.ui.activity.PictureViewPager;
import com.leo.privacyshare.utils.MediaFileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The private gallery's jobs, run from the gallery tab on photos and videos put on the device. */
@RunWith(FreshAppRunner.class)
@Config(qualifiers = "w480dp-h1600dp")
public class GalleryJobsTest {
    /**
     * Holds every controller that openGallery and next build, in build order, so close can pause,
     * stop and destroy each one after the test.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    /**
     * Null until openGallery runs, so albums, albumMenu, openAlbum and typePin work only after it.
     */
    private HomeActivity home;

    @Before
    public void device() throws Exception {
        // Registers LegacyMediaStore for the "media" authority, so the MediaStore URIs written by
        // photo and video and queried by hiddenRows resolve to it.
        Robolectric.setupContentProvider(LegacyMediaStore.class, "media");
        // The storage-full check in albumNamesAndGalleryCopiesAreRefusedWhenTheyMustBe
        // re-registers this same directory with no free blocks.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 131072, 131072); // 512 MB free
        TestServer.start();
    }

    @After
    public void close() {
        for (ActivityController<?> c : controllers) {
            c.pause().stop().destroy();
        }
    }

    /** A photo as the camera leaves it: a JPEG file and its media-store row. */
    private static String photo(String dir, String name) throws Exception {
        // The dir argument may be nested, such as "Pictures/Screenshots"; mkdirs creates any
        // missing parents, and its result is ignored when they already exist.
        File file = new File(Environment.getExternalStorageDirectory(), dir + "/" + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes a real 8x6 JPEG so the file decodes as an image; every name, shot.png
            // included, gets JPEG bytes and the image/jpeg type set below.
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        v.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        // DATE_MODIFIED is in seconds, hence the division; two photos written within the same
        // second can share a value.
        v.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        return file.getAbsolutePath();
    }

    /** A video as the camera leaves it: its file, whose length the device reads, and its media-store row. */
    private static String video(String dir, String name, long millis) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), dir + "/" + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The 4096 zero bytes are not a playable video, so the length comes from the DURATION
            // column and the metadata registered below.
            out.write(new byte[4096]);
        }
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        v.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        v.put(MediaStore.Video.VideoColumns.DURATION, millis);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);
        // Registers the length under both the plain path and the path plus ".xtmv", so it can be
        // read before and after hiding; clip.mp4 at 65000 yields "65000" for both.
        for (String path : new String[]{file.getAbsolutePath(), file.getAbsolutePath() + ".xtmv"}) {
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(millis));
        }
        return file.getAbsolutePath();
    }

    /** A photo the app hid earlier into album (null: Private Album). */
    private static String hiddenPhoto(String name, String album) throws Exception {
        // Always under DCIM/Camera, so a later photo("DCIM/Camera", sameName) takes the hidden
        // file's old name, as unhidingKeepsAFileHiddenWhoseOldNameIsTakenAgain needs.
        String path = photo("DCIM/Camera", name);
        String hidden = MediaFileUtils.hideFile(RuntimeEnvironment.getApplication(), path, name + ".xtmi");
        // Drops the row of the original path, so the visible folders of the import screens no
        // longer list the photo.
        MediaFileUtils.removeMediaEntry(path, RuntimeEnvironment.getApplication());
        // The grid counts a null album under Private Album; rows written here read "LEOC_" plus
        // the album name as their title.
        MediaFileUtils.insertMediaEntry(hidden, album, RuntimeEnvironment.getApplication(), name);
        return hidden;
    }

    /** Starts the app and opens the gallery tab; returns once the album grid has loaded. */
    private HomeActivity openGallery() throws Exception {
        // setup() takes the activity through create, start, resume and visible before the tab is
        // tapped.
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
        controllers.add(c);
        home = c.get();
        TestServer.tap(home.findViewById(R.id.tab_gallery));
        // The condition is two album cells, which the "All" and "Private Album" entries meet even
        // when the user has made no album.
        TestServer.await(() -> albums().size() >= 2);
        return home;
    }

    /** The album grid as "name:count", in order. */
    private List<String> albums() {
        RecyclerView grid = home.findViewById(R.id.classify_list);
        List<String> out = new ArrayList<>();
        // Reads only the children laid out on screen, so albums outside the visible area are not
        // listed; the class's tall screen qualifier leaves room for them.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            if (cell.findViewById(R.id.camera_album) == null) {
                continue; // the album-list ad
            }
            // Pairs the album name with the banner text, which holds the count, for example
            // "Trips:2".
            out.add(((TextView) cell.findViewById(R.id.camera_album)).getText() + ":"
                    + ((TextView) cell.findViewById(R.id.banner)).getText());
        }
        return out;
    }

    /** Builds the next started activity of type (others the app starts meanwhile, such as the update prompt, are passed over). */
    private <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent;
        do {
            // Each call takes one intent off the queue, so intents skipped here are gone for later
            // calls; the assertion fails once the queue runs dry before a match.
            intent = shadowOf(from).getNextStartedActivity();
            assertNotNull(type.getSimpleName() + " not started", intent);
        } while (!type.getName().equals(intent.getComponent().getClassName()));
        // Extras cross to the new activity parceled, as between processes: it gets copies, not the sender's objects.
        Parcel parcel = Parcel.obtain();
        // Writing to the parcel and reading back from position 0 rebuilds the intent, so the new
        // activity gets copies of its extras.
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        intent = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        controllers.add(c);
        // Runs the main-looper work posted during setup before the activity is handed to the test.
        ShadowLooper.idleMainLooper();
        return c.get();
    }

    /** Hands a finished activity's result back to the one that started it. */
    private static void returnResult(Activity child, Activity parent) {
        // The child must already be finishing, by its own confirm or by finish().
        assertTrue(child.isFinishing());
        // Delivers to the parent's onActivityResult with the child's own intent, result code and
        // data; chained screens are answered innermost first, as in the chooser, then pictures,
        // then folders order of the import test.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    private static void clickPopupItem(int id) {
        // Takes the popup opened by the tap just before, so this call must directly follow that
        // tap.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        TestServer.tap(popup.getContentView().findViewById(id));
    }

    private static void clickDialogButton(int id) {
        TestServer.tap(ShadowDialog.getLatestDialog().findViewById(id));
        ShadowLooper.idleMainLooper();
    }

    /** Taps the cell of a grid (AdapterView or RecyclerView) at position. */
    private static void tap(View grid, int position) {
        // Runs pending work first so the grid has laid out the cell being tapped.
        ShadowLooper.idleMainLooper();
        // getChildAt counts laid-out children, so the position matches the adapter position only
        // while the grid shows its first item at the top.
        TestServer.tap(((ViewGroup) grid).getChildAt(position));
        // A list view clicks its item once the pressed state has shown.
        ShadowLooper.idleMainLooper(ViewConfiguration.getPressedStateDuration(), TimeUnit.MILLISECONDS);
    }

    /** Long-presses an album of the grid and picks item of its menu. */
    private void albumMenu(String album, int item) {
        RecyclerView grid = home.findViewById(R.id.classify_list);
        // In the tests, menu item 0 renames, 1 deletes after a confirmation, 2 moves the album's
        // files to the Private Album, and 3 copies them back to the system gallery.
        grid.getChildAt(cellOf(grid, R.id.camera_album, album)).performLongClick();
        ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list);
        // Clicks with no view, using the item index as both position and id.
        menu.performItemClick(null, item, item);
        ShadowLooper.idleMainLooper();
    }

    /** Types text into the shown input dialog and confirms it. */
    private static void enter(String text) {
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_input)).setText(text);
        // On a refused name the dialog stays open, so the test can call enter again on the same
        // dialog.
        clickDialogButton(R.id.base_dialog_primary_button);
    }

    /** The albums of classify_table (made by the user: rows inserted in the order given). */
    private static List<String> albumsInDb(String... made) throws Exception {
        // Called with no names it only reads, which the tests use to check the table after an
        // action.
        ClassifyDao dao = new ClassifyDao(RuntimeEnvironment.getApplication());
        dao.open();
        for (String name : made) {
            dao.insert(name, System.currentTimeMillis());
        }
        List<String> names = new ArrayList<>();
        // queryAll has its own order: after Trips then Old are inserted, it returns Old, Trips,
        // Private Album.
        for (ClassifyItem item : dao.queryAll()) {
            names.add(item.name);
        }
        return names;
    }

    /** The position of the cell whose text view textId shows text. */
    private static int cellOf(ViewGroup grid, int textId, String text) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView view = grid.getChildAt(i).findViewById(textId);
            // Cells without textId, such as the ad cell, give null and are skipped; the first cell
            // that matches wins.
            if (view != null && text.equals(view.getText().toString())) {
                return i;
            }
        }
        // Fails the test when no laid-out cell shows the text.
        throw new AssertionError(text + " not shown");
    }

    /** Hidden files of the media store as "file name:title". */
    private static List<String> hiddenRows() {
        List<String> rows = new ArrayList<>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Files.getContentUri("external"),
                new String[]{"_data", "title"}, "_data LIKE '%.xtm_'", null, "_data")) {
            while (c.moveToNext()) {
                // The title column carries the album, as "LEOC_" plus its name.
                rows.add(new File(c.getString(0)).getName() + ":" + c.getString(1));
            }
        }
        return rows;
    }

    @Test
    public void albumGridListsAllThenPrivateThenTheUsersAlbums() throws Exception {
        albumsInDb("Trips", "Empty");
        hiddenPhoto("beach.jpg", "Trips");
        hiddenPhoto("hill.jpg", "Trips");
        hiddenPhoto("me.jpg", null);

        openGallery();

        // "All" counts the two Trips photos but not me.jpg, which is counted only under Private
        // Album; user albums follow in the grid's own order, Empty before Trips.
        assertEquals(List.of("All:2", "Private Album:1", "Empty:0", "Trips:2"), albums());
    }

    @Test
    public void albumsAreCreatedRenamedCopiedMovedAndDeleted() throws Exception {
        albumsInDb("Trips", "Old");
        String beach = hiddenPhoto("beach.jpg", "Trips");
        String hill = hiddenPhoto("hill.jpg", "Trips");
        String junk = hiddenPhoto("junk.jpg", "Old");
        openGallery();

        TestServer.tap(home.findViewById(R.id.add));
        // The optionalBtn item of the add popup asks for a new album name; the album then shows
        // right after "All" and "Private Album".
        clickPopupItem(R.id.optionalBtn);
        enter("Party");
        assertEquals("Party:0", albums().get(2));

        albumMenu("Party", 0);
        enter("Friends");
        // The rename shows up asynchronously, so the test waits before checking the grid and the
        // table.
        TestServer.await(() -> albums().contains("Friends:0"));
        assertTrue(albumsInDb().contains("Friends"));

        albumMenu("Trips", 3);
        TestServer.await(() -> "Copied to the gallery.".equals(ShadowToast.getTextOfLatestToast()));
        // Copying leaves the hidden files in place; it writes plain copies at the paths without
        // the suffix and hands them to the media scanner.
        assertTrue(new File(beach).exists() && new File(hill).exists());
        assertTrue(new File(beach.replace(".xtmi", "")).exists());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(hill.replace(".xtmi", "")));

        albumMenu("Trips", 2);
        TestServer.await(() -> albums().contains("Trips:0"));
        assertTrue(albums().contains("Private Album:2"));
        // Moving retitles the Trips rows to the Private Album and leaves the Old album's row
        // alone.
        assertEquals(List.of("beach.jpg.xtmi:LEOC_Private Album", "hill.jpg.xtmi:LEOC_Private Album", "junk.jpg.xtmi:LEOC_Old"), hiddenRows());

        albumMenu("Old", 1);
        // The secondary button confirms the delete; the album row goes at once, while its hidden
        // file and row are removed in the background.
        clickDialogButton(R.id.dialog_secondary_button);
        assertFalse(albums().toString().contains("Old"));
        assertFalse(albumsInDb().contains("Old"));
        TestServer.await(() -> !new File(junk).exists() && hiddenRows().size() == 2);
    }

    /** Opens an album of the grid; returns its content grid. */
    private RecyclerView openAlbum(String album) {
        RecyclerView grid = home.findViewById(R.id.classify_list);
        tap(grid, cellOf(grid, R.id.camera_album, album));
        // Opening an album shows the content container inside the home screen rather than a new
        // activity.
        assertEquals(View.VISIBLE, home.findViewById(R.id.classify_gid_container).getVisibility());
        return home.findViewById(R.id.recycler_view);
    }

    @Test
    public void albumContentGridViewsMovesDeletesAndAddsFiles() throws Exception {
        albumsInDb("Trips");
        String beach = hiddenPhoto("beach.jpg", "Trips");
        String hill = hiddenPhoto("hill.jpg", "Trips");
        String sea = photo("DCIM/Camera", "sea.jpg");
        openGallery();
        RecyclerView files = openAlbum("Trips");
        // sea.jpg is not hidden, so only the two Trips photos fill the album.
        assertEquals(2, files.getChildCount());

        tap(files, 1);
        PictureViewPager viewer = next(home, PictureViewPager.class);
        // The viewer gets the tapped position and the full path list; the test then uses that list
        // to find each file's cell.
        assertEquals(1, viewer.getIntent().getIntExtra("pos", -1));
        ArrayList<String> shown = viewer.getIntent().getStringArrayListExtra("list");
        assertEquals(2, shown.size());
        viewer.finish();
        returnResult(viewer, home);
        assertEquals(2, files.getChildCount());

        // The long press enters edit mode, and the tap selects the hill cell.
        files.getChildAt(shown.indexOf(hill)).performLongClick();
        tap(files, shown.indexOf(hill));
        TestServer.tap(home.findViewById(R.id.move_btn));
        // From a user album, move_to_first_item moves straight to the Private Album; from the
        // Private Album it opens a chooser instead, as the lock test shows.
        clickPopupItem(R.id.move_to_first_item);
        TestServer.await(() -> files.getChildCount() == 1);
        assertTrue(hiddenRows().contains("hill.jpg.xtmi:LEOC_Private Album"));

        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_bottom_operation).getVisibility()); // still editing
        tap(files, 0);
        TestServer.tap(home.findViewById(R.id.layout_move_out));
        // layout_move_out with the secondary button removes the hidden beach file and its row.
        clickDialogButton(R.id.dialog_secondary_button);
        TestServer.await(() -> files.getChildCount() == 0);
        assertFalse(new File(beach).exists());
        assertFalse(hiddenRows().contains("beach.jpg.xtmi:LEOC_Trips"));

        home.onBackPressed(); // leaves edit mode
        assertEquals(View.VISIBLE, home.findViewById(R.id.add_folder_btn).getVisibility());
        TestServer.tap(home.findViewById(R.id.add_folder_btn));
        // From an open album, sharePop opens the image folders with the album name in
        // "classify_name", so the pictures go straight into Trips with no chooser.
        clickPopupItem(R.id.sharePop);
        ImageFolderActivity folders = next(home, ImageFolderActivity.class);
        assertEquals("Trips", folders.getIntent().getStringExtra("classify_name"));
        GridView folderGrid = folders.findViewById(R.id.gv_select);
        // Only sea.jpg still has a visible row, so one folder is listed.
        TestServer.await(() -> folderGrid.getChildCount() == 1);
        tap(folderGrid, 0);
        ImageGridActivity pictures = next(folders, ImageGridActivity.class);
        tap(pictures.findViewById(R.id.recycler_view), 0);
        TestServer.tap(pictures.findViewById(R.id.btn_confirm));
        TestServer.await(pictures::isFinishing);
        returnResult(pictures, folders);
        // The hidden copy sits beside the original path with ".xtmi" appended.
        assertTrue(new File(sea + ".xtmi").exists());
        TestServer.await(() -> files.getChildCount() == 1);
        assertTrue(hiddenRows().contains("sea.jpg.xtmi:LEOC_Trips"));
    }

    /** Types a PIN on the lock shown inside the album screen. */
    private void typePin(String pin) {
        View lock = home.findViewById(R.id.fl_fragment_container);
        int[] keys = {R.id.tv_pinkey0, R.id.tv_pinkey1, R.id.tv_pinkey2, R.id.tv_pinkey3, R.id.tv_pinkey4,
                R.id.tv_pinkey5, R.id.tv_pinkey6, R.id.tv_pinkey7, R.id.tv_pinkey8, R.id.tv_pinkey9};
        for (char digit : pin.toCharArray()) {
            // Each char maps to a key by digit minus '0', so the pin must contain digits only.
            TestServer.tap(lock.findViewById(keys[digit - '0']));
        }
        // Lets the lock handle the last digit before the next entry or check.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    @Test
    public void privateAlbumOpensThroughTheLockAfterTheFirstRunMovePrompt() throws Exception {
        albumsInDb("Trips");
        hiddenPhoto("beach.jpg", "Trips");
        hiddenPhoto("me.jpg", null);
        // The app is an update of the previous release (database version 8), which never asked.
        SQLiteDatabase db = new ShareDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        db.setVersion(8);
        db.close();
        // Without this key and at the old version, the app asks the move question on the first
        // gallery load.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .remove("public_assets_move_to_privte").commit();
        openGallery();

        TestServer.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        TextView prompt = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message);
        assertEquals("Move to the private album?", prompt.getText().toString());
        TextView yes = ShadowDialog.getLatestDialog().findViewById(R.id.base_dialog_primary_label);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.yes_uppercase), yes.getText().toString());
        clickDialogButton(R.id.base_dialog_primary_button);
        // Answering yes moves every hidden file, the Trips one included, into the Private Album,
        // and the flag reads false afterwards.
        TestServer.await(() -> albums().contains("Private Album:2"));
        assertTrue(albums().contains("Trips:0"));
        assertFalse(SettingsStore.getInstance().consumeMoveToPrivateFlag());

        RecyclerView files = openAlbum("Private Album");
        View lock = home.findViewById(R.id.fl_fragment_container);
        assertEquals(View.VISIBLE, lock.getVisibility());
        TestServer.tap(lock.findViewById(R.id.lock_switch_click)); // a PIN rather than a gesture
        ShadowLooper.idleMainLooper();
        // The same PIN typed twice, to set it and to confirm it, opens the album; lock type 0 is
        // what the manager then reports.
        typePin("1357");
        typePin("1357");
        assertEquals(View.GONE, lock.getVisibility());
        assertEquals(0, ((LockManager) ManagerFactory.get("mgr_lock")).getLockType());
        assertEquals(2, files.getChildCount());

        files.getChildAt(0).performLongClick(); // move one out of the Private Album into Trips
        tap(files, 0);
        TestServer.tap(home.findViewById(R.id.move_btn));
        clickPopupItem(R.id.move_to_first_item);
        ChooseClassifyActivity choose = next(home, ChooseClassifyActivity.class);
        RecyclerView targets = choose.findViewById(R.id.classify_list);
        // The chooser offers only user albums other than the source.
        assertEquals(1, targets.getChildCount()); // only Trips: not "All", not the Private Album itself
        tap(targets, 0);
        TestServer.tap(choose.findViewById(R.id.classify_btn_layout));
        TestServer.await(choose::isFinishing);
        returnResult(choose, home);
        TestServer.await(() -> files.getChildCount() == 1);
        // Exactly one hidden row now carries the Trips title.
        assertEquals(1, hiddenRows().stream().filter(r -> r.endsWith(":LEOC_Trips")).count());
    }

    @Test
    public void unhidingPutsFilesBackAndVideoDurationsStayInTheirTable() throws Exception {
        albumsInDb("Trips");
        String beach = hiddenPhoto("beach.jpg", "Trips");
        String clip = video("Movies", "clip.mp4", 65000);
        openGallery();
        RecyclerView files = openAlbum("Trips");

        TestServer.tap(home.findViewById(R.id.add_folder_btn)); // add a video into this album
        // moveToPop opens the video folders, which list only Movies, the one folder holding a
        // video.
        clickPopupItem(R.id.moveToPop);
        VideoFolderActivity videoFolders = next(home, VideoFolderActivity.class);
        GridView folderGrid = videoFolders.findViewById(R.id.image_grid);
        TestServer.await(() -> folderGrid.getChildCount() == 1);
        tap(folderGrid, 0);
        VideoGridActivity videos = next(videoFolders, VideoGridActivity.class);
        tap(videos.findViewById(R.id.gridView), 0);
        TestServer.tap(videos.findViewById(R.id.confirmbutton));
        TestServer.await(videos::isFinishing);
        returnResult(videos, videoFolders);
        TestServer.await(() -> files.getChildCount() == 2);
        assertEquals(List.of("beach.jpg.xtmi:LEOC_Trips", "clip.mp4.xtmv:LEOC_Trips"), hiddenRows());

        files.getChildAt(0).performLongClick();
        tap(files, 0);
        tap(files, 1);
        TestServer.tap(home.findViewById(R.id.move_btn));
        // move_to_second_item returns the selected files to the system gallery once the secondary
        // button confirms.
        clickPopupItem(R.id.move_to_second_item); // back to the system gallery
        clickDialogButton(R.id.dialog_secondary_button);
        TestServer.await(() -> files.getChildCount() == 0);

        String photoPath = beach.replace(".xtmi", "");
        assertTrue(new File(photoPath).exists() && new File(clip).exists());
        assertFalse(new File(beach).exists() || new File(clip + ".xtmv").exists());
        assertEquals(List.of(), hiddenRows());
        // Both restored paths are handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().containsAll(List.of(photoPath, clip)));
        try (Cursor c = new ShareDatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase().query(
                "video_duration_table", new String[]{"_duration_time", "_duration_string"}, "_path = ?",
                new String[]{clip + ".xtmv"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(65000, c.getLong(0));
            // 65000 ms is 65 s, shown as one minute and five seconds.
            assertEquals("01:05", c.getString(1));
        }
    }

    @Test
    public void albumNamesAndGalleryCopiesAreRefusedWhenTheyMustBe() throws Exception {
        albumsInDb("Trips", "Old");
        String beach = hiddenPhoto("beach.jpg", "Trips");
        openGallery();
        List<String> shown = albums();

        TestServer.tap(home.findViewById(R.id.add));
        clickPopupItem(R.id.optionalBtn);
        enter("Trips");
        // A name that is taken is refused with a toast, and nothing is added to the table.
        assertEquals("An album with this name exists.", ShadowToast.getTextOfLatestToast());
        enter("  ");
        // A name of spaces only is refused too.
        assertEquals("Enter a name for the album.", ShadowToast.getTextOfLatestToast());
        ShadowDialog.getLatestDialog().dismiss();
        albumMenu("Old", 0);
        enter("Trips");
        assertEquals("An album with this name exists.", ShadowToast.getTextOfLatestToast());
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals(shown, albums());
        // Neither the grid nor the table changed after the three refusals.
        assertEquals(List.of("Old", "Trips", "Private Album"), albumsInDb());

        Dialog last = ShadowDialog.getLatestDialog();
        RecyclerView grid = home.findViewById(R.id.classify_list);
        grid.getChildAt(0).performLongClick(); // "All" and "Private Album" have no menu
        grid.getChildAt(1).performLongClick();
        // Neither long press opens a dialog, so the latest dialog is still the one from before.
        assertSame(last, ShadowDialog.getLatestDialog());

        // No free blocks, so the copy below is refused before any file is written.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 0, 0); // storage full
        albumMenu("Trips", 3);
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.message_dialog_title);
        assertEquals("Not enough storage to copy.", title.getText().toString());
        assertFalse(new File(beach.replace(".xtmi", "")).exists());
    }

    @Test
    public void unhidingKeepsAFileHiddenWhoseOldNameIsTakenAgain() throws Exception {
        albumsInDb("Trips");
        String beach = hiddenPhoto("beach.jpg", "Trips");
        String hill = hiddenPhoto("hill.jpg", "Trips");
        photo("DCIM/Camera", "beach.jpg"); // a new photo got the old name
        openGallery();
        RecyclerView files = openAlbum("Trips");

        files.getChildAt(0).performLongClick();
        tap(files, 0);
        tap(files, 1);
        TestServer.tap(home.findViewById(R.id.move_btn));
        clickPopupItem(R.id.move_to_second_item);
        clickDialogButton(R.id.dialog_secondary_button);
        // Only hill leaves the album; beach stays because its old path is taken again.
        TestServer.await(() -> files.getChildCount() == 1);

        assertTrue(new File(beach).exists() && new File(hill.replace(".xtmi", "")).exists());
        // beach keeps its hidden file and its Trips row.
        assertEquals(List.of("beach.jpg.xtmi:LEOC_Trips"), hiddenRows());
    }

    @Test
    public void importPicturesHidesTheSelectedOnesIntoTheChosenAlbum() throws Exception {
        photo("DCIM/Camera", "beach.jpg");
        photo("DCIM/Camera", "hill.jpg");
        photo("Pictures/Screenshots", "shot.png");
        albumsInDb("Trips");
        openGallery();

        TestServer.tap(home.findViewById(R.id.add));
        clickPopupItem(R.id.sharePop);
        ImageFolderActivity folders = next(home, ImageFolderActivity.class);
        GridView folderGrid = folders.findViewById(R.id.gv_select);
        // Two folders are listed, Camera and Screenshots.
        TestServer.await(() -> folderGrid.getChildCount() == 2);
        tap(folderGrid, cellOf(folderGrid, R.id.tv_folder_name, "Camera"));
        ImageGridActivity pictures = next(folders, ImageGridActivity.class);
        // Newest first: the two photos may fall in different seconds, so the list tells which one shows first.
        List<AssetBean> camera = null;
        for (FolderBean folder : MediaFileUtils.listImageAlbums(folders)) {
            if (folder.getName().equals("Camera")) {
                camera = folder.getImages();
            }
        }
        String beach = camera.get(0).getPath();
        String hill = camera.get(1).getPath();
        tap(pictures.findViewById(R.id.recycler_view), 0);
        TestServer.tap(pictures.findViewById(R.id.btn_confirm));
        // Imported from the home screen, the picture grid asks for an album through the chooser
        // before it hides anything.
        ChooseClassifyActivity choose = next(pictures, ChooseClassifyActivity.class);
        tap(choose.findViewById(R.id.classify_list), cellOf(choose.findViewById(R.id.classify_list), R.id.camera_album, "Trips"));
        TestServer.tap(choose.findViewById(R.id.classify_btn_layout));
        TestServer.await(choose::isFinishing);
        returnResult(choose, pictures);
        returnResult(pictures, folders);
        // Answering the picture grid also finishes the folder screen.
        assertTrue(folders.isFinishing());

        assertEquals(List.of(new File(beach).getName() + ".xtmi:LEOC_Trips"), hiddenRows());
        // Only the photo in cell 0 is hidden; the other stays at its path.
        assertFalse(new File(beach).exists());
        assertTrue(new File(hill).exists());
        TestServer.await(() -> albums().contains("Trips:1"));

        String clip = video("Movies", "clip.mp4", 65000);
        TestServer.tap(home.findViewById(R.id.add));
        clickPopupItem(R.id.moveToPop);
        VideoFolderActivity videoFolders = next(home, VideoFolderActivity.class);
        GridView videoFolderGrid = videoFolders.findViewById(R.id.image_grid);
        TestServer.await(() -> videoFolderGrid.getChildCount() == 1);
        tap(videoFolderGrid, 0);
        VideoGridActivity videos = next(videoFolders, VideoGridActivity.class);
        tap(videos.findViewById(R.id.gridView), 0);
        TestServer.tap(videos.findViewById(R.id.confirmbutton));
        choose = next(videos, ChooseClassifyActivity.class);
        tap(choose.findViewById(R.id.classify_list), cellOf(choose.findViewById(R.id.classify_list), R.id.camera_album, "Trips"));
        TestServer.tap(choose.findViewById(R.id.classify_btn_layout));
        TestServer.await(choose::isFinishing);
        returnResult(choose, videos);
        returnResult(videos, videoFolders);
        assertTrue(videoFolders.isFinishing());

        // The video joins the photo in Trips, and its row sorts after the photo's by path.
        assertEquals(List.of(new File(beach).getName() + ".xtmi:LEOC_Trips", "clip.mp4.xtmv:LEOC_Trips"), hiddenRows());
        assertTrue(new File(clip + ".xtmv").exists());
        TestServer.await(() -> albums().contains("Trips:2"));
    }
}
