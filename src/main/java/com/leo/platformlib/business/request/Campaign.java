/*
 * Turns an ad from the AdMob or Facebook SDK into one uniform campaign with a type code, headline,
 * body, call-to-action text, icon and cover image. Each static factory builds one campaign, fills
 * its fields directly and returns it in a new single-element list. The AdMob paths also keep the
 * SDK's drawables, while the Facebook path carries only the texts and image addresses from a
 * NativeAdInfo.
 */
package com.leo.platformlib.business.request;

import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.leo.platformlib.business.request.engine.NativeAdInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * One ad as the platform hands it out. Type 11 is an AdMob app-install ad, 12 an AdMob content ad,
 * 1 a Facebook ad (texts and image addresses only).
 */
public class Campaign {

    private int type;
    private String appName;
    private String description;
    private String adCall;
    private String imageUrl;
    private String iconUrl;
    private Drawable image;
    private Drawable icon;
    /**
     * Local copy of the preview image, set by PreviewDownloadCallback.
     */
    private String mPreviewUrl;

    public int getType() {
        return type;
    }

    public String getAppName() {
        return appName;
    }

    public String getDescription() {
        return description;
    }

    public String getAdCall() {
        return adCall;
    }

    public Drawable getImage() {
        return image;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    /**
     * Converts null-safely, since the SDK may return null texts; a null stays null.
     */
    private static String text(CharSequence value) {
        return value != null ? value.toString() : null;
    }

    /**
     * A null image leaves both icon fields as they were. An image without a URI keeps its drawable
     * but sets iconUrl to null.
     */
    private void setIcon(NativeAd.Image image) {
        if (image != null) {
            icon = image.getDrawable();
            iconUrl = image.getUri() != null ? image.getUri().toString() : null;
        }
    }

    /**
     * Only the first image of the list is used. A null or empty list leaves image and imageUrl
     * untouched.
     */
    private void setImage(List<NativeAd.Image> images) {
        if (images != null && !images.isEmpty()) {
            image = images.get(0).getDrawable();
            imageUrl = images.get(0).getUri() != null ? images.get(0).getUri().toString() : null;
        }
    }

    public static List<Campaign> fromAdMobSdkForAppInstallAd(NativeAppInstallAd ad) {
        Campaign campaign = new Campaign();
        campaign.type = 11;
        campaign.appName = text(ad.getHeadline());
        campaign.description = text(ad.getBody());
        campaign.adCall = text(ad.getCallToAction());
        campaign.setIcon(ad.getIcon());
        campaign.setImage(ad.getImages());
        List<Campaign> list = new ArrayList<>();
        list.add(campaign);
        return list;
    }

    public static List<Campaign> fromAdMobSdkForContentAd(NativeContentAd ad) {
        Campaign campaign = new Campaign();
        campaign.type = 12;
        campaign.appName = text(ad.getHeadline());
        campaign.description = text(ad.getBody());
        campaign.adCall = text(ad.getCallToAction());
        // Content ads have no app icon, so their logo fills the icon fields.
        campaign.setIcon(ad.getLogo());
        campaign.setImage(ad.getImages());
        List<Campaign> list = new ArrayList<>();
        list.add(campaign);
        return list;
    }

    public static List<Campaign> fromFbSDK(NativeAdInfo info) {
        Campaign campaign = new Campaign();
        campaign.type = 1;
        campaign.appName = info.title;
        campaign.description = info.subtitle;
        campaign.adCall = info.callToAction;
        // No drawables are set on this path, so getIcon and getImage return null for type 1.
        campaign.iconUrl = info.iconUrl;
        campaign.imageUrl = info.coverUrl;
        List<Campaign> list = new ArrayList<>();
        list.add(campaign);
        return list;
    }
}
