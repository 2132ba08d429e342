// Stand-in for Facebook Audience Network (not served): "loads" a plain native ad built from the request: title = placement id, subtitle and icon = the requesting app's label and icon, call to action = "Open" and that label.
package com.facebook.ads;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class NativeAd implements Ad {
    private static final AtomicInteger SEQUENCE = new AtomicInteger();
    private final Context context;
    private final String placementId;
    private final String id;
    private final List<View> registered = new ArrayList<>();
    private AdListener listener;
    private boolean loaded;
    private String subtitle;
    private Image icon;

    public NativeAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
        this.id = placementId + ":" + SEQUENCE.incrementAndGet();
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /** Answers on the main looper. */
    @Override
    public void loadAd() {
        // The stub never calls onError: every load succeeds on the next main-looper turn, whereas
        // the real SDK requests the ad over the network and can fail.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                fill();
                if (listener != null) listener.onAdLoaded(NativeAd.this);
            }
        });
    }

    void fill() {
        ApplicationInfo info = context.getApplicationInfo();
        subtitle = String.valueOf(context.getPackageManager().getApplicationLabel(info));
        icon = new Image("drawable://" + info.icon);
        loaded = true;
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public String getId() {
        return id;
    }

    public String getAdTitle() {
        return loaded ? placementId : null;
    }

    public String getAdSubtitle() {
        return subtitle;
    }

    public String getAdCallToAction() {
        return loaded ? "Open " + subtitle : null;
    }

    public Image getAdIcon() {
        return icon;
    }

    public Image getAdCoverImage() {
        return icon;
    }

    /** Taps on the given views click the ad; the impression is logged once they are registered. */
    public void registerViewForInteraction(View view, List<View> clickableViews) {
        unregisterView();
        registered.addAll(clickableViews);
        for (View v : registered) {
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    if (listener != null) listener.onAdClicked(NativeAd.this);
                }
            });
        }
        // The stub reports the impression as soon as views are registered, while the real SDK logs
        // it once the ad is seen on screen.
        if (listener != null) listener.onLoggingImpression(this);
    }

    public void unregisterView() {
        for (View v : registered) {
            v.setOnClickListener(null);
        }
        registered.clear();
    }

    @Override
    public void destroy() {
        unregisterView();
        loaded = false;
    }

    public static class Image {
        private final String url;

        Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }
}
