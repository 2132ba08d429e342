package com.leo.privacyshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;

import com.leo.imageloader.ImageLoader;
import com.leo.network.XbaseRequestClient;
import com.leo.privacyshare.manager.LockManager;
import com.leo.privacyshare.manager.ManagerFactory;
import com.leo.privacyshare.utils.PrefsUtils;
import com.leo.rx.RxBus;
import com.leo.rx.model.LaunchIntentHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** App.onCreate's start-up, as Robolectric starts the app from its manifest. */
@RunWith(FreshAppRunner.class)
public class AppTest {

    @Test
    public void onCreateSetsUpTheApp() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        assertEquals("com.leo.x.base", app.getPackageName());

        // The image loader is initialised: it decodes a local file.
        File png = new File(app.getCacheDir(), "dot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Bitmap loaded = ImageLoader.getInstance().loadBitmap("file://" + png.getAbsolutePath());
        assertNotNull(loaded);
        assertEquals(4, loaded.getWidth());

        // The lock manager exists and is the one the app reports to.
        assertTrue(ManagerFactory.get("mgr_lock") instanceof LockManager);

        // The network receiver is registered and relays to the bus.
        final List<LaunchIntentHolder> events = new ArrayList<>();
        RxBus.getInstance().observe(LaunchIntentHolder.class).subscribe(events::add);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertEquals(1, events.size());

        // The network client is built and the install version is recorded.
        assertNotNull(XbaseRequestClient.Instance.getXBaseApiService());
        assertEquals(1, PrefsUtils.getInt("install.version.code"));
    }
}
