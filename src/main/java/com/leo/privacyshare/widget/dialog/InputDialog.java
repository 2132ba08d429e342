/*
 * Collects text input through a title, an EditText and two buttons. Both buttons share one
 * DialogInterface listener kept in their tags. It forwards 0 for primaryButton or 1 for
 * secondaryButton to the optional OnInputListener. Nothing here dismisses the dialog, so the
 * caller decides when to close it. A TextWatcher enables secondaryLabel only while the trimmed
 * input is non-empty, and getInput exposes the EditText so callers can read what was typed.
 */
package com.leo.privacyshare.widget.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leo.privacyshare.R;
import com.leo.privacyshare.widget.RippleView;

public final class InputDialog extends BaseDialog {

    private Context context;

    private TextView titleView;
    private EditText inputView;

    private RippleView secondaryButton;
    private TextView secondaryLabel;
    private RippleView primaryButton;
    private TextView primaryLabel;

    private OnInputListener listener;

    public InputDialog(Context context) {
        super(context, R.style.AppDefaultDialog);
        this.context = context.getApplicationContext();
        View view = LayoutInflater.from(this.context).inflate(R.layout.dialog_input, null);
        titleView = (TextView) view.findViewById(R.id.base_dialog_title);
        inputView = (EditText) view.findViewById(R.id.dialog_input);
        // textWatcher is a field initializer, and Java runs field initializers before the
        // constructor body, so the watcher is already non-null here.
        inputView.addTextChangedListener(textWatcher);
        secondaryButton = (RippleView) view.findViewById(R.id.base_dialog_primary_button);
        primaryButton = (RippleView) view.findViewById(R.id.dialog_primary_button);
        primaryLabel = (TextView) view.findViewById(R.id.dialog_primary_label);
        secondaryLabel = (TextView) view.findViewById(R.id.base_dialog_primary_label);
        // Both buttons share this listener, and the which argument tells them apart.
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onButtonClick(which);
                }
            }
        };
        primaryButton.setTag(clickListener);
        primaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                DialogInterface.OnClickListener l = (DialogInterface.OnClickListener) primaryButton.getTag();
                // Any exception from the listener is printed with its stack trace, leaving the
                // dialog as it was.
                try {
                    l.onClick(InputDialog.this, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        secondaryButton.setTag(clickListener);
        secondaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                DialogInterface.OnClickListener l = (DialogInterface.OnClickListener) secondaryButton.getTag();
                try {
                    // Index 1 marks the secondary button, so the listener receives
                    // onButtonClick(1).
                    l.onClick(InputDialog.this, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        setContentView(view);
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
     * Takes a string resource id rather than literal text.
     */
    public final void setHintText(int resId) {
        inputView.setHint(resId);
    }

    public final void setInputHeight(int height) {
        // The cast to LinearLayout.LayoutParams throws ClassCastException if the input view's
        // parent supplies a different params type.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) inputView.getLayoutParams();
        params.height = height;
    }

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Reads the EditText's current text rather than s and trims it, so whitespace-only
            // input counts as empty. For example, "  " leaves the label disabled, while " a "
            // enables it.
            String input = inputView.getText().toString().trim();
            if (input.length() > 0) {
                // Only secondaryLabel's enabled state is toggled; secondaryButton's click handler
                // is left as it is.
                secondaryLabel.setEnabled(true);
            } else {
                secondaryLabel.setEnabled(false);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Callers read the entered text from the returned view.
     */
    public final EditText getInput() {
        return inputView;
    }

    public final void setOnInputListener(OnInputListener listener) {
        this.listener = listener;
    }

    public interface OnInputListener {
        void onButtonClick(int which);
    }
}
