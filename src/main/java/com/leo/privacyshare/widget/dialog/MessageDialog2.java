/*
 * Shows a title, a scrollable message, a secondary button and a primary button that setPrimaryText
 * makes visible. By default both buttons share one DialogInterface listener, which dismisses the
 * dialog and then reports 0 for primary or 1 for secondary to the optional OnButtonListener.
 * setPrimaryListener and setSecondaryListener replace that default for one button. After that,
 * OnButtonListener is not called for that button unless the new listener calls it. The resource
 * setters resolve strings through the application context and then reuse the text setters.
 */
package com.leo.privacyshare.widget.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.StringRes;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leo.privacyshare.R;
import com.leo.privacyshare.widget.RippleView;

/**
 * Dialog showing a title and a message with one or two buttons.
 *
 */
public final class MessageDialog2 extends BaseDialog {

    private Context context;
    private LinearLayout contentContainer;
    private TextView titleView;
    private TextView messageView;

    private RippleView secondaryButton;
    private TextView secondaryLabel;

    private RippleView primaryButton;
    private TextView primaryLabel;

    private OnButtonListener listener;

    public MessageDialog2(Context context) {
        super(context, R.style.AppDefaultDialog);
        this.context = context.getApplicationContext();
        View view = LayoutInflater.from(this.context).inflate(R.layout.dialog_message2, null);
        contentContainer = (LinearLayout) view.findViewById(R.id.media_content_container);
        titleView = (TextView) view.findViewById(R.id.message_dialog_title);
        messageView = (TextView) view.findViewById(R.id.dialog_message);
        // Lets a long message scroll inside its TextView instead of growing the dialog.
        messageView.setMovementMethod(ScrollingMovementMethod.getInstance());
        secondaryButton = (RippleView) view.findViewById(R.id.base_dialog_primary_button);
        primaryButton = (RippleView) view.findViewById(R.id.dialog_primary_button);
        primaryLabel = (TextView) view.findViewById(R.id.dialog_primary_label);
        secondaryLabel = (TextView) view.findViewById(R.id.base_dialog_primary_label);
        DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // The dialog is dismissed first, so the callback runs after it has started
                // closing.
                dialog.dismiss();
                if (listener != null) {
                    listener.onButtonClick(which);
                }
            }
        };
        // The constructor routes both buttons through the same listener, and the which argument
        // tells them apart.
        setPrimaryListener(l);
        setSecondaryListener(l);
        setContentView(view);
        setCanceledOnTouchOutside(true);
    }

    public final void setTitleText(String text) {
        // A null title leaves the current title unchanged.
        if(text != null) {
            titleView.setText(text);
        }
    }

    public final void setTitleRes(@StringRes int resId) {
        titleView.setText(resId);
    }

    public final void setMessageText(String text) {
        if (text != null) {
            messageView.setText(text);
            messageView.setVisibility(View.VISIBLE);
            // Vertical padding on the content container is applied only when a message is set.
            // Without a message, the container keeps the layout's own padding.
            contentContainer.setPadding(
                    0,
                    context.getResources().getDimensionPixelSize(R.dimen.material_dialog_vertical_padding),
                    0,
                    context.getResources().getDimensionPixelSize(R.dimen.material_dialog_vertical_padding)
            );
        }
    }

    public final void setMessageRes(@StringRes int resId) {
        // Resolves the string through the stored application context, and getString throws if the
        // resource id does not exist.
        setMessageText(context.getString(resId));
    }

    public final void setPrimaryRes(@StringRes int resId) {
        setPrimaryText(context.getResources().getString(resId));
    }

    public final void setSecondaryRes(@StringRes int resId) {
        setSecondaryText(context.getResources().getString(resId));
    }

    public final void setPrimaryText(String text) {
        if (text != null) {
            primaryLabel.setText(text);
            // Showing the primary button also stretches the secondary label to full width.
            primaryButton.setVisibility(View.VISIBLE);
            // The params are written back with setLayoutParams so the width change takes effect.
            ViewGroup.LayoutParams layoutParams = secondaryLabel.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            secondaryLabel.setLayoutParams(layoutParams);
        }
    }

    public final void setSecondaryText(String text) {
        if (text != null) {
            secondaryLabel.setText(text);
        }
    }

    public final void setBackPressEnabled(boolean enabled) {
        if (enabled) { // prevent dialog input response to back press
            this.setOnKeyListener(new OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode,
                                     KeyEvent event) {
                    // Consumes both the down and the up event of the back key, so back cannot
                    // cancel the dialog. Other keys fall through.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        return true;
                    }
                    return false;
                }
            });
        } else {
            // Removing the key listener restores the dialog's normal handling of the back key.
            this.setOnKeyListener(null);
        }
    }

    public final void setPrimaryListener(DialogInterface.OnClickListener listener) {
        // The listener lives in the button's tag and is read from there on every click, so a later
        // call replaces it. A null listener throws on click, and the exception is only printed.
        primaryButton.setTag(listener);
        primaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogInterface.OnClickListener l = (DialogInterface.OnClickListener) primaryButton.getTag();
                try {
                    // Index 0 marks the primary button; setSecondaryListener passes 1 for the
                    // secondary button.
                    l.onClick(MessageDialog2.this, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public final void setSecondaryListener(DialogInterface.OnClickListener listener) {
        secondaryButton.setTag(listener);
        secondaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogInterface.OnClickListener l = (DialogInterface.OnClickListener) secondaryButton.getTag();
                try {
                    l.onClick(MessageDialog2.this, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * This listener is only called by the default listener that the constructor installs.
     */
    public final void setOnButtonListener(OnButtonListener listener) {
        this.listener = listener;
    }

    public interface OnButtonListener {
        void onButtonClick(int which);
    }
}
