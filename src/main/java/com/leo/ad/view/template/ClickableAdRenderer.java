/*
 * Renders a Creative into a layout that has a close button. bindContent inflates the layout; fills
 * the title, description, call-to-action and the given cover bitmap; starts an asynchronous icon
 * load; and appends the result to the container. Pressing close reports back through the
 * RenderCallback, and release empties the container.
 */
package com.leo.ad.view.template;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.leo.imageloader.ImageLoader;
import com.leo.ad.model.Creative;
import com.leo.ad.view.NativeAdRenderer;
import com.leo.ad.view.RenderCallback;
import com.leo.privacyshare.R;

public final class ClickableAdRenderer extends NativeAdRenderer implements View.OnClickListener {

    @Override
    protected int getLayoutId() {
        return 2130903225;
    }

    @Override
    public final void bindContent(ViewGroup container, Creative campaign, Bitmap cover,
            RenderCallback listener)
    {
        this.container = container;
        this.listener = listener;
        final String mTitle = campaign.getTitle();
        final String mDes = campaign.getDescription();
        final String mIconUrl = campaign.getIconUrl();
        final String mBtn = campaign.getCallToAction();

        // Unlike the other templates, the container is not cleared first, so binding twice leaves
        // two copies in it.
        final View mAdBodyView = LayoutInflater.from(container.getContext()).inflate(
                getLayoutId(), container, false);
        // adView is only the inner content body; the close button is looked up on the outer
        // inflated view, which is what goes into the container.
        adView = mAdBodyView.findViewById(R.id.ad_content_body);
        final TextView tvTitle = (TextView) adView
                .findViewById(R.id.ad_headline);
        final TextView tvDes = (TextView) adView
                .findViewById(R.id.ad_body);
        final ImageView icon = (ImageView) adView
                .findViewById(R.id.ad_app_icon);
        final ImageView mIvCover = (ImageView) adView
                .findViewById(R.id.ad_image);
        Button tvCta = (Button) adView
                .findViewById(R.id.ad_call_to_action);
        mAdBodyView.findViewById(R.id.btn_close).setOnClickListener(this);
        tvTitle.setText(mTitle);
        tvDes.setText(mDes);
        // Description and icon are applied as given, without the empty-value checks the other
        // templates make.
        tvCta.setText(mBtn);
        mIvCover.setScaleType(ScaleType.CENTER_CROP);
        mIvCover.setImageBitmap(cover);
        ImageLoader.getInstance().displayImage(mIconUrl, icon);
        container.addView(mAdBodyView);

    }

    @Override
    public final View getAdView() {
        return adView;
    }

    @Override
    public final void release() {
        // Once container is nulled, a second call does nothing.
        if (container != null) {
            container.removeAllViews();
            container = null;
        }
    }

    @Override
    public final void onClick(View v) {
        // Only the close button reaches the callback, which receives this renderer.
        switch (v.getId()) {
            case R.id.btn_close:
                if (listener != null) {
                    listener.onRendered(this);
                }
                break;
            default:
                break;
        }
    }
}
