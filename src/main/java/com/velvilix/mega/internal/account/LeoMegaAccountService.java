/*
 * Serves as the base for each SNS login provider. A subclass runs its provider-specific flow
 * inside LeoMegaLoginActivity, then passes the credentials it obtains to loginWithAccessCode or
 * loginWithOAuth, which exchange them with the server through SnsAuthApi. The server's answer
 * comes back through loginSuccess or loginError, and loginCancel covers the user backing out. All
 * three report to the app, through the account listener or FailureNotifier, and then close
 * whatever activity the subclass returns from getActivity.
 */
package com.velvilix.mega.internal.account;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.velvilix.mega.AccountManager.AccountListener;
import com.velvilix.mega.AccountManager.SnsType;
import com.velvilix.mega.AccountProxy;
import com.velvilix.mega.LeoMegaConfig;
import com.velvilix.mega.internal.FailureNotifier;
import com.velvilix.mega.internal.utils.Logger;

public abstract class LeoMegaAccountService
{
    private Context appContext = null;
    private final LoginServiceManager serviceManager;

    protected LeoMegaAccountService(Context context, LoginServiceManager serviceManager)
    {
        // Holds the application context rather than the caller's, since the LoginServiceManager
        // singleton keeps this service for as long as that instance lives.
        this.appContext = context.getApplicationContext();
        this.serviceManager = serviceManager;
    }

    public abstract LeoMegaLoginActivity getActivity();

    public abstract void attachActivity(LeoMegaLoginActivity paramLeoMegaLoginActivity);

    public final void loginSuccess(AccountProxy accountProxy)
    {
        Logger.log(Log.INFO, "LeoMegaAccountService", "loginSuccess: " + getSnsType(), null);
        AccountListener listener = LeoMegaConfig.getAccountManager().getListener();
        if (listener != null) {
            listener.onSuccess(accountProxy);
        }
        finishLogin();
    }

    public final void loginError(String errorMessage)
    {
        Logger.log(Log.INFO, "LeoMegaAccountService", "loginError: " + getSnsType() + ", " + errorMessage, null);

        // Errors bypass the account listener; the failure goes to FailureNotifier with a proxy
        // that carries only the SNS type.
        FailureNotifier.notifyFailure(new AccountProxy(getSnsType()), errorMessage);
        finishLogin();
    }

    public final void loginCancel()
    {
        Logger.log(Log.INFO, "LeoMegaAccountService", "loginCancel: " + getSnsType(), null);

        AccountListener listener = LeoMegaConfig.getAccountManager().getListener();
        if (listener != null) {
            // A cancel is reported to the listener as a logout, not as an error.
            listener.onLogout();
        }
        finishLogin();
    }

    /**
     * Closes the attached login activity unless there is none or it is already finishing, so a
     * second result for the same login does not finish it twice.
     */
    private void finishLogin()
    {
        LeoMegaLoginActivity activity = getActivity();
        if ((activity != null) && (!activity.isFinishing()))
        {
            Logger.log(Log.INFO, "LeoMegaAccountService", "finishLogin", null);
            activity.finish();
        }
    }

    public abstract void cancelLogin();

    public abstract void handleActivityResult(int requestCode, int resultCode, Intent data);

    public abstract SnsType getSnsType();

    public abstract String getServiceName();

    public final int getRequestCode()
    {
        // Each SNS type gets its own request code, the fixed base plus the enum ordinal, so
        // ordinal 2 gives 6846.
        return 6844 + getSnsType().ordinal();
    }

    public final Context getContext()
    {
        return this.appContext;
    }

    public final void loginWithAccessCode(String accessCode)
    {
        SnsAuthApi.loginWithAccessCode(getSnsType(), getServiceName(), accessCode, new AccountLoginCallback(this));
    }

    public final void loginWithOAuth(String accessToken, String openId)
    {
        SnsAuthApi.loginWithOAuth(getSnsType(), getServiceName(), accessToken, openId, new CodeLoginCallback(this));
    }
}
