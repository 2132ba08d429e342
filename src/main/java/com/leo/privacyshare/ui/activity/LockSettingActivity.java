/*
 * Lets the user set or change the app lock, as either a password or a gesture. onCreate reads the
 * stored lock type from the lock manager and shows the matching settings fragment, with a switch
 * hint that names the other type. Each tap on the switch swaps the fragment and the hint.
 * isLockEnabled tells whether any lock existed when the screen opened, and disableLockAndFinish
 * marks the lock inactive and closes the screen with RESULT_OK.
 */
package com.leo.privacyshare.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.leo.privacyshare.R;
import com.leo.privacyshare.fragment.GestureSettingFragment;
import com.leo.privacyshare.fragment.PasswdSettingFragment;
import com.leo.privacyshare.manager.LockManager;
import com.leo.privacyshare.manager.ManagerFactory;
import com.leo.privacyshare.sdk.SdkWrapper;
import com.leo.privacyshare.widget.CommonTitleBar;

/**
 * To change password or switch type of lock screen.
 */
public class LockSettingActivity extends BaseFragmentActivity implements View.OnClickListener {
    private CommonTitleBar titleBar;
    /**
     * Set once in onCreate from the stored type; switching fragments on this screen does not
     * change it.
     */
    private boolean lockEnabled;

    // modes: 0 is password, 1 is gesture
    private int lockType = 1;

    private ImageView iconView;
    private TextView hintText;
    private PasswdSettingFragment passwdFragment;
    private GestureSettingFragment gestureFragment;
    private FragmentManager fragmentManager;
    private LockManager lockManager;
    private View switchView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lockManager = (LockManager) ManagerFactory.get("mgr_lock");
        setContentView(R.layout.lock_setting_activity);

        getIntent();
        // -1 means no lock has been set up yet
        lockEnabled = lockManager.getLockType() != -1;

        titleBar = (CommonTitleBar) findViewById(R.id.mainactivity_titlebar);
        titleBar.setTitleColor(R.color.white);
        View backView = titleBar.findViewById(R.id.left_view);
        backView.setVisibility(View.GONE);
        // When a lock already exists, the title bar shows the settings title. On first setup it is
        // hidden: it keeps its space (INVISIBLE) when the display is taller than 900 pixels and
        // collapses (GONE) otherwise.
        if (lockEnabled) {
            titleBar.setTitle(R.string.app_lock_setting);
            titleBar.useWhiteBack();
        } else {
            WindowManager wm = getWindowManager();
            int height = wm.getDefaultDisplay().getHeight();
            if(height > 900) {
                titleBar.setVisibility(View.INVISIBLE);
            } else {
                titleBar.setVisibility(View.GONE);
            }
        }

        hintText = (TextView) findViewById(R.id.lock_hint_text);
        switchView = findViewById(R.id.lock_switch_click);
        iconView = (ImageView) findViewById(R.id.lock_switch_icon);
        switchView.setOnClickListener(this);

        passwdFragment = new PasswdSettingFragment();
        gestureFragment = new GestureSettingFragment();

        fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // Example: a stored type of 0 shows the password fragment with a hint that points to
        // gestures. A stored 1 or -1 shows the gesture fragment with a hint that points to
        // passwords.
        lockType = lockManager.getLockType();

        if (lockType == 0) {
            transaction.replace(R.id.fragment_holder, passwdFragment);
            hintText.setText(getString(R.string.gesture_setting));
            iconView.setBackgroundResource(R.drawable.ic_gesture_switch);
        } else {
            transaction.replace(R.id.fragment_holder, gestureFragment);
            hintText.setText(getString(R.string.passwd_setting));
            iconView.setBackgroundResource(R.drawable.ic_passwd_switch);
        }
        transaction.commit();


    }

    @Override
    protected void onResume() {
        super.onResume();
        SdkWrapper.checkForceUpdate();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    // Ignore any exception thrown while restoring the saved state
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        try {
            super.onRestoreInstanceState(savedInstanceState);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.lock_switch_click: {
                onSwitchClicked();
                break;
            }
            default:
                break;
        }
    }

    private void onSwitchClicked() {
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // Toggles between the two modes, and lockType tracks which fragment is shown. Starting
        // from -1, the first tap moves to password and sets lockType to 0.
        if (lockType == 0) {
            transaction.replace(R.id.fragment_holder, gestureFragment);
            lockType = 1;

            hintText.setText(getString(R.string.passwd_setting));
            iconView.setBackgroundResource(R.drawable.ic_passwd_switch);

        } else {
            transaction.replace(R.id.fragment_holder, passwdFragment);
            lockType = 0;
            hintText.setText(getString(R.string.gesture_setting));
            iconView.setBackgroundResource(R.drawable.ic_gesture_switch);
        }
        // onCreate creates each fragment once, and they are reused, so each swap puts the same
        // instance back in the holder rather than a new one.
        transaction.commit();

    }


    public final boolean isLockEnabled() {
        return lockEnabled;
    }

    public final void disableLockAndFinish() {
        // Unlike the lock screen's unlock, this finishes at once, with no delay.
        lockManager.setActive(false);
        setResult(RESULT_OK);
        finish();
    }


}
