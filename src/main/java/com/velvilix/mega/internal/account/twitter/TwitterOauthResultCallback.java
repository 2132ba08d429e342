/*
 * Forwards the result of the OAuth verifier exchange to the Twitter service, as success with the
 * account or as an error.
 */
package com.velvilix.mega.internal.account.twitter;

import com.velvilix.mega.AccountProxy;
import com.velvilix.mega.internal.account.SnsAuthApi;

final class TwitterOauthResultCallback implements SnsAuthApi.LoginCallback
{
    final TwitterOauthCallback oauthCallback;

    TwitterOauthResultCallback(final TwitterOauthCallback oauthCallback)
    {
        super();
        this.oauthCallback = oauthCallback;
    }

    @Override
    public final void onSuccess(final AccountProxy info)
    {
        oauthCallback.holder.service.loginSuccess(info);
    }

    @Override
    public final void onError(final String reason)
    {
        oauthCallback.holder.service.loginError(reason);
    }

}
