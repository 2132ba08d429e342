/*
 * Base for views that present a native ad inside a given container. Subclasses supply a layout
 * through getLayoutId and fill it from a Creative in bindContent. bind instead wraps that layout
 * in a Google Mobile Ads native view for a Campaign, registering the headline, body, image,
 * call-to-action and icon or logo views. Both paths store the container, callback and resulting ad
 * view in the shared protected fields, which getAdView and release in the subclasses read.
 */
package com.leo.ad.view;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.google.android.gms.ads.formats.NativeAdView;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.leo.ad.model.Creative;
import com.leo.platformlib.business.request.Campaign;
import com.leo.privacyshare.R;

public abstract class NativeAdRenderer {

    /**
     * Callback stored by bind or bindContent for the subclass to invoke.
     */
    protected RenderCallback listener;
    protected ViewGroup container;
    /**
     * View returned by getAdView. After bind it is the wrapping native view, or null for an
     * unknown ad type; after bindContent it is the content body.
     */
    protected View adView;

    public abstract View getAdView();

    public abstract void bindContent(ViewGroup container,
            Creative creative,
            Bitmap cover,
            RenderCallback listener);

    public abstract void release();

    /**
     * Zero means no layout. bind throws for it, so any subclass used with bind must return a
     * non-zero value.
     */
    protected int getLayoutId() {
        return 0;
    }

    public final void bind(int adType, ViewGroup container,
            Campaign ad,
            RenderCallback listener) {
        this.container = container;
        this.listener = listener;
        NativeAdView mNativeView = null;
        final int layoutId = getLayoutId();
        if (layoutId == 0) {
            throw new IllegalStateException(
                    "Must supply ad content layout resource id, remember override getAdContentLayoutResourceId() method.");
        }
        // Inflated without attaching so it can be added to the native view first; the container
        // only supplies layout parameters.
        final View mContent = LayoutInflater.from(container.getContext()).inflate(layoutId,
                container, false);

        // 11: app install ad, 12: content ad
        if (11 == adType) {
            // Only the icon view may be missing from the layout. The others are used without null
            // checks, so the layout must define them.
            final TextView mTitle = (TextView) mContent
                    .findViewById(R.id.ad_headline);
            final TextView mBody = (TextView) mContent
                    .findViewById(R.id.ad_body);
            final ImageView mIcon = (ImageView) mContent
                    .findViewById(R.id.ad_app_icon);
            final ImageView mImage = (ImageView) mContent
                    .findViewById(R.id.ad_image);
            final TextView mCta = (TextView) mContent
                    .findViewById(R.id.ad_call_to_action);
            mNativeView = new NativeAppInstallAdView(container.getContext());
            final NativeAppInstallAdView nativeAppInstall = (NativeAppInstallAdView) mNativeView;
            nativeAppInstall.addView(mContent);
            nativeAppInstall.setHeadlineView(mTitle);
            nativeAppInstall.setBodyView(mBody);
            nativeAppInstall.setCallToActionView(mCta);
            nativeAppInstall.setImageView(mImage);
            if (mIcon != null) {
                nativeAppInstall.setIconView(mIcon);
            }
            mTitle.setText(ad.getAppName());
            mBody.setText(ad.getDescription());
            mCta.setText(ad.getAdCall() != null ? ad.getAdCall() : "");
            // Without an image drawable, the ImageView keeps whatever the layout gives it.
            if (ad.getImage() != null) {
                mImage.setScaleType(ScaleType.CENTER_CROP);
                mImage.setImageDrawable(ad.getImage());
            }
            if (null != mIcon) {
                if (ad.getIcon() != null) {
                    mIcon.setImageDrawable(ad.getIcon());
                } else {
                    // A missing icon drawable hides the view so no empty slot remains.
                    mIcon.setVisibility(View.GONE);
                }
            }
            // Replaces any earlier content of the container, so a repeated bind shows a single ad.
            container.removeAllViews();
            container.addView(mNativeView);
        } else if (12 == adType) {
            final TextView mTitle = (TextView) mContent
                    .findViewById(R.id.ad_headline);
            final TextView mBody = (TextView) mContent
                    .findViewById(R.id.ad_body);
            final ImageView mIcon = (ImageView) mContent
                    .findViewById(R.id.ad_app_icon);
            final ImageView mImage = (ImageView) mContent
                    .findViewById(R.id.ad_image);
            final TextView mCta = (TextView) mContent
                    .findViewById(R.id.ad_call_to_action);
            mNativeView = new NativeContentAdView(container.getContext());
            final NativeContentAdView nativeAppInstall = (NativeContentAdView) mNativeView;
            nativeAppInstall.addView(mContent);
            nativeAppInstall.setHeadlineView(mTitle);
            nativeAppInstall.setBodyView(mBody);
            nativeAppInstall.setCallToActionView(mCta);
            nativeAppInstall.setImageView(mImage);
            if (mIcon != null) {
                // Content ads register the icon view as the logo, whereas the app-install branch
                // uses setIconView.
                nativeAppInstall.setLogoView(mIcon);
            }
            mTitle.setText(ad.getAppName());
            mBody.setText(ad.getDescription());
            mCta.setText(ad.getAdCall() != null ? ad.getAdCall() : "");
            if (ad.getImage() != null) {
                mImage.setScaleType(ScaleType.CENTER_CROP);
                mImage.setImageDrawable(ad.getImage());
            }
            if (null != mIcon) {
                if (ad.getIcon() != null) {
                    mIcon.setImageDrawable(ad.getIcon());
                } else {
                    mIcon.setVisibility(View.GONE);
                }
            }
            container.removeAllViews();
            container.addView(mNativeView);
        }
        // For any type other than 11 or 12, the inflated content is discarded and adView becomes
        // null.
        adView = mNativeView;
    }
}
