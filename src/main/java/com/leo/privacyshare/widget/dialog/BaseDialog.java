package com.leo.privacyshare.widget.dialog;

import android.app.Dialog;
import android.content.Context;

/**
 * Common parent of these dialogs; fixes one theme for all of them.
 */
public class BaseDialog extends Dialog {
    // The given theme is ignored; every dialog uses the same one
    public BaseDialog(Context context, int themeResId) {
        super(context, 2131231110);
    }
}
