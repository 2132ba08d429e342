/*
 * Two-button confirmation dialog with a title, scrollable content, extra text and a footer. Both
 * buttons start with one shared handler that passes 0 for the primary button or 1 for the
 * secondary to the ChoiceListener and then dismisses. Each button keeps its DialogInterface
 * listener in its view tag and reads it back at click time. As a result, setPrimaryListener and
 * setSecondaryListener replace the shared handler for that button alone.
 */
package com.leo.privacyshare.widget.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leo.privacyshare.widget.RippleView;

public final class ConfirmDialog extends BaseDialog {
    private Context context;
    private ChoiceListener choiceListener;
    private TextView titleText, contentText, extraText, footerText;
    private RippleView secondaryButton, primaryButton;

    public ConfirmDialog(Context context) {
        super(context, 2131231110);
        this.context = context.getApplicationContext();

        View view = LayoutInflater.from(this.context).inflate(2130903133, null);
        titleText = (TextView) view.findViewById(2131493266);
        contentText = (TextView) view.findViewById(2131493231);
        // Lets long content scroll within the TextView itself.
        contentText.setMovementMethod(ScrollingMovementMethod.getInstance());
        secondaryButton = (RippleView) view.findViewById(2131493232);
        primaryButton = (RippleView) view.findViewById(2131493340);
        extraText = (TextView) view.findViewById(2131493341);
        footerText = (TextView) view.findViewById(2131493233);

        final OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (choiceListener != null) {
                    choiceListener.onClick(which);
                }
                dialog.dismiss();
            }
        };

        setPrimaryListener(buttonListener);
        setSecondaryListener(buttonListener);
        setContentView(view);
        setCanceledOnTouchOutside(true);
    }

    public final void setHeading(String heading) {
        // A null heading falls back to a string resource, whereas the other setters leave the
        // current text unchanged when given null.
        if (heading != null) {
            titleText.setText(heading);
        } else {
            titleText.setText(2131100051);
        }
    }
    public final void setContent(String content) {
        if (content != null) {
            contentText.setText(content);
        }
    }
    public final void setExtra(String extra) {
        if (extra != null) {
            extraText.setText(extra);
        }
    }
    public final void setFooter(String footer) {
        if (footer != null) {
            footerText.setText(footer);
        }
    }
    public final void setPrimaryListener(OnClickListener listener) {
        // The tag is the only place the listener is stored; the click handler below looks it up on
        // each click.
        primaryButton.setTag(listener);
        primaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnClickListener listener = (OnClickListener) primaryButton.getTag();
                // Any exception the listener throws, including one from a null listener in the
                // tag, is printed and the click ends there, so the shared handler's dismiss may
                // not run.
                try {
                    listener.onClick(ConfirmDialog.this, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
    public final void setSecondaryListener(OnClickListener listener) {
        secondaryButton.setTag(listener);
        secondaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnClickListener listener = (OnClickListener) secondaryButton.getTag();
                try {
                    listener.onClick(ConfirmDialog.this, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
    public final void setChoiceListener(ChoiceListener listener) {
        choiceListener = listener;
    }

    /**
     * Sets the extra text and primary button to GONE so they take no space, leaving the secondary
     * button as the only choice.
     */
    public final void hideExtraButtons(boolean confirm) {
        extraText.setVisibility(View.GONE);
        primaryButton.setVisibility(View.GONE);
    }

    public final void resizeSecondaryButton(float width, float height) {
        // The cast requires the secondary button's parent to be a LinearLayout; width and height
        // are truncated, so 120.9f becomes 120 pixels.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) secondaryButton.getLayoutParams();
        params.height = (int) height;
        params.width = (int) width;
        secondaryButton.setLayoutParams(params);
    }

    public interface ChoiceListener {
        void onClick(int which);
    }
}
