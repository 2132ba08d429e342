package com.velvilix.mega.internal.account.twitter;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

/**
 * Hands the session from Twitter's own login to the login server as an OAuth login: the access
 * token, with the Twitter user id as the open id.
 */
final class TwitterLoginCallback extends Callback<TwitterSession> {
    private final TwitterLoginHelper helper;

    TwitterLoginCallback(TwitterLoginHelper helper) {
        this.helper = helper;
    }

    @Override
    public void success(Result<TwitterSession> result) {
        TwitterSession session = result.data;
        helper.serviceHolder.loginWithOAuth(session.getAuthToken().token, String.valueOf(session.getUserId()));
    }

    @Override
    public void failure(TwitterException exception) {
        helper.serviceHolder.loginError(exception.getMessage());
    }
}
