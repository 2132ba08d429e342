package com.velvilix.mega.internal.account.sns.weibo;

import android.content.Intent;

import com.velvilix.mega.internal.account.LeoMegaLoginActivity;

/**
 * The Weibo SDK is not part of this build, so authorization goes through Weibo's web page, whose
 * code comes back through the web view rather than as an activity result.
 */
final class WeiboSdkAuth {
    private final WeiboService service;

    WeiboSdkAuth(WeiboService service) {
        this.service = service;
    }

    void loadAuthPage(LeoMegaLoginActivity activity, String appId) {
        service.loadAuthPage(activity, appId);
    }

    void handleActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
