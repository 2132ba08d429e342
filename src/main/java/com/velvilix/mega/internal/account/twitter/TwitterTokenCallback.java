/*
 * Receives the OAuth 1 request token and chooses how to continue Twitter login. When the Twitter
 * SDK class is present and the app check passes, it uses SDK login; otherwise it loads the web
 * authorisation page. An empty token, or an activity that is missing or finishing, ends the login
 * with an error.
 */
package com.velvilix.mega.internal.account.twitter;

import android.text.TextUtils;

import com.velvilix.mega.internal.account.SnsAuthApi;
import com.velvilix.mega.internal.utils.Utility;

final class TwitterTokenCallback implements SnsAuthApi.OAuth1Callback
{
    final TwitterLoginService service;
    final String consumerKey;
    final String consumerSecret;

    TwitterTokenCallback(final TwitterLoginService service, final String consumerKey,
            final String consumerSecret)
    {
        super();
        this.service = service;
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
    }

    @Override
    public final void onToken(final String requestToken)
    {
        if (TextUtils.isEmpty(requestToken))
        {
            service.loginError("requestToken cannot be null");
        }
        else if (service.activity == null || service.activity.isFinishing())
        {
            service.loginError("twitter login activity is finished");
        }
        else
        {
            // Both conditions are needed for SDK login; if either fails, the web page path is
            // used.
            if (TwitterLoginService.finishLogin()
                    && Utility.isAppInstalled(service.getContext(), "twitter"))
            {
                service.loginHelper.startLogin(service.activity, consumerKey, consumerSecret);
            }
            else
            {
                // runOnUiThread runs the task on the activity's UI thread, where the web view has
                // to be created.
                service.activity.runOnUiThread(new TwitterLoadPageTask(this, requestToken));
            }
        }
    }

    @Override
    public final void onError(final String reason)
    {
        service.loginError(reason);
    }

}
