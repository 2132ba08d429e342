/*
 * Turns the outcome of the Facebook auth web view into a login result on the held service. A URL
 * carrying a non-empty code parameter starts a code login, and anything else reports an error.
 */
package com.velvilix.mega.internal.account.facebook;

import android.text.TextUtils;

import com.velvilix.mega.internal.account.LeoMegaAuthWebView;
import com.velvilix.mega.internal.utils.Utility;

final class FacebookWebCallback implements LeoMegaAuthWebView.Callback
{

    final FacebookServiceHolder holder;

    FacebookWebCallback(final FacebookServiceHolder holder)
    {
        super();
        this.holder = holder;
    }

    @Override
    public final boolean shouldOverrideUrl(final String url)
    {
        // For a URL such as "...?code=abc", temp is "abc". A URL with no code parameter, or an
        // empty one, takes the error branch.
        final String temp = Utility.getUrlParam(url, "code");
        if (TextUtils.isEmpty(temp))
        {
            holder.service.loginError("facebook code is null");
        }
        else
        {
            holder.service.loginWithAccessCode(temp);
        }
        // Returns true on both branches, so every URL handed to this callback is treated as
        // handled here.
        return true;
    }

    @Override
    public final void onError(final String reason)
    {
        holder.service.loginError(reason);
    }

}
