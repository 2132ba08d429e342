/*
 * Shows a title, an icon that the caller fills in through getIconView, and one button. The
 * button's tag holds a DialogInterface listener that forwards index 0 to the optional
 * OnButtonListener and then dismisses the dialog. The click handler reads that tag back and prints
 * any exception it throws.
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

public final class IconDialog extends BaseDialog {

    private Context context;

    private TextView titleView;
    private ImageView iconView;

    private RippleView confirmButton;

    private OnButtonListener listener;

    public IconDialog(Context context) {
        super(context, R.style.AppDefaultDialog);
        this.context = context.getApplicationContext();
        View view = LayoutInflater.from(this.context).inflate(R.layout.dialog_icon, null);
        titleView = (TextView) view.findViewById(R.id.base_dialog_title);
        confirmButton = (RippleView) view.findViewById(R.id.base_dialog_primary_button);
        iconView = (ImageView) view.findViewById(R.id.base_dialog_icon);

        // The callback runs before dismissal, while the dialog is still showing. The dialog is
        // dismissed even when no listener is set.
        confirmButton.setTag(new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onButtonClick(which);
                }
                dialog.dismiss();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogInterface.OnClickListener l = (DialogInterface.OnClickListener) confirmButton.getTag();
                try {
                    // The index is always 0 because the dialog has a single button.
                    l.onClick(IconDialog.this, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        setContentView(view);
        setCanceledOnTouchOutside(true);
    }

    public final void setTitleText(String text) {
        if (text != null) {
            titleView.setText(text);
        } else {
            // A null title shows the default title resource.
            titleView.setText(R.string.dialog_title);
        }
    }

    /**
     * The icon view is exposed so callers can set the image directly on the inflated view.
     */
    public final ImageView getIconView() {
        return iconView;
    }

    public final void setOnButtonListener(OnButtonListener listener) {
        this.listener = listener;
    }

    public interface OnButtonListener {
        void onButtonClick(int which);
    }
}
