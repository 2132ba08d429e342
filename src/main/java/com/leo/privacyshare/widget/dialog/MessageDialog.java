/*
 * Message dialog with a title, a body, two caller-wired buttons and a close view. Outside touches
 * are ignored and the back key is consumed. It therefore closes only through the close view or
 * through whatever the caller's button listeners do.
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

public final class MessageDialog extends BaseDialog implements View.OnClickListener {
    private Context context;
    private ImageView closeButton;
    private TextView titleText, messageText, positiveButton, negativeButton;

    public MessageDialog(Context context) {
        super(context, 2131231110);
        this.context = context.getApplicationContext();
        View view = LayoutInflater.from(this.context).inflate(2130903169, null);

        titleText = (TextView) view.findViewById(R.id.title);
        messageText = (TextView) view.findViewById(2131493255);
        positiveButton = (TextView) view.findViewById(2131493341);
        negativeButton = (TextView) view.findViewById(2131493233);

        closeButton = (ImageView) view.findViewById(2131493439);
        closeButton.setOnClickListener(this);

        setContentView(view);
        setCanceledOnTouchOutside(false);
        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                return keyCode == 4;
            }
        });
    }

    /**
     * A null listener leaves that button's current listener in place. These listeners are not
     * wrapped, so a button closes the dialog only if its listener calls dismiss.
     */
    public final void setButtons(View.OnClickListener pListener, View.OnClickListener nListener) {
        if (pListener != null) {
            positiveButton.setOnClickListener(pListener);
        }
        if (nListener != null) {
            negativeButton.setOnClickListener(nListener);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case 2131493439:
                this.dismiss();
                break;
        }
    }

    /**
     * Unlike the setters in SimpleDialog and ConfirmDialog, this one does no null check.
     */
    public final void setBody(String body) {
        messageText.setText(body);
    }

    public final void setHeading(String heading) {
        titleText.setText(heading);
    }

    /**
     * Blanks the label only; the negative view stays visible and keeps its listener.
     */
    public final void clearNegativeText() {
        negativeButton.setText("");
    }
}
