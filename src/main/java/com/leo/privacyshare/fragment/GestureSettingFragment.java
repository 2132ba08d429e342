/*
 * A two-step flow kept in step and firstGesture. The first finished gesture is stored and the view
 * asks for a second drawing, and a second gesture equal to the first is saved through the lock
 * manager's setQuestion. After saving, a LockSettingActivity host with the lock enabled shows a
 * success dialog whose dismissal finishes the activity. A host with the lock disabled gets
 * disableLockAndFinish, and then a Counter event is posted, as it is for any other host. The reset
 * button restarts from the first step.
 */
package com.leo.privacyshare.fragment;

import android.content.DialogInterface;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.leo.privacyshare.R;
import com.leo.privacyshare.manager.LockManager;
import com.leo.privacyshare.manager.ManagerFactory;
import com.leo.privacyshare.ui.activity.LockSettingActivity;
import com.leo.privacyshare.widget.GestureLockView;
import com.leo.privacyshare.widget.dialog.ConfirmDialog2;
import com.leo.rx.RxBus;
import com.leo.rx.model.Counter;

/**
 * Gesture twin of PasswdSettingFragment: the gesture is drawn twice and saved only when both are
 * equal.
 */
public class GestureSettingFragment extends BaseFragment implements DialogInterface.OnDismissListener,
        View.OnClickListener, GestureLockView.OnGestureListener {
    private static final int FIRST_TIME = 1;
    private static final int SECOND_TIME = 2;
    private int step = FIRST_TIME;
    /**
     * Reset together with step by showFirstStep.
     */
    private String firstGesture = "";
    private LockManager lockManager;
    private GestureLockView gestureView;
    private TextView titleText;
    private TextView tipText;
    private View resetView;

    /**
     * Looked up on first use and cached for later calls.
     */
    private LockManager getLockManager() {
        if (lockManager == null) {
            lockManager = (LockManager) ManagerFactory.get("mgr_lock");
        }
        return lockManager;
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.fragment_gesture;
    }

    @Override
    protected final void initViews() {
        titleText = (TextView) findView(R.id.pw_title);
        tipText = (TextView) findView(R.id.pw_tip);
        resetView = findView(R.id.btn_resetpw);
        resetView.setOnClickListener(this);
        gestureView = (GestureLockView) findView(R.id.gesture_view);
        gestureView.setOnGestureListener(this);
        showFirstStep();
    }

    private void showFirstStep() {
        step = FIRST_TIME;
        firstGesture = "";
        gestureView.clear();
        // The first-step title depends on whether getLockType returns -1; the tip text is the same
        // in both cases.
        if (getLockManager().getLockType() == -1) {
            titleText.setText(R.string.gesture_draw);
        } else {
            titleText.setText(R.string.set_requestpw_title);
        }
        tipText.setText(R.string.gesture_draw);
        // Hidden during the first step and shown after the first drawing.
        resetView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_resetpw) {
            showFirstStep();
        }
    }

    @Override
    public void onGestureFinished(final String gesture) {
        if (step == FIRST_TIME) {
            firstGesture = gesture;
            step = SECOND_TIME;
            titleText.setText(R.string.gesture_draw_second);
            tipText.setText(R.string.gesture_draw_second);
            resetView.setVisibility(View.VISIBLE);
            // After the first drawing the view clears after 200 ms, faster than the 500 ms used
            // after a mismatch.
            clearLater(200);
            return;
        }
        // Requires exact string equality with the first drawing.
        if (firstGesture.equals(gesture)) {
            getLockManager().setQuestion(gesture);
            // Only a LockSettingActivity host gets the dialog or disable step; any other host goes
            // straight to the Counter post.
            if (activity instanceof LockSettingActivity) {
                if (((LockSettingActivity) activity).isLockEnabled()) {
                    ConfirmDialog2 dialog = new ConfirmDialog2(activity);
                    dialog.setTitleText(activity.getString(R.string.set_requestpw_success_title));
                    dialog.setMessageText(activity.getString(R.string.set_requestpw_success_msg));
                    dialog.setOnDismissListener(this);
                    // Touching outside cannot dismiss the dialog. The return below skips the
                    // Counter post on this path.
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                    return;
                } else {
                    ((LockSettingActivity) activity).disableLockAndFinish();
                }
            }
            RxBus.getInstance().post(new Counter());
            return;
        }
        // On a mismatch only the second drawing is repeated; the first gesture is kept.
        gestureView.setError(true);
        tipText.setText(R.string.gesture_tip_not_match);
        tipText.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.shake));
        clearLater(500);
    }

    private void clearLater(long delay) {
        gestureView.postDelayed(new Runnable() {
            @Override
            public void run() {
                gestureView.clear();
            }
        }, delay);
    }

    /**
     * Dismissing the success dialog closes the hosting activity.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        // Only the success dialog registers this listener, so any dismissal of it ends the host
        // activity.
        activity.finish();
    }
}
