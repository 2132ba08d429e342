/*
 * Lets the user pick one of two options, each shown as a row with a title and a selection icon.
 * Both rows share one DialogInterface listener stored in their tags, which reports the chosen
 * index to the optional OnOptionListener and then dismisses the dialog. After that listener
 * returns, the click handler calls selectOption to swap the icons. selectOption is public, so the
 * icons can also be set without a click. firstOption and secondOption hold the index values 0 and
 * 1 used throughout.
 */
package com.leo.privacyshare.widget.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leo.privacyshare.R;

public final class TwoOptionDialog extends BaseDialog {

    private Context context;

    private TextView titleView;

    private LinearLayout firstOptionView;
    private LinearLayout secondOptionView;

    /**
     * These instance constants are compared in selectOption and passed as the which argument to
     * the listener.
     */
    public final int firstOption = 0;
    public final int secondOption = 1;
    private ImageView firstIcon;
    private ImageView secondIcon;

    private OnOptionListener listener;

    public TwoOptionDialog(Context context) {
        super(context, R.style.AppDefaultDialog);
        this.context = context.getApplicationContext();
        View view = LayoutInflater.from(this.context).inflate(R.layout.dialog_option2, null);
        titleView = (TextView) view.findViewById(R.id.base_dialog_title);
        firstOptionView = (LinearLayout) view.findViewById(R.id.option_first);
        secondOptionView = (LinearLayout) view.findViewById(R.id.option_second);
        firstIcon = (ImageView) view.findViewById(R.id.option_first_icon);
        secondIcon = (ImageView) view.findViewById(R.id.option_second_icon);

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The callback runs before dismissal, and the dialog is dismissed even when no
                // listener is set.
                if (listener != null) {
                    listener.onOptionSelected(which);
                }
                dialog.dismiss();
            }
        };
        firstOptionView.setTag(onClickListener);
        firstOptionView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogInterface.OnClickListener l = (DialogInterface.OnClickListener) firstOptionView.getTag();
                        // selectOption runs only if the listener and dismiss return normally. An
                        // exception skips it and is logged.
                        try {
                            l.onClick(TwoOptionDialog.this, firstOption);
                            selectOption(firstOption);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
        secondOptionView.setTag(onClickListener);
        secondOptionView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogInterface.OnClickListener l = (DialogInterface.OnClickListener) secondOptionView.getTag();
                        try {
                            l.onClick(TwoOptionDialog.this, secondOption);
                            // Follows the same order as the first row: notify and dismiss, then
                            // mark the second option's icon as selected.
                            selectOption(secondOption);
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
            // A null title falls back to the default title resource.
            titleView.setText(R.string.dialog_title);
        }
    }

    public final void selectOption(int which) {
        // Any value other than 0 or 1 leaves both icons unchanged. For example, selectOption(1)
        // shows the second icon as selected and the first as unselected.
        if (which == firstOption) {
            firstIcon.setImageResource(R.drawable.icon_option_selected);
            secondIcon.setImageResource(R.drawable.icon_option_second_unselected);
        } else if (which == secondOption) {
            firstIcon.setImageResource(R.drawable.icon_option_unselected);
            secondIcon.setImageResource(R.drawable.icon_option_second_selected);
        }
    }

    /**
     * The listener is read at click time, so it may be set after construction.
     */
    public final void setOnOptionListener(OnOptionListener listener) {
        this.listener = listener;
    }

    public interface OnOptionListener {
        void onOptionSelected(int which);
    }
}
