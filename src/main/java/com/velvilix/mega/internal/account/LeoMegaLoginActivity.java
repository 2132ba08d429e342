/*
 * Hosts one SNS login. start launches it with the SNS type as an extra. onCreate looks up that
 * type's service in LoginServiceManager and attaches itself to it, and from then on back-key
 * presses and activity results go to that service. The type is saved across recreation so the same
 * service is found again. If no service is found, the failure is reported and the activity closes
 * at once. A service can register its container and web view through setViews so that onDestroy
 * releases them.
 */
package com.velvilix.mega.internal.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.velvilix.mega.AccountManager.SnsType;
import com.velvilix.mega.AccountProxy;
import com.velvilix.mega.internal.FailureNotifier;
import com.velvilix.mega.internal.utils.Logger;

public class LeoMegaLoginActivity
        extends Activity
{
    private ViewGroup container;
    private SnsType snsType = null;
    private LeoMegaAccountService accountService = null;
    private LeoMegaAuthWebView webView;

    public static void start(Context context, SnsType snsType)
    {
        Intent intent = new Intent(context, LeoMegaLoginActivity.class);
        Bundle extras = new Bundle();
        extras.putSerializable("key_sns_type", snsType);
        intent.putExtras(extras);
        // Needed because callers such as LoginServiceManager.startLogin pass the application
        // context, not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Logger.log(Log.DEBUG, "LeoMegaLoginActivity", "onCreate", null);
        // A recreated instance reads the type from the state written by onSaveInstanceState, and a
        // fresh instance reads it from the launch extras, because both use the same key.
        if (savedInstanceState != null) {
            this.snsType = ((SnsType)savedInstanceState.getSerializable("key_sns_type"));
        } else {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                this.snsType = ((SnsType)extras.getSerializable("key_sns_type"));
            }
        }
        if (this.snsType != null) {
            this.accountService = LoginServiceManager.getInstance(this).getAccountService(this.snsType);
        }
        // A missing or unregistered type leaves accountService null, and the failure proxy then
        // carries whatever type was read, possibly null.
        if (this.accountService == null)
        {
            FailureNotifier.notifyFailure(new AccountProxy(this.snsType), "get AccountService failed");
            finish();
        }
        else
        {
            this.accountService.attachActivity(this);
        }
    }

    protected void onSaveInstanceState(Bundle outState)
    {
        if (this.snsType != null) {
            outState.putSerializable("key_sns_type", this.snsType);
        }
        super.onSaveInstanceState(outState);
    }

    public boolean dispatchKeyEvent(KeyEvent event)
    {
        boolean bool = true;
        if (this.accountService != null) {
            // Action 0 is KeyEvent.ACTION_DOWN and key code 4 is KEYCODE_BACK: a back press
            // becomes a login cancel and returns true, so the default back handling never runs for
            // it; the matching key-up still goes to super.
            if ((event.getAction() == 0) && (event.getKeyCode() == 4)) {
                this.accountService.cancelLogin();
            } else
            {
                bool = super.dispatchKeyEvent(event);
            }
        } else {
            bool = super.dispatchKeyEvent(event);
        }
        return bool;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (this.accountService != null) {
            // Results from screens the service launched go to the service, which can match them
            // against getRequestCode.
            this.accountService.handleActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    protected void onDestroy()
    {
        Logger.log(Log.DEBUG, "LeoMegaLoginActivity", "onDestroy", null);
        // Views are detached before the web view is released; both fields stay null unless a
        // service called setViews.
        if (this.container != null) {
            this.container.removeAllViews();
        }
        if (this.webView != null) {
            this.webView.releaseWebView();
        }
        super.onDestroy();
    }

    public final void setViews(ViewGroup container, LeoMegaAuthWebView webView)
    {
        this.container = container;
        this.webView = webView;
    }
}
