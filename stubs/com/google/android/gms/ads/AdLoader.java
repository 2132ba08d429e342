// Stand-in for Google Mobile Ads (not served): "loads" a plain native ad built from the request: headline = ad unit id, body and icon = the requesting app's label and icon, call to action = "Open" and that label.
package com.google.android.gms.ads;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

import java.util.Collections;
import java.util.List;

public class AdLoader {
    private static final int ERROR_CODE_NO_FILL = 3;
    private final Builder builder;

    private AdLoader(Builder builder) {
        this.builder = builder;
    }

    /** Answers on the main looper: an app-install ad if that format was asked for, else a content ad. */
    public void loadAd(AdRequest request) {
        // The request argument is never read here, unlike the SDK, which sends its targeting to
        // the ad server; every load here gives the same locally built ad.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Context context = builder.context;
                ApplicationInfo info = context.getApplicationInfo();
                final CharSequence body = context.getPackageManager().getApplicationLabel(info);
                final CharSequence callToAction = "Open " + body;
                final NativeAd.Image icon = new PlainImage(context.getPackageManager().getApplicationIcon(info),
                        Uri.parse("drawable://" + info.icon));
                if (builder.installListener != null) {
                    builder.installListener.onAppInstallAdLoaded(new NativeAppInstallAd() {
                        public CharSequence getHeadline() { return builder.adUnitId; }
                        public CharSequence getBody() { return body; }
                        public CharSequence getCallToAction() { return callToAction; }
                        public NativeAd.Image getIcon() { return icon; }
                        public List<NativeAd.Image> getImages() { return Collections.singletonList(icon); }
                        // destroy does nothing in this stub, whereas in the SDK it releases the
                        // loaded ad's resources.
                        public void destroy() { }
                        // A tap only reports onAdOpened here; the SDK also records the click and
                        // opens the advertiser's destination.
                        public void performClick(Bundle clickData) { opened(); }
                    });
                } else if (builder.contentListener != null) {
                    builder.contentListener.onContentAdLoaded(new NativeContentAd() {
                        public CharSequence getHeadline() { return builder.adUnitId; }
                        public CharSequence getBody() { return body; }
                        public CharSequence getCallToAction() { return callToAction; }
                        public NativeAd.Image getLogo() { return icon; }
                        public List<NativeAd.Image> getImages() { return Collections.singletonList(icon); }
                        public void destroy() { }
                        public void performClick(Bundle clickData) { opened(); }
                    });
                } else if (builder.adListener != null) {
                    builder.adListener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    private void opened() {
        if (builder.adListener != null) builder.adListener.onAdOpened();
    }

    private static final class PlainImage extends NativeAd.Image {
        private final Drawable drawable;
        private final Uri uri;

        PlainImage(Drawable drawable, Uri uri) {
            this.drawable = drawable;
            this.uri = uri;
        }

        public Drawable getDrawable() { return drawable; }

        public Uri getUri() { return uri; }
    }

    public static class Builder {
        final Context context;
        final String adUnitId;
        NativeAppInstallAd.OnAppInstallAdLoadedListener installListener;
        NativeContentAd.OnContentAdLoadedListener contentListener;
        AdListener adListener;

        public Builder(Context context, String adUnitId) {
            this.context = context;
            this.adUnitId = adUnitId;
        }

        public Builder forAppInstallAd(NativeAppInstallAd.OnAppInstallAdLoadedListener listener) {
            installListener = listener;
            return this;
        }

        public Builder forContentAd(NativeContentAd.OnContentAdLoadedListener listener) {
            contentListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            // The options are dropped in this stub, whereas the SDK applies them to how native ads
            // are loaded.
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
