package com.leo.privacyshare.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.leo.privacyshare.R;

/**
 * Title bar: back view on the left, a title, and an option (image and/or text) on the right.
 */
public class CommonTitleBar extends RelativeLayout {
    private View backView;
    private ImageView backArrow;
    private TextView titleView;
    private View optionView;
    private ImageView optionImage;
    private TextView optionText;
    private View divider;

    public CommonTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.common_title_bar, this, true);
        backView = findViewById(R.id.left_view);
        backArrow = (ImageView) findViewById(R.id.img_left);
        titleView = (TextView) findViewById(R.id.title_text);
        optionView = findViewById(R.id.option);
        optionImage = (ImageView) findViewById(R.id.img_right);
        optionText = (TextView) findViewById(R.id.tv_option);
        divider = findViewById(R.id.divider);
        // A bar given a background of its own where it is used shows that one, not the default.
        if (getBackground() != null) {
            getChildAt(0).setBackground(null);
        }
        // Without a listener of its own, back closes the hosting screen.
        backView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getContext() instanceof Activity) {
                    ((Activity) getContext()).onBackPressed();
                }
            }
        });
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    public void setTitleColor(int colorRes) {
        titleView.setTextColor(getResources().getColor(colorRes));
    }

    public void useWhiteBack() {
        backArrow.setColorFilter(Color.WHITE);
    }

    public void setBackArrowImg(int resId) {
        backArrow.clearColorFilter();
        backArrow.setImageResource(resId);
    }

    public void setBackViewListener(OnClickListener listener) {
        backView.setOnClickListener(listener);
    }

    public void setOptionImage(int resId) {
        optionImage.setImageResource(resId);
    }

    public void setOptionImageVisibility(int visibility) {
        optionImage.setVisibility(visibility);
    }

    public void setOptionTextVisibility(int visibility) {
        optionText.setVisibility(visibility);
    }

    public TextView getOptionText() {
        return optionText;
    }

    public void setOptionListener(OnClickListener listener) {
        optionView.setOnClickListener(listener);
    }

    public View getDivider() {
        return divider;
    }
}
