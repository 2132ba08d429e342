/*
 * One case drives the ad platform that the app started at launch. It sets an ad config, waits for
 * the platform's initialisation flag and checks the AdMob key. It then loads a native slot into a
 * container and clicks its headline. Finally it runs a Facebook preload of three ads and clicks a
 * view registered for one of them. Loads complete asynchronously, so each step waits with
 * TestServer.await before asserting.
 */
package com.leo.platformlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.leo.ad.model.Ad2;
import com.leo.ad.model.AdError2;
import com.leo.ad.nativead.AdListener2;
import com.leo.ad.nativead.BaseNativeAd2;
import com.leo.ad.nativead.NativeAdFactory;
import com.leo.platformlib.business.request.Campaign;
import com.leo.platformlib.business.request.engine.BaseNativeAd;
import com.leo.platformlib.business.request.engine.EngineListener;
import com.leo.platformlib.business.request.engine.PreloadListener;
import com.leo.platformlib.business.request.engine.facebook.FBPreloadHelper;
import com.leo.platformlib.config.Constants;
import com.leo.platformlib.entity.AdConfig;
import com.leo.privacyshare.FreshAppRunner;
import com.leo.privacyshare.R;
import com.leo.privacyshare.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/** The ad platform started by the app, its config, the AdMob engine and the Facebook preload. */
@RunWith(FreshAppRunner.class)
public class AdPlatformTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startedPlatformTakesItsConfigAndLoadsThroughItsEngines() throws Exception {
        // App.onCreate started the platform.
        assertSame(app, LeoAdPlatform.getAppContext());

        // A config naming an AdMob app id and Baidu ids starts AdMob and DU (from the bundled asset).
        AdConfig config = new AdConfig() {
            // Only one source name gets an id list, the single id "1001". Every other source gets
            // null.
            @Override
            public List<String> getIdList(String source) {
                return "baidu".equals(source) ? Collections.singletonList("1001") : null;
            }
        };
        // The admob entry in the key map is the value the test expects the platform to copy into
        // Constants.admobKey.
        config.getKeyMap().put("admob", "ca-app-pub-0~1");
        LeoAdPlatform.getInstance().setAdConfig(config);
        // Initialisation does not finish within setAdConfig, so the test waits on the platform's
        // flag instead of asserting at once.
        TestServer.await(() -> LeoAdPlatform.baiduInitialized);
        assertEquals("ca-app-pub-0~1", Constants.admobKey);

        // With an AdMob id, a slot loads an app-install ad into the template; a tap reaches the listener.
        final boolean[] clicked = {false};
        // The result of load is passed straight to attachContainer, which adds the ad view as the
        // container's first child once the ad arrives.
        BaseNativeAd2 slot = NativeAdFactory.create(4);
        slot.setListener(new AdListener2() {
            public void onAdLoaded(Ad2 key, AdError2 error) { }
            public void onAdClicked() { clicked[0] = true; }
            public void onAdClosed() { }
        });
        FrameLayout container = new FrameLayout(app);
        slot.attachContainer(slot.load(), container);
        TestServer.await(() -> container.getChildCount() > 0);
        // The child is cast to the app-install ad view, so any other ad format here fails with a
        // ClassCastException.
        NativeAppInstallAdView adView = (NativeAppInstallAdView) container.getChildAt(0);
        TextView headline = (TextView) adView.findViewById(R.id.ad_headline);
        assertEquals("ad_dowld_suc", headline.getText().toString());
        // performClick runs synchronously, so clicked[0] can be checked right after without
        // waiting.
        headline.performClick();
        assertTrue(clicked[0]);

        // The Facebook preload hands over its ads wrapped for the slot; a tap on one reaches the engine listener.
        final List<LinkedList<BaseNativeAd>> preloaded = new LinkedList<>();
        FBPreloadHelper preload = new FBPreloadHelper();
        // Configures slot "7" with the name "ad_preload" and the FACEBOOK request type. The 3
        // passed here matches the size of the first list that is delivered.
        preload.configure("7", "ad_preload", new PreloadListener() {
            public void onAdsPreloaded(String slot, LinkedList<BaseNativeAd> ads) { preloaded.add(ads); }
            public void onPreloadFinished() { }
            public void onPreloadFailed(String slot, String engine, int max, RequestType type) { }
        }, 3, PreloadListener.RequestType.FACEBOOK);
        preload.load();
        TestServer.await(() -> !preloaded.isEmpty());
        // Only the first delivered list is inspected. The first campaign of its first ad carries
        // the name given to configure.
        assertEquals(3, preloaded.get(0).size());
        BaseNativeAd ad = preloaded.get(0).getFirst();
        Campaign campaign = ad.getData().get(0);
        assertEquals("ad_preload", campaign.getAppName());
        final String[] clickedSlot = {null};
        ad.setEngineListener(new EngineListener() {
            public void onAdLoaded() { }
            public void onAdFailed(String engine, String msg) { }
            public void onAdClicked(Campaign c, String s) { clickedSlot[0] = s; }
        });
        FrameLayout card = new FrameLayout(app);
        TextView title = new TextView(app);
        card.addView(title);
        // Registering the card makes a click on its child title count as an ad click. The engine
        // listener then receives the slot id "7" given to configure.
        ad.registerView(card, card, campaign);
        title.performClick();
        assertEquals("7", clickedSlot[0]);
    }
}
