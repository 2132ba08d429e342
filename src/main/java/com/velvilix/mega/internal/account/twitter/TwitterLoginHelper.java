/*
 * Starts Twitter login through the Twitter SDK. It sets up Fabric with the consumer key and
 * secret, then clicks a login button created in code, whose result goes to TwitterLoginCallback.
 * Activity results must be passed back through handleActivityResult so the button can finish the
 * flow.
 */
package com.velvilix.mega.internal.account.twitter;

import android.content.Intent;

import com.velvilix.mega.internal.account.LeoMegaLoginActivity;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import io.fabric.sdk.android.Fabric;

public final class TwitterLoginHelper {
    public LeoMegaLoginActivity activity;
    private TwitterLoginButton loginButton;
    TwitterLoginService serviceHolder;

    protected TwitterLoginHelper(TwitterLoginService serviceHolder) {
        this.serviceHolder = serviceHolder;
    }

    public final void startLogin(LeoMegaLoginActivity activity, String consumerKey, String consumerSecret) {
        this.activity = activity;
        TwitterAuthConfig authConfig = new TwitterAuthConfig(consumerKey, consumerSecret);
        Fabric.with(this.activity, new Twitter(authConfig));
        // The button is created only to drive the SDK login; it is not placed in a layout.
        loginButton = new TwitterLoginButton(this.activity);
        loginButton.setCallback(new TwitterLoginCallback(this));
        loginButton.performClick();
    }

    public final void handleActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        // loginButton is null until startLogin has run, for example when login went through the
        // web page, and then results are ignored.
        if (loginButton != null) {
            loginButton.onActivityResult(requestCode, resultCode, data);
        }
    }
}
