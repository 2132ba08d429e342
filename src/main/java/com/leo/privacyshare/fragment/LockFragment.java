package com.leo.privacyshare.fragment;

import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.leo.privacyshare.R;
import com.leo.privacyshare.manager.LockManager;
import com.leo.privacyshare.manager.ManagerFactory;
import com.leo.privacyshare.ui.activity.LockScreenActivity;
import com.leo.rx.RxBus;
import com.leo.rx.model.Counter;

/**
 * Base of the unlock fragments (PIN and gesture). A correct entry closes LockScreenActivity, or,
 * when the fragment is embedded in another screen, posts a Counter on RxBus.
 */
public abstract class LockFragment extends BaseFragment {
    private LockManager lockManager;

    protected final LockManager getLockManager() {
        if (lockManager == null) {
            lockManager = (LockManager) ManagerFactory.get("mgr_lock");
        }
        return lockManager;
    }

    protected final void onUnlocked() {
        if (activity instanceof LockScreenActivity) {
            ((LockScreenActivity) activity).unlockAndFinish();
        } else {
            RxBus.getInstance().post(new Counter());
        }
    }

    protected final void onWrongEntry(TextView tipText) {
        tipText.setText(R.string.lock_tip_wrong);
        tipText.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.shake));
    }
}
