/*
 * Provides the entry points for exchanging SNS credentials with the server. Each login method
 * packs its credentials into a LoginRequest and calls sendLoginRequest, which first asks
 * TokenManager for a service token. ServiceTokenLoginCallback then posts the JSON from
 * buildRequestBody, and LoginResponseCallback turns the reply into an AccountProxy.
 * requestOAuth1Token follows the same path through OAuth1TokenCallback and OAuth1ResponseCallback
 * but yields a request token instead of an account. All results arrive asynchronously through the
 * two callback interfaces declared here.
 */
package com.velvilix.mega.internal.account;

import com.velvilix.mega.AccountManager.SnsType;
import com.velvilix.mega.AccountProxy;
import com.velvilix.mega.LeoMegaConfig;
import com.velvilix.mega.internal.RequestType;
import com.velvilix.mega.internal.TokenManager;

import org.json.JSONException;
import org.json.JSONObject;

public final class SnsAuthApi
{
    /**
     * For an access-code login the body looks like {app_id, service_token, sns: {name,
     * access_code}}. Only credential fields that are non-null are written, so each request kind
     * sends just its own fields. A null request gives a body without the sns object.
     */
    static String buildRequestBody(LoginRequest request, String serviceToken)
    {
        JSONObject body = new JSONObject();
        try
        {
            body.put("app_id", LeoMegaConfig.getAppId());
            body.put("service_token", serviceToken);
            if (request != null)
            {
                JSONObject sns = new JSONObject();
                sns.put("name", request.snsAccount);
                if (request.accessToken != null) {
                    sns.put("access_token", request.accessToken);
                }
                if (request.accessCode != null) {
                    sns.put("access_code", request.accessCode);
                }
                if (request.openId != null) {
                    sns.put("open_id", request.openId);
                }
                if (request.tokenSecret != null) {
                    sns.put("token_secret", request.tokenSecret);
                }
                if (request.requestToken != null) {
                    sns.put("request_token", request.requestToken);
                }
                if (request.verifier != null) {
                    sns.put("verifier", request.verifier);
                }
                body.put("sns", sns);
            }
        }
        catch (JSONException e)
        {
            // The exception is only printed, and whatever was added before it is still returned
            // and posted as the body.
            e.printStackTrace();
        }
        return body.toString();
    }

    public static void loginWithAccessCode(SnsType snsType, String snsAccount, String accessCode, LoginCallback callback)
    {
        // The RequestType constant becomes the request's requestUrl, which is where the body is
        // later posted.
        LoginRequest request = new LoginRequest(RequestType.ACCESS_CODE, snsType, snsAccount);
        request.accessCode = accessCode;
        sendLoginRequest(request, callback);
    }

    public static void loginWithOAuth(SnsType snsType, String snsAccount, String accessToken, String openId, LoginCallback callback)
    {
        LoginRequest request = new LoginRequest(RequestType.OAUTH, snsType, snsAccount);
        request.accessToken = accessToken;
        request.openId = openId;
        sendLoginRequest(request, callback);
    }

    public static void loginWithOAuth1Verifier(SnsType snsType, String snsAccount, String requestToken, String tokenSecret, String verifier, LoginCallback callback)
    {
        LoginRequest request = new LoginRequest(RequestType.OAUTH1_VERIFIER, snsType, snsAccount);
        request.requestToken = requestToken;
        request.tokenSecret = tokenSecret;
        // The sns object then carries request_token, token_secret and verifier together.
        request.verifier = verifier;
        sendLoginRequest(request, callback);
    }

    private static void sendLoginRequest(LoginRequest request, LoginCallback callback)
    {
        // Nothing is posted until TokenManager delivers a service token to
        // ServiceTokenLoginCallback.
        TokenManager.getInstance(LeoMegaConfig.getContext()).getToken(new ServiceTokenLoginCallback(request, callback));
    }

    public static void requestOAuth1Token(SnsType snsType, String snsAccount, OAuth1Callback callback)
    {
        LoginRequest request = new LoginRequest(RequestType.OAUTH1_REQUEST_TOKEN, snsType, snsAccount);
        TokenManager.getInstance(LeoMegaConfig.getContext()).getToken(new OAuth1TokenCallback(request, callback));
    }

    public static abstract interface OAuth1Callback
    {
        public abstract void onToken(String requestToken);

        public abstract void onError(String errorMessage);
    }

    public static abstract interface LoginCallback
    {
        public abstract void onSuccess(AccountProxy accountProxy);

        public abstract void onError(String errorMessage);
    }

    /**
     * A mutable carrier shared by all request kinds; any field a kind does not set stays null and
     * is left out by buildRequestBody, and snsType is read back when the AccountProxy is built.
     */
    public static final class LoginRequest
    {
        SnsType snsType = null;
        public String accessCode;
        public String accessToken;
        public String openId;
        public String requestToken;
        public String requestUrl = null;
        public String snsAccount = null;
        public String tokenSecret;
        public String verifier;

        /**
         * url is where the body is posted, account is sent as sns.name, and type is kept for the
         * resulting AccountProxy.
         */
        public LoginRequest(String url, SnsType type, String account)
        {
            this.requestUrl = url;
            this.snsType = type;
            this.snsAccount = account;
        }
    }
}
