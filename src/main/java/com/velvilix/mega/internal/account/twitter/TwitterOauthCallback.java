/*
 * Reads the Twitter authorisation redirect in the web view. It extracts oauth_token and
 * oauth_verifier from the query and exchanges them, with the consumer secret, through SnsAuthApi.
 * TwitterOauthResultCallback then reports the outcome to the service.
 */
package com.velvilix.mega.internal.account.twitter;

import android.text.TextUtils;

import com.velvilix.mega.AccountManager.SnsType;
import com.velvilix.mega.internal.account.LeoMegaAuthWebView;
import com.velvilix.mega.internal.account.SnsAuthApi;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

final class TwitterOauthCallback implements LeoMegaAuthWebView.Callback
{

    final TwitterServiceHolder holder;
    final String consumerSecret;

    TwitterOauthCallback(TwitterServiceHolder holder, final String consumerSecret)
    {
        super();
        this.holder = holder;
        this.consumerSecret = consumerSecret;
    }

    @Override
    public final boolean shouldOverrideUrl(final String url)
    {
        // An empty URL is reported as an error and still returns true.
        if (TextUtils.isEmpty(url))
        {
            holder.service.loginError("twitter auth callback url is null!!!");
            return true;
        }

        String oauthToken = null;
        String oauthVerifier = null;
        final URI uri;
        try {
            uri = new URI(url);
            final List<NameValuePair> params = URLEncodedUtils.parse(uri, "UTF-8");

            if ((params != null) && (params.size() > 0)) {
                for (final NameValuePair withToken : params) {
                    if (TextUtils.equals(withToken.getName(), "oauth_token")) {
                        oauthToken = withToken.getValue();
                    }
                    oauthVerifier = TextUtils.equals(withToken.getName(), "oauth_verifier") ? withToken.getValue() : oauthVerifier;
                }
            }

        } catch (URISyntaxException e) {
            // A malformed URL leaves both values null, so the check below reports the error.
            e.printStackTrace();
        }
        // Both parts are required; either one being missing or empty ends the login with an error.
        if (TextUtils.isEmpty(oauthToken) || TextUtils.isEmpty(oauthVerifier))
        {
            holder.service.loginError("OauthToken or oauthVerifier cannot be null.");
            return true;
        }
        SnsType snsType = SnsType.LEO_MEGA_SNS_TYPE_TWITTER;
        TwitterLoginService twitterLoginService = holder.service;
        SnsAuthApi.loginWithOAuth1Verifier(snsType, "twitter",
                oauthToken, consumerSecret, oauthVerifier,
                new TwitterOauthResultCallback(this));
        // Every path returns true, so the web view never loads the redirect itself.
        return true;
    }

    @Override
    public final void onError(final String reason)
    {
        holder.service.loginError("Authorization failed:" + reason);
    }

}
