/*
 * Shows progress with a message, an extra text line and a title, which showIcon can swap for an
 * icon. The constructor installs a key listener that consumes the back key, so pressing back
 * cannot cancel the dialog, but touching outside still can. The remaining methods only change
 * text, visibility or the click listener on the extra text.
 */
package com.leo.privacyshare.widget.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.leo.privacyshare.R;

public final class LoadingDialog extends BaseDialog {

    private Context context;

    private TextView messageView;
    private TextView extraView;
    private TextView titleView;
    private ImageView iconView;

    public LoadingDialog(Context context) {
        super(context, R.style.AppDefaultDialog);
        this.context = context.getApplicationContext();
        View view = LayoutInflater.from(this.context).inflate(R.layout.dialog_loading, null);
        messageView = (TextView) view.findViewById(R.id.dialog_message);
        extraView = (TextView) view.findViewById(R.id.dialog_confirm_text);
        titleView = (TextView) view.findViewById(R.id.base_dialog_title);
        iconView = (ImageView) view.findViewById(R.id.loading_dialog_icon);

        setContentView(view);
        setCanceledOnTouchOutside(true);
        setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes both the down and the up event of the back key. Every
                // other key falls through to the default handling.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return false;
            }
        });
    }

    public final void showIcon() {
        // Hides the title and shows the icon in its place; nothing in this class reverses the
        // swap.
        titleView.setVisibility(View.GONE);
        iconView.setVisibility(View.VISIBLE);
    }

    public final void setMessageText(String text) {
        messageView.setText(text);
    }

    public final void setExtraText(String text) {
        extraView.setText(text);
    }

    public final void setOnIconClickListener(View.OnClickListener listener) {
        // A null listener is ignored, which leaves any earlier click listener on the extra text in
        // place.
        if (listener != null) {
            extraView.setOnClickListener(listener);
        }
    }
}
