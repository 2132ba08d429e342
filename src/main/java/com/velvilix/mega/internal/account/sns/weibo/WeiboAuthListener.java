/*
 * Turns callbacks from the web-view authorization page into calls on the WeiboService reached
 * through the holder. A URL with a non-empty code parameter starts login with that code, and any
 * other URL reports a login error.
 */
package com.velvilix.mega.internal.account.sns.weibo;

import android.text.TextUtils;

import com.velvilix.mega.internal.account.LeoMegaAuthWebView;
import com.velvilix.mega.internal.utils.Utility;

final class WeiboAuthListener implements LeoMegaAuthWebView.AuthWebViewListener {

    final WeiboServiceHolder holder;

    WeiboAuthListener(WeiboServiceHolder holder) {
        this.holder = holder;
    }

    @Override
    public boolean onOverrideUrl(String url) {
        String code = Utility.getUrlParam(url, "code");
        if (!TextUtils.isEmpty(code)) {
            holder.service.loginWithAccessCode(code);
        } else {
            holder.service.loginError("Code is null");
        }
        // Returns true whether or not a code was found.
        return true;
    }

    @Override
    public void onAuthFailed(String errorMsg) {
        holder.service.loginError("Authorization failed:" + errorMsg);
    }
}
