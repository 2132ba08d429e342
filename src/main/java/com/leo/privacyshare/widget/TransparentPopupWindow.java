package com.leo.privacyshare.widget;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public final class TransparentPopupWindow
        extends PopupWindow {

    // Always wraps its content and is focusable; the size and focus arguments are ignored.
    public TransparentPopupWindow( View contentView, int width, int height, boolean focusable ) {
        super(
                contentView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true
        );
        // A fully transparent background still counts as a background, which lets ActionPopup's
        // outside touches and Back dismiss the window.
        this.setBackgroundDrawable(new ColorDrawable(0x00000000));
    }
}
