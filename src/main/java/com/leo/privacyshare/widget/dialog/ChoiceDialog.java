/*
 * Offers two options; both option rows report a click to the same DialogInterface listener,
 * passing 0 for the first row and 1 for the second. That listener forwards the index to the
 * optional OnOptionListener, which is read at click time, so it may be set after construction.
 * Nothing here dismisses the dialog after a choice, so it stays open until the caller dismisses it
 * or the user touches outside.
 */
package com.leo.privacyshare.widget.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.leo.privacyshare.R;

public final class ChoiceDialog extends BaseDialog {

    private Context context;

    private LinearLayout firstOption;
    private LinearLayout secondOption;

    private OnOptionListener listener;

    public ChoiceDialog(Context context) {
        super(context, R.style.AppDefaultDialog);
        this.context = context.getApplicationContext();
        View view = LayoutInflater.from(this.context).inflate(R.layout.dialog_choice, null);
        firstOption = (LinearLayout) view.findViewById(R.id.first_option);
        secondOption = (LinearLayout) view.findViewById(R.id.second_option);

        // This listener is stored as the tag of both rows and read back on each click, so one
        // object serves both options.
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onOptionSelected(which);
                }
            }
        };

        firstOption.setTag(onClickListener);
        firstOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogInterface.OnClickListener l = (DialogInterface.OnClickListener) firstOption.getTag();
                try {
                    // Any exception raised along the listener chain is printed, and the dialog
                    // keeps its current state.
                    l.onClick(ChoiceDialog.this, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        secondOption.setTag(onClickListener);
        secondOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogInterface.OnClickListener l = (DialogInterface.OnClickListener) secondOption.getTag();
                try {
                    // Index 1 identifies the second row, so tapping it calls onOptionSelected(1).
                    l.onClick(ChoiceDialog.this, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        setContentView(view);
        setCanceledOnTouchOutside(true);
    }

    public final void setOnOptionListener(OnOptionListener listener) {
        this.listener = listener;
    }

    public interface OnOptionListener {
        void onOptionSelected(int which);
    }
}
