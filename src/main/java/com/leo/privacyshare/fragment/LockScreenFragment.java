package com.leo.privacyshare.fragment;

import android.view.View;

import com.leo.privacyshare.R;
import com.leo.privacyshare.manager.LockManager;
import com.leo.privacyshare.manager.ManagerFactory;

/**
 * LockScreenActivity's content for embedding in another screen: the PIN or gesture unlock for
 * the saved lock type. A correct entry posts a Counter on RxBus.
 */
public class LockScreenFragment extends BaseFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.lock_screen_activity;
    }

    @Override
    protected void initViews() {
        findView(R.id.mainactivity_titlebar).setVisibility(View.GONE);
        LockManager lockManager = (LockManager) ManagerFactory.get("mgr_lock");
        // lock type 0 is password, anything else is gesture
        LockFragment lockFragment = lockManager.getLockType() == 0
                ? new PasswdLockFragment() : new GestureLockFragment();
        getChildFragmentManager().beginTransaction().replace(R.id.fragment_holder, lockFragment).commit();
    }
}
