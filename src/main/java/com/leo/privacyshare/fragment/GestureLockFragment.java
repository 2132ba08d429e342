/*
 * Reuses the gesture layout with the reset button hidden and a draw prompt shown. Each finished
 * gesture is compared with the lock manager's getQuestion value. A match calls onUnlocked.
 * Otherwise the view is marked as in error, onWrongEntry updates the tip, and the drawing is
 * cleared 500 ms later so another attempt can start.
 */
package com.leo.privacyshare.fragment;

import android.view.View;
import android.widget.TextView;

import com.leo.privacyshare.R;
import com.leo.privacyshare.widget.GestureLockView;

/**
 * Unlock by the gesture saved by GestureSettingFragment.
 */
public class GestureLockFragment extends LockFragment implements GestureLockView.OnGestureListener {
    private GestureLockView gestureView;
    private TextView tipText;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_gesture;
    }

    @Override
    protected void initViews() {
        findView(R.id.btn_resetpw).setVisibility(View.GONE);
        ((TextView) findView(R.id.pw_title)).setText(R.string.gesture_draw);
        tipText = (TextView) findView(R.id.pw_tip);
        tipText.setText("");
        gestureView = (GestureLockView) findView(R.id.gesture_view);
        gestureView.setOnGestureListener(this);
    }

    @Override
    public void onGestureFinished(String gesture) {
        // Uses exact string equality with the drawn gesture as the receiver, so a null stored
        // value never matches.
        if (gesture.equals(getLockManager().getQuestion())) {
            onUnlocked();
            return;
        }
        gestureView.setError(true);
        onWrongEntry(tipText);
        // The delay keeps the error drawing visible briefly before the view is wiped.
        gestureView.postDelayed(new Runnable() {
            @Override
            public void run() {
                gestureView.clear();
            }
        }, 500);
    }
}
