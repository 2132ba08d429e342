/*
 * Fills a card layout from a Creative with the title, description, call-to-action, an icon loaded
 * asynchronously, and a cover image stretched to the screen width. The cover's height is scaled to
 * keep the bitmap's proportions. Empty description or icon values adjust the layout, the
 * container's earlier content is replaced, and release clears it again.
 */
package com.leo.ad.view.template;

import android.graphics.Bitmap;
import android.text.TextUtils;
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
import com.leo.privacyshare.utils.NumberFormatUtils;

public final class ImageCardAdRenderer extends NativeAdRenderer {

    @Override
    protected int getLayoutId() {
        return 2130903183;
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

        final View mAdBodyView = LayoutInflater.from(container.getContext()).inflate(
                getLayoutId(), container, false);
        // adView is the content body only; the outer inflated view is what is added to the
        // container.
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
        // A null or empty description hides its view and lets the title take two lines; with a
        // description the title gets one.
        if (TextUtils.isEmpty(mDes)) {
            tvTitle.setMaxLines(2);
            tvDes.setVisibility(View.GONE);
        } else {
            tvTitle.setMaxLines(1);
            tvDes.setVisibility(View.VISIBLE);
        }
        tvTitle.setText(mTitle);
        tvDes.setText(mDes);
        tvCta.setText(mBtn);
        mIvCover.setScaleType(ScaleType.CENTER_CROP);
        mIvCover.setImageBitmap(cover);
        // cover fills the screen width, height keeps the bitmap's aspect ratio
        mIvCover.getLayoutParams().width = NumberFormatUtils.getScreenWidth();
        // Integer arithmetic that multiplies before dividing: a 1080-pixel screen and a 600x300
        // cover give 300 * 1080 / 600 = 540 pixels of height. The cover must be non-null with a
        // non-zero width.
        mIvCover.getLayoutParams().height = (cover.getHeight() * NumberFormatUtils
                .getScreenWidth()) / cover.getWidth();
        // A null or empty icon URL hides the icon and skips the load.
        if (!TextUtils.isEmpty(campaign.getIconUrl())) {
            icon.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(mIconUrl, icon);
        } else {
            icon.setVisibility(View.GONE);
        }

        // Replaces any previous card, so repeated binds do not stack.
        container.removeAllViews();
        container.addView(mAdBodyView);
    }

    @Override
    public final View getAdView() {
        return adView;
    }

    @Override
    public final void release() {
        // Stops animations before removing the views; afterwards container is null and further
        // calls do nothing.
        if (container != null) {
            container.clearAnimation();
            container.removeAllViews();
            container = null;
        }
    }
}
