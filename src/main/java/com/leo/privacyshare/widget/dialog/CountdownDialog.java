/*
 * Dialog that counts down on screen and closes itself at zero, or earlier when the view wired in
 * the constructor is tapped.
 */
package com.leo.privacyshare.widget.dialog;

import android.content.Context;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public final class CountdownDialog extends BaseDialog {
    private RelativeLayout root;
    private TextView countText;
    private CountDownTimer timer;

    public CountdownDialog(Context context) {
        super(context, 2131231110);
        View view = LayoutInflater.from(getContext()).inflate(2130903132, null);

        root = (RelativeLayout) view.findViewById(2131493339);
        countText = (TextView) view.findViewById(2131493337);

        view.findViewById(2131493330).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setContentView(view);
        setCanceledOnTouchOutside(true);
    }

    // The countdown always runs for five seconds, whatever is passed in
    public final void startCountdown(long count) {
        show();
        countText.setText("5");
        count = 5000;
        timer = new CountDownTimer(count, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division rounds down: the first tick arrives almost at once with about
                // 4999 ms left and shows 4, replacing the 5 set above.
                countText.setText(String.valueOf(millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                countText.setText("0");
                dismiss();
            }
        };
        timer.start();
    }

    /**
     * Exposes the root layout so callers can adjust it after construction.
     */
    public final RelativeLayout getRoot() {
        return root;
    }
}
