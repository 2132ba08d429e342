/*
 * Shows a title, a message, an extra text line and one confirm button. The constructor binds the
 * views, makes the extra text visible and installs a default confirm action that only dismisses
 * the dialog. setOnConfirmListener replaces that default. On a click, the handler reads the
 * listener back from the button's tag, calls it with index 0 and prints any exception it throws.
 */
package com.leo.privacyshare.widget.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.leo.privacyshare.R;
import com.leo.privacyshare.widget.RippleView;

/**
 * Dialog with a title, a message and a single confirm button.
 *
 */
public final class ConfirmDialog2 extends BaseDialog {

    private Context context;

    private TextView titleView;
    private TextView messageView;
    private TextView extraView;
    private ImageView iconView;

    private RippleView confirmButton;

    private DialogInterface.OnClickListener confirmListener = null;

    public ConfirmDialog2(Context context){
        super(context, R.style.AppDefaultDialog);
        this.context = context.getApplicationContext();
        View view = LayoutInflater.from(this.context).inflate(R.layout.dialog_confirm2, null);
        titleView = (TextView) view.findViewById(R.id.base_dialog_title);
        messageView = (TextView) view.findViewById(R.id.dialog_message);
        iconView = (ImageView) view.findViewById(R.id.alert_dialog_icon);
        confirmButton = (RippleView) view.findViewById(R.id.dialog_confirm_button);
        extraView = (TextView) view.findViewById(R.id.dialog_confirm_text);

        extraView.setVisibility(View.VISIBLE);

        // The field is still null at this point, so this branch always runs and gives the button a
        // dismiss-only default.
        if(confirmListener == null){
            setOnConfirmListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }

        setContentView(view);
    }

    public final void setTitleText(String text) {
        if (text != null) {
            titleView.setText(text);
        } else {
            // A null title falls back to the default title string resource.
            titleView.setText(R.string.dialog_title);
        }
    }

    /**
     * Set text for dialog message.
     *
     * @param message string.
     */
    public final void setMessageText(String message) {
        // A null message leaves the current text unchanged.
        if (message != null) {
            messageView.setText(message);
        }
    }

    public final void setExtraText(String text) {
        extraView.setText(text);
    }

    public final void setOnConfirmListener(DialogInterface.OnClickListener listener) {
        // A custom listener replaces the default one, which was the part that dismissed the
        // dialog. The custom listener must call dismiss itself if the dialog should close.
        this.confirmListener = listener;
        confirmButton.setTag(confirmListener);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read from the clicked view's tag, so the latest
                // setOnConfirmListener call wins. A null listener throws a NullPointerException
                // here, which the catch below prints.
                DialogInterface.OnClickListener l = (DialogInterface.OnClickListener) v.getTag();
                try {
                    l.onClick(ConfirmDialog2.this, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
