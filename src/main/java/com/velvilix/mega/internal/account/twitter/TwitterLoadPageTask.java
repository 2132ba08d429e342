/*
 * Loads the Twitter authorisation page for a request token inside an auth web view. Its
 * TwitterOauthCallback carries the consumer secret needed for the later verifier exchange.
 */
package com.velvilix.mega.internal.account.twitter;

import com.velvilix.mega.internal.RequestType;
import com.velvilix.mega.internal.account.LeoMegaAuthWebView;
import com.velvilix.mega.internal.account.LeoMegaLoginActivity;

final class TwitterLoadPageTask implements Runnable
{
    final TwitterTokenCallback owner;
    final String requestToken;

    TwitterLoadPageTask(final TwitterTokenCallback owner, final String requestToken)
    {
        this.owner = owner;
        this.requestToken = requestToken;
    }

    @Override
    public final void run()
    {
        // The service's holder and activity are read when the task runs, not when it is built, so
        // an activity attached in between is the one used.
        final TwitterServiceHolder holder = owner.service.holder;
        final LeoMegaLoginActivity activity = this.owner.service.activity;
        final String url = RequestType.buildTwitterAuthUrl(requestToken);
        final String consumerSecret = this.owner.consumerSecret;
        LeoMegaAuthWebView.loadAuthWebView(activity, url,
                "https://.twitter.com",
                new TwitterOauthCallback(holder, consumerSecret));
    }

}
