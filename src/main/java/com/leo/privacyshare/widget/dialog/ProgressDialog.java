/*
 * Dialog with a heading, a ring progress bar, two buttons and a message line. Both buttons start
 * with one handler, kept in each button's view tag, that reports a choice code to the
 * ProgressListener and then dismisses. The negative button reports 0 and the positive button
 * reports 1. Callers drive the ring through setProgress and can stop the back key from closing the
 * dialog with blockBackKey.
 */
package com.leo.privacyshare.widget.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leo.privacyshare.widget.RingProgressBar;
import com.leo.privacyshare.widget.RippleView;

public final class ProgressDialog extends BaseDialog {
    private Context context;
    private LinearLayout container;
    private TextView headingText, messageText, hintText;
    private RingProgressBar progressRing;
    private RippleView negativeButton, positiveButton;
    private ProgressListener listener;

    public ProgressDialog(Context context) {
        super(context, 2131231110);
        this.context = context.getApplicationContext();
        View view = LayoutInflater.from(this.context).inflate(2130903134, null);

        container = (LinearLayout) view.findViewById(2131493229);
        headingText = (TextView) view.findViewById(2131493230);
        progressRing = (RingProgressBar) view.findViewById(2131493342);

        positiveButton = (RippleView) view.findViewById(2131493232);
        negativeButton = (RippleView) view.findViewById(2131493340);
        hintText = (TextView) view.findViewById(2131493341);

        messageText = (TextView) view.findViewById(2131493233);

        // The which value arrives from the button click handlers below as 0 or 1 and is forwarded
        // unchanged.
        final OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onChoice(which);
                }
                dialog.dismiss();
            }
        };
        // The listener is stored in the tag and fetched on each click rather than captured in the
        // click handler.
        negativeButton.setTag(buttonListener);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exceptions from the listener are logged, so the dialog may stay open.
                OnClickListener listener = (OnClickListener) negativeButton.getTag();
                try {
                    listener.onClick(ProgressDialog.this, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        positiveButton.setTag(buttonListener);
        // Same pattern as the negative button, but reports 1.
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnClickListener listener = (OnClickListener) positiveButton.getTag();
                try {
                    listener.onClick(ProgressDialog.this, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        setContentView(view);
        setCanceledOnTouchOutside(true);
    }

    public final void setMessageText(String text) {
        // A null text keeps the current message.
        if (text != null) {
            messageText.setText(text);
        }
    }

    /**
     * Installs a listener that consumes the back key (code 4) when block is true, so back no
     * longer closes the dialog. Outside touches still do.
     */
    public final void blockBackKey(final boolean block) {
        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // When block is false, every key, back included, is left to the dialog's default
                // handling.
                return block && keyCode == 4;
            }
        });
    }

    public final void setProgress(int progress) {
        // The value is passed to RingProgressBar unchanged; no range is checked here.
        progressRing.setProgress(progress);
    }

    /**
     * Read when a button is clicked, so it can be set any time before then; with no listener set,
     * a click only dismisses.
     */
    public final void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    public interface ProgressListener {
        void onChoice(int which);
    }
}
