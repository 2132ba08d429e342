package com.velvilix.mega.internal.account.facebook;

import android.content.Intent;

import com.velvilix.mega.internal.account.LeoMegaLoginActivity;

/**
 * Facebook login runs through the web authorization page, whose code comes back through the web
 * view, so no activity result belongs to it.
 */
final class FacebookLoginHelper {
    private final FacebookLoginService service;

    FacebookLoginHelper(FacebookLoginService service) {
        this.service = service;
    }

    void launchWebLogin(LeoMegaLoginActivity activity, String appId) {
        service.startWebLogin(activity, appId);
    }

    void handleActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
