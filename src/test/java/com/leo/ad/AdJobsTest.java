package com.leo.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.leo.ad.nativead.NativeAdCache;
import com.leo.ad.notification.NotificationNativeAdActivity;
import com.leo.privacyshare.FreshAppRunner;
import com.leo.privacyshare.R;
import com.leo.privacyshare.TestServer;
import com.leo.privacyshare.basedetail.BaseItem;
import com.leo.privacyshare.basedetail.BaseItemAdapter;
import com.leo.privacyshare.database.ClassifyDao;
import com.leo.privacyshare.ui.activity.HomeActivity;
import com.leo.privacyshare.utils.PrefsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;


/** The ad switches, the native ad slots and their templates, the notification ad. */
@RunWith(FreshAppRunner.class)
public class AdJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** How often the ad stat service counted an event with this label. */
    private int count(String event) {
        return app.getSharedPreferences("leo_stat", Context.MODE_PRIVATE).getInt("count." + event, 0);
    }

    /** The home screen after its start-up fetch of the ad config and the notification-ad interval. */
    private HomeActivity home(long interval) throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestServer.await(() -> PrefsUtils.getLong("key_notification_native_ad_showing_interval", 0L) == interval);
        return home;
    }

    /** The Discover tab (a first start's tab), once its square list has loaded. */
    private static void openDiscover(HomeActivity home) throws Exception {
        TestServer.await(() -> home.findViewById(R.id.swipe_container).getVisibility() == View.VISIBLE);
    }

    private void screenOnTask(String action) {
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName())
                .putExtra("key_screen_on_task_type", "type_notification_ad"));
        ShadowLooper.idleMainLooper();
    }

    /** The screen turns on; the alarm that the app has scheduled for it. */
    private ShadowAlarmManager.ScheduledAlarm screenOn() {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        ShadowLooper.idleMainLooper();
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
    }

    @Test
    public void adConfigSwitchesOffMeanNoSlot() throws Exception {
        TestServer.startWith("\"albumlist_v1\": 1", "\"albumlist_v1\": 0", "\"discovery_banner_v1\": 1", "\"discovery_banner_v1\": 0",
                "\"xbase_inform_ad_interval\": 30", "\"xbase_inform_ad_interval\": -1");
        HomeActivity home = home(-1L);
        TestServer.await(() -> PrefsUtils.getInt("ad.download.result") == 1);
        assertEquals(0, PrefsUtils.getInt("ad.albumlist"));
        assertEquals(1, PrefsUtils.getInt("ad.baseflow.first"));
        assertEquals(1, PrefsUtils.getInt("ad.baseflow.other"));
        assertEquals(0, PrefsUtils.getInt("ad.discovery.banner"));

        // The banner switch off: the square list loads with no ad requested.
        openDiscover(home);
        assertEquals(0, count("adpl_req.facebook:3"));
        // Interval -1: the screen-on task preloads no notification ad.
        screenOnTask("com.leo.commonadimpl.action.EXECUTE_SCREEN_ON_TASK");
        assertNull(NativeAdCache.getInstance().remove("presenter_pair_notification"));
    }

    @Test
    public void discoveryBannerShowsAnImageCardAd() throws Exception {
        TestServer.start();
        HomeActivity home = home(30000L);
        TestServer.await(() -> PrefsUtils.getInt("ad.discovery.banner") == 1);
        openDiscover(home);
        assertEquals(1, count("adpl_req.facebook:3"));
        TestServer.await(() -> home.findViewById(R.id.ad_headline) != null);
        assertEquals("ad_discv_banner", ((TextView) home.findViewById(R.id.ad_headline)).getText().toString());
        assertEquals(app.getString(R.string.app_name), ((TextView) home.findViewById(R.id.ad_body)).getText().toString());
        assertEquals(1, count("ad_show.3"));

        TestServer.tap(home.findViewById(R.id.ad_call_to_action));
        assertEquals(1, count("ad_click.3"));
        assertEquals(1, count("adpl_click.facebook:3"));
    }

    @Test
    public void albumListShowsASimpleAdAsItsFourthCell() throws Exception {
        TestServer.start();
        // Two albums made earlier besides the Private Album, and the album-list switch on from an earlier start.
        ClassifyDao albums = new ClassifyDao(app);
        albums.open();
        albums.insert("Trips", 1L);
        albums.insert("Pets", 2L);
        PrefsUtils.put("ad.albumlist", 1);
        HomeActivity home = home(30000L);
        RecyclerView list = (RecyclerView) home.findViewById(R.id.classify_list);
        TestServer.tap(home.findViewById(R.id.tab_gallery));
        // All, Private Album, Pets, Trips: the ad goes in after the third.
        TestServer.await(() -> list.getAdapter().getItemCount() == 5 && list.getLayoutManager().findViewByPosition(3) != null
                && list.getLayoutManager().findViewByPosition(3).findViewById(R.id.ad_headline) != null);
        View cell = list.getLayoutManager().findViewByPosition(3);
        assertEquals("ad_album_cover", ((TextView) cell.findViewById(R.id.ad_headline)).getText().toString());
    }

    @Test
    public void baseFeedPutsTheFirstAdAtRowThreeAndOthersOnlyWhenSwitchedOn() throws Exception {
        TestServer.start();
        PrefsUtils.put("ad.baseflow.first", 1);
        PrefsUtils.put("ad.baseflow.other", 0);
        // The base feed's adapter in a list, as BaseItemListFragment holds it, with five items.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(host);
        list.setLayoutManager(new LinearLayoutManager(host));
        host.setContentView(list);
        BaseItemAdapter adapter = new BaseItemAdapter();
        list.setAdapter(adapter);
        List<BaseItem> items = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            BaseItem item = new BaseItem();
            item.type = BaseItem.ItemType.PHOTO;
            item.thumb = "http://share-files.example/files/none";
            items.add(item);
        }
        adapter.appendItems(items);

        // Scrolling down asks for row 3 (first-ad switch on) and, further down, another row (switch off).
        adapter.showAdAt(3);
        adapter.showAdAt(5);
        assertEquals(6, adapter.getItemCount());
        list.scrollToPosition(3);
        TestServer.await(() -> list.getLayoutManager().findViewByPosition(3) != null
                && list.getLayoutManager().findViewByPosition(3).findViewById(R.id.ad_headline) != null);
        TextView headline = (TextView) list.getLayoutManager().findViewByPosition(3).findViewById(R.id.ad_headline);
        assertEquals("ad_base_cotet1", headline.getText().toString());
        assertEquals(0, count("adpl_req.facebook:2"));
    }

    @Test
    public void notificationAdIsPostedAndOpensOnTap() throws Exception {
        TestServer.start();
        home(30000L);
        // The screen turns on: the screen-on task is scheduled 10 minutes ahead; its alarm preloads the ad.
        ShadowAlarmManager.ScheduledAlarm alarm = screenOn();
        assertEquals(10 * 60 * 1000, alarm.triggerAtTime - System.currentTimeMillis(), 5000);
        alarm.operation.send();

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        TestServer.await(() -> shadowOf(notifications).getNotification(9823) != null);
        Notification notification = shadowOf(notifications).getNotification(9823);
        assertEquals("ad_notification", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNotNull(notification.getLargeIcon());

        // Tapping the notification opens the ad screen, whose close button closes it.
        notification.contentIntent.send();
        final Intent[] next = {null};
        TestServer.await(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null
                && NotificationNativeAdActivity.class.getName().equals(next[0].getComponent().getClassName()));
        NotificationNativeAdActivity ad = Robolectric.buildActivity(NotificationNativeAdActivity.class, next[0]).setup().get();
        TestServer.await(() -> ad.findViewById(R.id.btn_close) != null);
        assertEquals("ad_notification", ((TextView) ad.findViewById(R.id.ad_headline)).getText().toString());
        TestServer.tap(ad.findViewById(R.id.btn_close));
        assertTrue(ad.isFinishing());

        // Shown just now, so within the 30 s interval the next screen-on task loads no new ad.
        screenOn().operation.send();
        ShadowLooper.idleMainLooper();
        assertNull(NativeAdCache.getInstance().remove("presenter_pair_notification"));
    }
}
