/*
 * Guards the app behind a lock screen. onCreate asks the lock manager for the stored lock type and
 * places a password or gesture fragment in the fragment holder. unlockAndFinish, when called,
 * marks the lock inactive and closes the screen with RESULT_OK after a short delay.
 */
package com.leo.privacyshare.ui.activity;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RelativeLayout;

import com.leo.privacyshare.R;
import com.leo.privacyshare.fragment.GestureLockFragment;
import com.leo.privacyshare.fragment.LockFragment;
import com.leo.privacyshare.fragment.PasswdLockFragment;
import com.leo.privacyshare.manager.LockManager;
import com.leo.privacyshare.manager.ManagerFactory;
import com.leo.privacyshare.sdk.SdkWrapper;
import com.leo.privacyshare.utils.AppLog;
import com.leo.privacyshare.widget.CommonTitleBar;

public class LockScreenActivity extends BaseFragmentActivity implements View.OnClickListener {

    private LockManager lockManager;
    private LockFragment lockFragment;
    private RelativeLayout contentLayout;
    private CommonTitleBar titleBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Times how long inflating the layout and fetching the lock manager take, and logs the
        // result in elapsed milliseconds.
        long begin = SystemClock.elapsedRealtime();
        setContentView(R.layout.lock_screen_activity);

        lockManager = (LockManager) ManagerFactory.get("mgr_lock");
        long off = SystemClock.elapsedRealtime() - begin;
        AppLog.debug("LockScreenActivity", "TsCost, onCreate..." + off);

        contentLayout = (RelativeLayout) findViewById(R.id.content_layout);
        titleBar = (CommonTitleBar) findViewById(R.id.mainactivity_titlebar);
        View backView = titleBar.findViewById(R.id.left_view);
        // On this screen the title bar shows no back arrow and no title.
        backView.setVisibility(View.GONE);
        titleBar.setTitle("");
        titleBar.useWhiteBack();
        // lock type 0 is password, anything else is gesture
        if (lockManager.getLockType() == 0) {
            lockFragment = new PasswdLockFragment();
        } else {
            lockFragment = new GestureLockFragment();
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.fragment_holder, lockFragment);
        transaction.commit();
    }

    public final void unlockAndFinish() {
        // The lock is marked inactive at once. setResult and finish run 100 ms later on the UI
        // thread, through a Runnable posted to the content layout.
        lockManager.setActive(false);
        contentLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                setResult(RESULT_OK);
                finish();
            }
        }, 100);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to the lock screen from elsewhere also runs the
        // forced-update check.
        SdkWrapper.checkForceUpdate();
    }
}
