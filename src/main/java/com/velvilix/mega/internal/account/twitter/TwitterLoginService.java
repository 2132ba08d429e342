/*
 * Runs Twitter login with OAuth 1. attachActivity checks the consumer key and secret and asks
 * SnsAuthApi for a request token. TwitterTokenCallback then starts either SDK login or a web page,
 * and later callbacks reach loginSuccess or loginError on this service. Its activity, loginHelper
 * and holder fields are package-private so that those callbacks can read them.
 */
package com.velvilix.mega.internal.account.twitter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.velvilix.mega.AccountManager.SnsType;
import com.velvilix.mega.internal.Configuration2;
import com.velvilix.mega.internal.account.LeoMegaAccountService;
import com.velvilix.mega.internal.account.LeoMegaLoginActivity;
import com.velvilix.mega.internal.account.LoginServiceManager;
import com.velvilix.mega.internal.account.SnsAuthApi;
import com.velvilix.mega.internal.utils.Logger;

public final class TwitterLoginService extends LeoMegaAccountService
{

    /**
     * Null until attachActivity runs; TwitterTokenCallback checks it before starting any login UI.
     */
    LeoMegaLoginActivity activity;
    TwitterLoginHelper loginHelper = new TwitterLoginHelper(this);
    TwitterServiceHolder holder = new TwitterServiceHolder(this);

    public TwitterLoginService(Context context, LoginServiceManager callback)
    {
        super(context, callback);
    }

    @Override
    public final SnsType getSnsType()
    {
        return SnsType.LEO_MEGA_SNS_TYPE_TWITTER;
    }

    @Override
    public final String getServiceName()
    {
        return "twitter";
    }

    // Returns whether the Twitter SDK is on the classpath.
    public static boolean finishLogin()
    {
        boolean isOk = true;
        // Class.forName throws ClassNotFoundException when the class is absent, which turns the
        // result false and logs an error; any other outcome returns true.
        try {
            Class.forName("com.twitter.sdk.android.core.TwitterAuthConfig");
        } catch (ClassNotFoundException e) {
            isOk = false;
            Logger.log(Log.ERROR, "LeoMegaTwitterService", "don't integrate twitter sdk", null);
        }

        return isOk;
    }

    @Override
    public final void attachActivity(LeoMegaLoginActivity activity)
    {
        // Finishes an earlier login activity that is still open before replacing it.
        if (this.activity != null && !this.activity.isFinishing()) {
            this.activity.finish();
        }
        this.activity = activity;
        String cosumerKey = Configuration2.getInstance(getContext()).getTwitterAppId();
        String cosumerSecret = Configuration2.getInstance(getContext()).getTwitterAppSecret();
        // A missing key or secret ends the login with an error before any network request is made.
        if (TextUtils.isEmpty(cosumerKey) || TextUtils.isEmpty(cosumerSecret))
        {
            loginError("twitter appid or secret cannot be null");
            return;
        }
        else
        {
            // The key and secret travel in TwitterTokenCallback so the next step can use them.
            SnsAuthApi.requestOAuth1Token(SnsType.LEO_MEGA_SNS_TYPE_TWITTER, "twitter",
                    new TwitterTokenCallback(this, cosumerKey, cosumerSecret));
        }
    }

    @Override
    public final void cancelLogin()
    {
        loginCancel();
    }

    @Override
    public final void handleActivityResult(final int requestCode, final int resultCode,
            final Intent data)
    {
        // Only SDK-based login needs activity results; the helper ignores them when its button was
        // never created.
        loginHelper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final LeoMegaLoginActivity getActivity()
    {
        return activity;
    }
}
