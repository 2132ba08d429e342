/*
 * Drives one kind of native ad from request to display. load builds a key through the subclass,
 * hands a WeakAdListener to the ad manager and records the key. On a successful answer the
 * listener calls onResponse, which either renders a campaign of type 11 or 12 directly or first
 * fetches the creative image. Both paths finish on the main thread, binding a renderer into the
 * attached container if there is one, or else telling the AdListener2 that the ad loaded. Per-ad
 * state lives in maps keyed by the Ad2 key, and release clears those entries and gives the
 * response back to the manager for recycling.
 */
package com.leo.ad.nativead;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.leo.ad.model.Ad2;
import com.leo.ad.model.AdError2;
import com.leo.ad.core.AdManager;
import com.leo.ad.core.AdManagerProvider;
import com.leo.ad.core.AdTracker;
import com.leo.ad.model.Creative;
import com.leo.imageloader.ImageLoader;
import com.leo.imageloader.listener.SimpleImageLoadingListener;
import com.leo.ad.view.NativeAdRenderer;
import com.leo.ad.view.RenderCallback;
import com.leo.platformlib.business.request.Campaign;
import com.leo.privacyshare.TaskExecutor;
import com.leo.privacyshare.utils.AppLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseNativeAd2 implements RenderCallback {

    /**
     * Fetched from AdManagerProvider on the first load and reused after that.
     */
    AdManager adManager;
    private ImageLoader imageLoader;
    private AdListener2 listener;
    /**
     * Keys that are still alive. containsAd and isLoaded read this list, so removing a key here
     * makes any pending render step return early.
     */
    private List<Ad2> loadedKeys = new ArrayList<>();
    /**
     * Successful responses by key. attachContainer renders from these when a container arrives
     * late, and release hands them back to the manager.
     */
    private Map<Ad2, AdError2> responses = new HashMap<>();
    /**
     * Keeps a strong reference to each key's listener until the key is released.
     */
    private Map<Ad2, AdManager.AdManagerListener> listeners = new HashMap<>();
    Map<Ad2, ViewGroup> containers = new HashMap<>();
    Map<Ad2, NativeAdRenderer> views = new HashMap<>();
    /**
     * Set to true once a response reaches the render step for a key that is still loaded, whether
     * or not a container was present.
     */
    Map<Ad2, Boolean/*has display*/> shown = new HashMap<>();
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public final void setListener(AdListener2 listener) {
        this.listener = listener;
    }

    /**
     * createAdKey is called on every load, so each load has its own key and listener. The key is
     * added to loadedKeys before adManager.load, so a response delivered during that call still
     * passes containsAd.
     */
    public final Ad2 load() {
        if (adManager == null) {
            adManager = AdManagerProvider.getAdManager();
        }

        Ad2 key = createAdKey();

        WeakAdListener listener = createListener();
        // Must run before the manager can call back, because every listener callback dereferences
        // owner.
        listener.bindOwner(this);
        loadedKeys.add(key);
        listeners.put(key, listener);
        adManager.load(key, listener);
        return key;
    }

    /**
     * A container may arrive before or after the response. If the response is already stored,
     * rendering starts here with the new container, unless this ad's view already sits in it.
     */
    public final void attachContainer(Ad2 key, ViewGroup container) {
        containers.put(key, container);
        AdError2 response = responses.get(key);
        NativeAdRenderer view = views.get(key);
        // Example: key K was rendered into row R1, and the list later attaches K to row R2. K's
        // view is not under R2, so a new view is rendered into R2. With no stored response, the
        // render step picks up the container once the load succeeds.
        if (response != null && (view == null || !isInside(view.getAdView(), container))) {
            onResponse(key, response);
        }
    }

    /** False once another ad was bound into the container, as in a recycled list row. */
    private static boolean isInside(View adView, ViewGroup container) {
        // Walks up the parent chain from the ad view and stops at a null parent or one that is not
        // a View, such as the view root.
        for (View v = adView; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v == container) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears every per-key map entry but leaves loadedKeys alone. The renderer's release is posted
     * to the main thread, and the response goes back to the manager only when one was stored.
     */
    private void release(Ad2 key) {
        shown.remove(key);
        final NativeAdRenderer view = views.remove(key);
        if (view != null) {
            TaskExecutor.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    view.release();
                }
            });
        }

        containers.remove(key);
        listeners.remove(key);

        AdError2 response = responses.remove(key);
        if (adManager != null && response != null) {
            adManager.recycle(key, response);
        }
    }

    /**
     * Tolerates a null key, which onRendered passes when no stored view matches.
     */
    private void dismiss(Ad2 key) {
        if (key != null) {
            release(key);
            loadedKeys.remove(key);
        }
    }

    /**
     * The loop can iterate loadedKeys directly because release never modifies that list. Clearing
     * it afterwards makes pending render steps return early.
     */
    public final void releaseAll() {
        for (Ad2 key : loadedKeys) {
            release(key);
        }
        loadedKeys.clear();
    }

    protected final boolean containsAd(Ad2 key) {
        return loadedKeys.contains(key);
    }

    private void onResponse(final Ad2 key, final AdError2 response) {
        // Only sourceType 1 reads response.campaign. Every other source type takes the
        // creative-image path.
        if (response.sourceType != 1) {
            loadImage(key, response);
        } else {
            final Campaign campaign = response.campaign;
            int type = campaign.getType();
            // campaign types 11 and 12 are rendered from the campaign directly, others need the creative image first
            if (type == 11 || type == 12) {
                TaskExecutor.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // The request is counted before the containsAd check, so it is tracked
                        // even if the key was released in the meantime.
                        reportRequest(key, response);
                        if (!containsAd(key)) {
                            return;
                        }

                        // shown is set before the container check, so isShown reports true even
                        // when only notifyLoaded fires.
                        shown.put(key, true);
                        final ViewGroup container = containers.get(key);
                        if (container != null) {
                            // A new renderer is made for each render. Its view is registered with
                            // the manager and stored under the key, so attachContainer, onRendered
                            // and release can find it.
                            NativeAdRenderer view = createView();
                            view.bind(campaign.getType(), container, response.campaign, BaseNativeAd2.this);
                            adManager.registerView(view.getAdView(), key, response);
                            views.put(key, view);
                            reportShown(key);
                        } else {
                            // With no container yet, the listener only hears that the ad loaded. A
                            // later attachContainer renders from the stored response.
                            notifyLoaded(key, response);
                        }
                    }
                });
            } else {
                loadImage(key, response);
            }
        }
    }

    private void loadImage(final Ad2 key, final AdError2 response) {
        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance();
        }

        final Creative creative = response.creative;
        // Only onLoadingComplete with a non-null bitmap is handled, so only a delivered image
        // moves on to the render step.
        imageLoader.loadImage(creative.getImageUrl(), new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, android.view.View view, final Bitmap bitmap) {
                if (bitmap != null) {
                    TaskExecutor.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // Same order as the campaign path: count the request, return if the
                            // key was released while the image loaded, then bind into the
                            // container or report a plain load.
                            reportRequest(key, response);
                            if (!containsAd(key)) return;

                            shown.put(key, true);
                            ViewGroup container = containers.get(key);
                            if (container != null) {
                                NativeAdRenderer view = createView();
                                view.bindContent(container, response.creative, bitmap, BaseNativeAd2.this);
                                adManager.registerView(view.getAdView(), key, response);
                                views.put(key, view);
                                reportShown(key);
                            } else {
                                notifyLoaded(key, response);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Tracks by the key's id as text, so id 5 becomes "5". Tracker exceptions are caught, so the
     * render step that follows still runs.
     */
    final void reportRequest(Ad2 key, AdError2 response) {
        try {
            AdTracker.getInstance().trackRequest(String.valueOf(key.id));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onRendered(NativeAdRenderer view) {
        Ad2 key = null;
        for (Map.Entry<Ad2, NativeAdRenderer> entry : views.entrySet()) {
            if (view.equals(entry.getValue())) {
                key = entry.getKey();
                break;
            }
        }
        dismiss(key);
        view.release();
        if (listener != null) {
            listener.onAdClosed();
        }
    }

    protected final void notifyLoaded(Ad2 key, AdError2 response) {
        if (listener != null) {
            listener.onAdLoaded(key, response);
        }
    }

    final void reportShown(Ad2 key) {
        AdTracker.getInstance().trackShow(String.valueOf(key.id));
        if (listener != null) {
            containers.get(key);
        }
    }

    /**
     * False for unknown keys and after release removes the entry.
     */
    public final boolean isShown(Ad2 key) {
        Boolean result = shown.get(key);
        return result != null && result.booleanValue();
    }

    /**
     * Same check as containsAd, but public. It holds from load until dismiss or releaseAll,
     * including while the load is still in flight.
     */
    public final boolean isLoaded(Ad2 key) {
        return loadedKeys.contains(key);
    }

    /**
     * Called once per load; the key's id is what the tracker reports.
     */
    protected abstract Ad2 createAdKey();

    /**
     * Each load gets its own listener, which keeps that load's key and response for click
     * handling.
     */
    protected abstract WeakAdListener createListener();

    /**
     * Called for every render, including re-renders from attachContainer.
     */
    protected abstract NativeAdRenderer createView();

    /**
     * When true, a click dismisses the clicked ad after the listener is told.
     */
    protected abstract boolean isDismissOnClick();

    /**
     * Default allows showing; subclasses can add conditions.
     */
    public boolean canShow() {
        return true;
    }

    public void onAdShown() {

    }

    /**
     * Refers to its owning ad only through a WeakReference, so a pending load does not keep a
     * discarded ad reachable. Once the owner is collected, every callback returns early.
     */
    public static final class WeakAdListener implements AdManager.AdManagerListener {

        private WeakReference<BaseNativeAd2> owner;
        /**
         * Set only after a successful load; clicks are ignored until both are set.
         */
        private Ad2 key;
        private AdError2 response;

        public final void bindOwner(BaseNativeAd2 adManager) {
            owner = new WeakReference<>(adManager);
        }

        @Override
        public final void onAdLoaded(Ad2 key, AdError2 error) {
            BaseNativeAd2 ad = owner.get();
            if (ad == null) {
                return;
            }

            boolean valid = true;
            Creative creative = error.creative;
            // A failure is a nonzero errorCode or a missing creative. The response is recycled and
            // the key dismissed, which also drops it from loadedKeys.
            if (error.errorCode != 0 || creative == null) {
                AppLog.debug("native ad", "load native ad failed");
                ad.adManager.recycle(key, error);
                ad.dismiss(key);
                valid = false;
            } else {
                // Rendering starts first and the response is stored afterwards. attachContainer
                // can render from responses only after this put.
                ad.onResponse(key, error);
                ad.responses.put(key, error);
            }

            if (valid) {
                this.key = key;
                this.response = error;
            }
        }

        @Override
        public final void onAdClicked() {
            BaseNativeAd2 ad = owner.get();
            if (ad == null) {
                return;
            }

            AppLog.debug("native ad", "native ad click");
            // Clicks that arrive before a successful load are ignored entirely.
            if (key == null || response == null) {
                return;
            }

            if (ad.listener != null) {
                ad.listener.onAdClicked();
            }

            if (ad.isDismissOnClick()) {
                ad.dismiss(key);
            }

            // Tracked after any dismiss, using the key this listener kept.
            AdTracker.getInstance().trackClick(String.valueOf(key.id));
        }
    }
}
