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
     * Always sets app_id and service_token. The sns object is added only for a non-null request,
     * and null fields are left out. Example:
     * {"app_id":…,"service_token":…,"sns":{"name":…,"access_code":…}}.
     */
    static String buildRequestBody(LoginRequest request, String serviceToken)
    {
        JSONObject localJSONObject1 = new JSONObject();
        try
        {
            localJSONObject1.put("app_id", LeoMegaConfig.getAppId());
            localJSONObject1.put("service_token", serviceToken);
            if (request != null)
            {
                JSONObject localJSONObject2 = new JSONObject();
                localJSONObject2.put("name", request.snsAccount);
                if (request.accessToken != null) {
                    localJSONObject2.put("access_token", request.accessToken);
                }
                if (request.accessCode != null) {
                    localJSONObject2.put("access_code", request.accessCode);
                }
                if (request.openId != null) {
                    localJSONObject2.put("open_id", request.openId);
                }
                if (request.tokenSecret != null) {
                    localJSONObject2.put("token_secret", request.tokenSecret);
                }
                if (request.requestToken != null) {
                    localJSONObject2.put("request_token", request.requestToken);
                }
                if (request.verifier != null) {
                    localJSONObject2.put("verifier", request.verifier);
                }
                localJSONObject1.put("sns", localJSONObject2);
            }
        }
        catch (JSONException localJSONException)
        {
            localJSONException.printStackTrace();
        }
        return localJSONObject1.toString();
    }

    public static void loginWithAccessCode(SnsType snsType, String snsAccount, String accessCode, LoginCallback callback)
    {
        // The first constructor argument is the URL the request is posted to.
        LoginRequest localLoginRequest = new LoginRequest(RequestType.ACCESS_CODE, snsType, snsAccount);
        localLoginRequest.accessCode = accessCode;
        sendLoginRequest(localLoginRequest, callback);
    }

    public static void loginWithOAuth(SnsType snsType, String snsAccount, String accessToken, String openId, LoginCallback callback)
    {
        LoginRequest localLoginRequest = new LoginRequest(RequestType.OAUTH, snsType, snsAccount);
        localLoginRequest.accessToken = accessToken;
        localLoginRequest.openId = openId;
        sendLoginRequest(localLoginRequest, callback);
    }

    public static void loginWithOAuth1Verifier(SnsType snsType, String snsAccount, String requestToken, String tokenSecret, String verifier, LoginCallback callback)
    {
        LoginRequest localLoginRequest = new LoginRequest(RequestType.OAUTH1_VERIFIER, snsType, snsAccount);
        localLoginRequest.requestToken = requestToken;
        localLoginRequest.tokenSecret = tokenSecret;
        localLoginRequest.verifier = verifier;
        sendLoginRequest(localLoginRequest, callback);
    }

    /**
     * Every login first obtains a service token. The POST happens only in the token listener, so
     * nothing is sent without a token.
     */
    private static void sendLoginRequest(LoginRequest request, LoginCallback callback)
    {
        TokenManager.getInstance(LeoMegaConfig.getContext()).getToken(new ServiceTokenLoginCallback(request, callback));
    }

    /**
     * Sends only app_id, service_token and sns.name, because no credential fields are set on this
     * request.
     */
    public static void requestOAuth1Token(SnsType snsType, String snsAccount, OAuth1Callback callback)
    {
        LoginRequest localLoginRequest = new LoginRequest(RequestType.OAUTH1_REQUEST_TOKEN, snsType, snsAccount);
        TokenManager.getInstance(LeoMegaConfig.getContext()).getToken(new OAuth1TokenCallback(localLoginRequest, callback));
    }

    /**
     * onToken receives the request token only.
     */
    public static abstract interface OAuth1Callback
    {
        public abstract void onToken(String paramString);

        public abstract void onError(String paramString);
    }

    public static abstract interface LoginCallback
    {
        public abstract void onSuccess(AccountProxy paramAccountProxy);

        public abstract void onError(String paramString);
    }

    /**
     * Mutable holder. Fields that stay null are omitted from the JSON body.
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

        public LoginRequest(String url, SnsType type, String account)
        {
            this.requestUrl = url;
            this.snsType = type;
            this.snsAccount = account;
        }
    }
}
