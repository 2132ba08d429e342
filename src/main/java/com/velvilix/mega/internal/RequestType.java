package com.velvilix.mega.internal;

import android.net.Uri;

/**
 * Addresses of the login server's calls and of the platforms' authorization pages, which the
 * login server fronts.
 */
public final class RequestType {
    private static final String SERVER = "https://mega.service.example";

    public static final String TOKEN_URL = SERVER + "/sdk/token";
    public static final String CONFIG_URL = SERVER + "/sdk/config";
    public static final String ACCESS_CODE = SERVER + "/sns/login/access_code";
    public static final String OAUTH = SERVER + "/sns/login/oauth";
    public static final String OAUTH1_VERIFIER = SERVER + "/sns/login/oauth1_verifier";
    public static final String OAUTH1_REQUEST_TOKEN = SERVER + "/sns/oauth1/request_token";

    private RequestType() {
    }

    /**
     * Facebook's page redirects to redirectUri with ?code=.
     */
    public static String buildFacebookAuthUrl(String appId, String redirectUri) {
        return codeUrl(SERVER + "/auth/facebook", appId, redirectUri);
    }

    /**
     * Twitter's page redirects with oauth_token and oauth_verifier.
     */
    public static String buildTwitterAuthUrl(String requestToken) {
        return Uri.parse(SERVER + "/auth/twitter").buildUpon()
                .appendQueryParameter("oauth_token", requestToken).build().toString();
    }

    /**
     * Weibo's page redirects to redirectUri with ?code=.
     */
    public static String buildAuthUrl(String appId, String redirectUri) {
        return codeUrl(SERVER + "/auth/weibo", appId, redirectUri);
    }

    private static String codeUrl(String page, String appId, String redirectUri) {
        return Uri.parse(page).buildUpon()
                .appendQueryParameter("client_id", appId)
                .appendQueryParameter("redirect_uri", redirectUri)
                .appendQueryParameter("response_type", "code").build().toString();
    }
}
