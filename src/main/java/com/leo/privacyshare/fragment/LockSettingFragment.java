package com.leo.privacyshare.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.leo.privacyshare.R;
import com.leo.privacyshare.manager.LockManager;
import com.leo.privacyshare.manager.ManagerFactory;

/**
 * LockSettingActivity's content for embedding in another screen: set a PIN or a gesture, with the
 * switch between them. Saving the lock posts a Counter on RxBus.
 */
public class LockSettingFragment extends BaseFragment implements View.OnClickListener {
    // modes: 0 is password, 1 is gesture
    private int lockType;
    private TextView hintText;
    private ImageView iconView;
    private PasswdSettingFragment passwdFragment;
    private GestureSettingFragment gestureFragment;

    @Override
    protected int getLayoutId() {
        return R.layout.lock_setting_activity;
    }

    @Override
    protected void initViews() {
        findView(R.id.mainactivity_titlebar).setVisibility(View.GONE);
        hintText = (TextView) findView(R.id.lock_hint_text);
        iconView = (ImageView) findView(R.id.lock_switch_icon);
        findView(R.id.lock_switch_click).setOnClickListener(this);
        passwdFragment = new PasswdSettingFragment();
        gestureFragment = new GestureSettingFragment();
        LockManager lockManager = (LockManager) ManagerFactory.get("mgr_lock");
        // As in LockSettingActivity, any type other than 0 starts on the gesture fragment.
        lockType = lockManager.getLockType() == 0 ? 1 : 0;
        onClick(null);
    }

    @Override
    public void onClick(View v) {
        if (lockType == 0) {
            getChildFragmentManager().beginTransaction().replace(R.id.fragment_holder, gestureFragment).commit();
            lockType = 1;
            hintText.setText(R.string.passwd_setting);
            iconView.setBackgroundResource(R.drawable.ic_passwd_switch);
        } else {
            getChildFragmentManager().beginTransaction().replace(R.id.fragment_holder, passwdFragment).commit();
            lockType = 0;
            hintText.setText(R.string.gesture_setting);
            iconView.setBackgroundResource(R.drawable.ic_gesture_switch);
        }
    }
}
