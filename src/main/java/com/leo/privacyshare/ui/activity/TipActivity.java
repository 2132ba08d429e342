/*
 * Shows a fixed tip message with a confirm label; tapping the ripple view finishes the activity
 * and returns to whatever started it.
 */
package com.leo.privacyshare.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.leo.privacyshare.R;
import com.leo.privacyshare.widget.RippleView;

public class TipActivity extends Activity {

    private TextView messageText;
    private RippleView rippleButton;
    private TextView confirmText;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tip_activity);

        messageText = (TextView) findViewById(R.id.tipactivity_info);
        messageText.setText(R.string.tipactivity_info);


        rippleButton = (RippleView) findViewById(R.id.mask_ripple);
        confirmText = (TextView) findViewById(R.id.confirm_button);
        confirmText.setText(R.string.tipactivity_confirm);

        // Only the ripple view gets a click listener here; the confirm text view has none of its
        // own.
        rippleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }
}
