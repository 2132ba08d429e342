/*
 * Each key tap appends its digit to input until four digits are held, and delete removes the last
 * one. showDots redraws the four markers and enables delete only when input is non-empty. At four
 * digits a single check is posted 200 ms later. It compares input with the LockManager password,
 * either unlocks or shakes the tip, and clears the entry.
 */
package com.leo.privacyshare.fragment;

import android.view.View;
import android.widget.TextView;

import com.leo.privacyshare.R;

/**
 * Unlock by the four-digit PIN saved by PasswdSettingFragment.
 */
public class PasswdLockFragment extends LockFragment implements View.OnClickListener {
    /**
     * The array index is the digit value; onClick appends the index of the matching ID.
     */
    private static final int[] KEY_IDS = {R.id.tv_pinkey0, R.id.tv_pinkey1, R.id.tv_pinkey2,
            R.id.tv_pinkey3, R.id.tv_pinkey4, R.id.tv_pinkey5, R.id.tv_pinkey6, R.id.tv_pinkey7,
            R.id.tv_pinkey8, R.id.tv_pinkey9};
    private final TextView[] dots = new TextView[4];
    private View deleteKey;
    private TextView tipText;
    private String input = "";
    /**
     * True while a check is queued, so extra taps at four digits do not queue a second one.
     */
    private boolean checking;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_setpassword;
    }

    @Override
    protected void initViews() {
        for (int id : KEY_IDS) {
            findView(id).setOnClickListener(this);
        }
        deleteKey = findView(R.id.img_pinkey_del);
        deleteKey.setOnClickListener(this);
        // Delete starts disabled; showDots re-enables it once a digit exists.
        deleteKey.setEnabled(false);
        dots[0] = (TextView) findView(R.id.tv_pin_dot1);
        dots[1] = (TextView) findView(R.id.tv_pin_dot2);
        dots[2] = (TextView) findView(R.id.tv_pin_dot3);
        dots[3] = (TextView) findView(R.id.tv_pin_dot4);
        findView(R.id.btn_resetpw).setVisibility(View.GONE);
        ((TextView) findView(R.id.pw_title)).setText(R.string.lockscreen_input_password);
        tipText = (TextView) findView(R.id.pw_tip);
        tipText.setText("");
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.img_pinkey_del) {
            if (input.length() > 0) {
                input = input.substring(0, input.length() - 1);
            }
        } else if (input.length() < 4) {
            for (int i = 0; i < KEY_IDS.length; i++) {
                if (KEY_IDS[i] == view.getId()) {
                    // Example: input "12" and a tap on tv_pinkey7 give "127".
                    input = input + i;
                }
            }
        }
        showDots();
        if (input.length() == 4 && !checking) {
            checking = true;
            // The short delay lets the fourth dot show before the result.
            dots[0].postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Cleared before comparing, so a new four-digit entry after a wrong one can
                    // queue its own check.
                    checking = false;
                    if (input.equals(getLockManager().getPassword())) {
                        onUnlocked();
                    } else {
                        onWrongEntry(tipText);
                        // A wrong PIN empties the entry and the dots, so the user starts over.
                        input = "";
                        showDots();
                    }
                }
            }, 200);
        }
    }

    private void showDots() {
        for (int i = 0; i < dots.length; i++) {
            dots[i].setText(i < input.length() ? "*" : "");
        }
        deleteKey.setEnabled(input.length() > 0);
    }
}
