/*
 * Inflates its layout into itself, caches the child views, and exposes setters for the title,
 * colours, back arrow and right-hand option. Back calls onBackPressed on the hosting Activity
 * until setBackViewListener replaces that listener. Setting the option image also sets a matching
 * caption from a fixed table.
 */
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
    private TextView backWord;
    private TextView titleView;
    private View optionView;
    private ImageView optionImage;
    private TextView optionWord;
    private TextView optionText;
    private View divider;

    public CommonTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attaching to this view makes the layout's root child 0, which the background check below
        // relies on.
        LayoutInflater.from(context).inflate(R.layout.common_title_bar, this, true);
        backView = findViewById(R.id.left_view);
        backArrow = (ImageView) findViewById(R.id.img_left);
        backWord = (TextView) findViewById(R.id.tv_left);
        titleView = (TextView) findViewById(R.id.title_text);
        optionView = findViewById(R.id.option);
        optionImage = (ImageView) findViewById(R.id.img_right);
        optionWord = (TextView) findViewById(R.id.tv_option_word);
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
                // The context can be a wrapper rather than the Activity itself, in which case the
                // click does nothing.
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

    /** The back and option words take the title's colour, so they read on the same background. */
    public void setTitleColor(int colorRes) {
        // colorRes is a colour resource id, not a colour value; the separate option text and the
        // back arrow are not recoloured.
        int color = getResources().getColor(colorRes);
        titleView.setTextColor(color);
        backWord.setTextColor(color);
        optionWord.setTextColor(color);
    }

    public void useWhiteBack() {
        // Tints the arrow white with a colour filter; setBackArrowImg clears that filter before
        // setting a new image.
        backArrow.setColorFilter(Color.WHITE);
    }

    public void setBackArrowImg(int resId) {
        backArrow.clearColorFilter();
        backArrow.setImageResource(resId);
    }

    public void setBackViewListener(OnClickListener listener) {
        backView.setOnClickListener(listener);
    }

    /** The option's word, shown beside its image, follows the image that the screen sets. */
    public void setOptionImage(int resId) {
        optionImage.setImageResource(resId);
        optionWord.setText(optionWordFor(resId));
    }

    /**
     * For example, R.drawable.ic_add gives R.string.create_folder, and an image not in the table
     * gets the pop_share_layout_type_1_morebtn string.
     */
    private static int optionWordFor(int imageRes) {
        switch (imageRes) {
            case R.drawable.share_icon_selector:
                return R.string.title_option_publish;
            case R.drawable.ic_add:
                return R.string.create_folder;
            case R.drawable.contactinfo_more_pre:
                return R.string.pop_share_layout_type_1_morebtn;
            // Default and transparent variants of a button share one caption.
            case R.drawable.title_edit_button_default:
            case R.drawable.title_edit_button_transparent:
                return R.string.title_option_edit;
            case R.drawable.title_cancel_button_default:
            case R.drawable.title_cancel_button_transparent:
                return R.string.cancel;
            case R.drawable.ic_grid:
                return R.string.title_option_grid;
            // The checkbox icons map inversely: the unchecked icon offers select all and the
            // checked icon offers deselect all.
            case R.drawable.common_checkbox_no:
                return R.string.title_option_select_all;
            case R.drawable.common_checkbox_yes:
                return R.string.title_option_deselect_all;
            default:
                // This matches the more-icon case, so any unknown image still gets a caption.
                return R.string.pop_share_layout_type_1_morebtn;
        }
    }

    public void setOptionImageVisibility(int visibility) {
        optionImage.setVisibility(visibility);
        // Image and caption are shown and hidden together; the separate text option has its own
        // switch.
        optionWord.setVisibility(visibility);
    }

    public void setOptionTextVisibility(int visibility) {
        optionText.setVisibility(visibility);
    }

    public TextView getOptionText() {
        // Returned so callers can change the text option directly.
        return optionText;
    }

    public void setOptionListener(OnClickListener listener) {
        optionView.setOnClickListener(listener);
    }

    public View getDivider() {
        return divider;
    }
}
