/*
 * Runs Facebook login for the account layer. attachActivity replaces any open login activity,
 * reads the Facebook app id from Configuration2 and hands the activity to FacebookLoginHelper.
 * startWebLogin opens an auth web view whose FacebookWebCallback reports the returned code, or an
 * error, back to this service through callbackHolder. Activity results are forwarded to the
 * helper.
 */
package com.velvilix.mega.internal.account.facebook;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.velvilix.mega.AccountManager.SnsType;
import com.velvilix.mega.internal.Configuration2;
import com.velvilix.mega.internal.RequestType;
import com.velvilix.mega.internal.account.LeoMegaAccountService;
import com.velvilix.mega.internal.account.LeoMegaAuthWebView;
import com.velvilix.mega.internal.account.LeoMegaLoginActivity;
import com.velvilix.mega.internal.account.LoginServiceManager;
import com.velvilix.mega.internal.utils.Logger;
import com.velvilix.mega.internal.utils.Utility;

public final class FacebookLoginService extends LeoMegaAccountService
{

    private LeoMegaLoginActivity activity;
    /**
     * The helper and the holder are both built with this instance during field initialisation, so
     * they can call back into this service.
     */
    private FacebookLoginHelper loginHelper = new FacebookLoginHelper(this);
    private FacebookServiceHolder callbackHolder = new FacebookServiceHolder(this);

    public FacebookLoginService(Context context, LoginServiceManager callback)
    {
        super(context, callback);
    }

    @Override
    public final SnsType getSnsType()
    {
        return SnsType.LEO_MEGA_SNS_TYPE_FACEBOOK;
    }

    @Override
    public final String getServiceName()
    {
        return "facebook";
    }

    @Override
    public final void attachActivity(LeoMegaLoginActivity activity)
    {
        // Closes a previous login activity that is still running, so only one login screen stays
        // open per service.
        if (this.activity != null && !this.activity.isFinishing()) {
            this.activity.finish();
        }
        this.activity = activity;
        String appId = Configuration2.getInstance(getContext()).getFacebookAppId();
        // A null or empty app id ends the login with an error. The new activity stays stored, but
        // nothing is launched on it.
        if (Utility.isNullOrEmpty(appId))
        {
            loginError("facebook appid is null");
            return;
        }
        String register = "hasSnsSdkIntegration = " + true;
        Logger.log(Log.INFO, "LeoMegaFacebookService", register, null);
        loginHelper.launchWebLogin(activity, appId);
    }

    @Override
    public final void cancelLogin()
    {
        loginCancel();
    }

    @Override
    public final void handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        loginHelper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final LeoMegaLoginActivity getActivity()
    {
        return activity;
    }

    /**
     * Builds the auth URL from the app id and the redirect URI configured in Configuration2. It
     * then loads that URL in an auth web view on the given activity. The FacebookWebCallback it
     * passes shares callbackHolder, so the web view's result reaches this service.
     */
    public final void startWebLogin(LeoMegaLoginActivity activity, String appId)
    {
        final String url = RequestType.buildFacebookAuthUrl(
                appId,
                Configuration2.getInstance(getContext()).getFacebookRedirectUri());
        LeoMegaAuthWebView.loadAuthWebView(
                activity,
                url,
                "https://.facebook.com", new FacebookWebCallback(callbackHolder));
    }

}
