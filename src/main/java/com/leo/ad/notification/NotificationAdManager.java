/*
 * Prepares a native ad and shows it as a system notification. checkAndPreload takes the entry
 * stored under "presenter_pair_notification" in NativeAdCache and keeps it, reloads its ad or
 * loads a new one. When the load reports back through onAdLoaded, the icon is downloaded and the
 * notification is posted. A tap on the notification reaches showAd through AdEventReceiver, which
 * returns the entry to the cache and opens NotificationNativeAdActivity to take it out and display
 * it. The static pendingAd is shared by all these steps and by the singleton INSTANCE, which acts
 * as the ad listener.
 */
package com.leo.ad.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;
import android.view.View;

import com.leo.imageloader.ImageLoader;
import com.leo.ad.model.Ad2;
import com.leo.ad.model.AdError2;
import com.leo.ad.model.Creative;
import com.leo.ad.nativead.AdListener2;
import com.leo.ad.nativead.BaseNativeAd2;
import com.leo.ad.nativead.NativeAdCache;
import com.leo.ad.nativead.NativeAdFactory;
import com.leo.imageloader.listener.FailReason;
import com.leo.imageloader.listener.SimpleImageLoadingListener;
import com.leo.privacyshare.App;
import com.leo.privacyshare.utils.AppLog;

public final class NotificationAdManager
        implements
        AdListener2 {

    private static NotificationAdManager INSTANCE = new NotificationAdManager();
    /**
     * Entry currently being handled; it is set to null after a hand-off to the activity or a
     * release in clearAd.
     */
    static NativeAdCache.CacheEntry pendingAd;

    public static NotificationAdManager getInstance() {
        return INSTANCE;
    }

    private NotificationAdManager() {
    }

    public static void onNotificationDeleted() {
        AppLog.debug("native ad", "notification deleted by user or other apps");
    }

    /**
     * Releases the ad's resources and forgets the entry, or does nothing when there is no entry or
     * its ad is null. The cache slot is not touched here.
     */
    synchronized final void clearAd() {
        if (pendingAd != null && pendingAd.ad != null) {
            AppLog.debug("native ad", "native ad notification clear ad stuff");
            pendingAd.ad.releaseAll();
            pendingAd = null;
        }
    }

    public static void checkAndPreload() {
        // remove() takes the entry out of the cache, so each branch below must put it back if it
        // should stay there. When the entry's ad is null, or cannot be shown and is not
        // loaded-but-unshown, the cache is left empty.
        pendingAd = NativeAdCache.getInstance()
                .remove("presenter_pair_notification");
        if (pendingAd == null) {
            // nothing cached: create a new notification ad and preload it if allowed
            final BaseNativeAd2 ad = NativeAdFactory.create(6);
            if (ad.canShow()) {
                preloadAd(ad);
            }
        } else {
            if (pendingAd.ad != null) {
                // A loaded ad whose key has not been shown yet is still waiting to be displayed,
                // so the same entry goes back unchanged instead of loading again.
                if (pendingAd.ad.isLoaded(pendingAd.adKey) && !pendingAd.ad.isShown(pendingAd.adKey)) {
                    AppLog.debug("native ad", "notification native ad is requesting");
                    NativeAdCache.getInstance().put("presenter_pair_notification", pendingAd);
                } else {
                    if (pendingAd.ad.canShow()) {
                        // Reuses the same ad object for a fresh load; preloadAd wraps it in a new
                        // entry holding the new key.
                        preloadAd(pendingAd.ad);
                    }
                }
            }
        }
    }

    /**
     * The listener is set before load() so the result reaches onAdLoaded on INSTANCE. load()
     * returns the key that later isLoaded and isShown calls take, and the new entry replaces both
     * pendingAd and the cache slot.
     */
    private static void preloadAd(BaseNativeAd2 ad) {
        AppLog.debug("native ad", "notification ad preload");
        ad.setListener(INSTANCE);
        Ad2 adKey = ad.load();
        pendingAd = new NativeAdCache.CacheEntry();
        pendingAd.ad = ad;
        pendingAd.adKey = adKey;
        NativeAdCache.getInstance().put("presenter_pair_notification", pendingAd);
    }

    public final void showAd(Context context) {
        // Fallback for when pendingAd was cleared, for example by an earlier hand-off; the cached
        // entry is taken out.
        if (pendingAd == null) {
            pendingAd = NativeAdCache.getInstance()
                    .remove("presenter_pair_notification");
        }
        // Only an entry whose ad reports isShown for its key counts as ready; a null entry does
        // not.
        boolean adPrepared = pendingAd != null ? pendingAd.ad.isShown(pendingAd.adKey) : false;
        if (adPrepared) {
            // Put back so that NotificationNativeAdActivity.onCreate can remove it from the cache.
            NativeAdCache.getInstance().put("presenter_pair_notification", pendingAd);
            Intent intent = new Intent(context, NotificationNativeAdActivity.class);
            // Android requires this flag when an activity is started from a non-activity context,
            // such as the application context AdEventReceiver passes.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            pendingAd = null;
        } else {
            AppLog.debug("native ad", "try show notification ad content, but ad not prepared");
        }
    }

    @Override
    public final void onAdLoaded(Ad2 adRequest2, AdError2 adError2) {
        AppLog.debug("native ad", "notification ad is prepared, download ad icon");
        final Creative creative = adError2.creative;
        if (creative != null) {
            ImageLoader.getInstance().loadImage(creative.getIconUrl(), new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    AppLog.debug("native ad", "notification ad icon downloaded, show notification");
                    Context context = App.getInstance();
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                    builder.setWhen(System.currentTimeMillis())
                            .setTicker(creative.getTitle())
                            .setPriority(0)
                            .setOngoing(false)
                            .setLargeIcon(loadedImage)
                            .setSmallIcon(2130837973)
                            .setContentTitle(creative.getTitle())
                            .setContentText(creative.getDescription())
                            .setAutoCancel(true);
                    // The two request codes keep the click and delete PendingIntents apart.
                    // FLAG_UPDATE_CURRENT makes a repost reuse the existing PendingIntent with the
                    // new intent's extras, and FLAG_ONE_SHOT lets each be sent once. Both are
                    // implicit broadcasts whose actions AdEventReceiver handles.
                    final PendingIntent notificationContentPendingIntent = PendingIntent
                            .getBroadcast(
                                    context,
                                    2746,
                                    new Intent("com.leo.commonadimpl.action.NOTIFICATION_AD_CLICKED"),
                                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.setContentIntent(notificationContentPendingIntent);
                    final PendingIntent notificationDeletePendingIntent = PendingIntent
                            .getBroadcast(
                                    context,
                                    2747,
                                    new Intent("com.leo.commonadimpl.action.NOTIFICATION_AD_DELETED"),
                                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.setDeleteIntent(notificationDeletePendingIntent);
                    final Notification notification = builder.build();
                    try {
                        final NotificationManager notificationManager = (NotificationManager) context
                                .getSystemService(Context.NOTIFICATION_SERVICE);
                        // A fixed notification id means a later ad notification replaces an
                        // earlier one still on screen.
                        notificationManager.notify(9823,
                                notification);
                    } catch (Exception e) {
                        AppLog.error("native ad",
                                "error when show native ad notification:" + e.getMessage());
                    }
                    // This runs even when posting failed, because the catch only logs. pendingAd
                    // is read at this later moment, not when the load finished.
                    if (pendingAd != null && pendingAd.ad != null) {
                        AppLog.debug("native ad", "record notification ad latest showing time");
                        pendingAd.ad.onAdShown();
                    }
                }

                @Override
                public final void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    AppLog.error("native ad", "error when download icon");
                    clearAd();
                }
            });
        }
    }

    /**
     * Clicks and closes are acted on by NotificationNativeAdActivity, which registers itself as
     * listener before attaching the ad.
     */
    @Override
    public final void onAdClicked() {

    }

    @Override
    public final void onAdClosed() {

    }
}
