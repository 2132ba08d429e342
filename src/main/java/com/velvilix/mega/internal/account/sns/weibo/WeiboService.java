/*
 * Runs the Weibo login flow for a login activity. attachActivity reads the configured app id, then
 * picks one of two paths. It uses the Weibo SDK path when the SDK class can be loaded and the
 * Weibo app is installed. Otherwise it opens a web-view authorization page, whose callbacks reach
 * this service through WeiboAuthListener and the shared holder. Results of the SDK path come back
 * through handleActivityResult, which passes them to the same WeiboSdkAuth instance that started
 * it.
 */
package com.velvilix.mega.internal.account.sns.weibo;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.velvilix.mega.AccountManager;
import com.velvilix.mega.internal.account.LeoMegaAccountService;
import com.velvilix.mega.internal.account.LeoMegaAuthWebView;
import com.velvilix.mega.internal.account.LeoMegaLoginActivity;
import com.velvilix.mega.internal.account.LoginServiceManager;
import com.velvilix.mega.internal.Configuration2;
import com.velvilix.mega.internal.RequestType;
import com.velvilix.mega.internal.utils.Logger;
import com.velvilix.mega.internal.utils.Utility;

/**
 * <b>Summary:</b><br>
 * Service for login with weibo.<br>
 * <b>Details:</b><br>
 * {@link WeiboService} is one of {@link LeoMegaAccountService}, it provide a way to login with weibo.
 */

public final class WeiboService extends LeoMegaAccountService {

    /**
     * Set by attachActivity. An earlier activity that is not already finishing is closed before it
     * is replaced.
     */
    private LeoMegaLoginActivity loginActivity;

    private WeiboSdkAuth sdkAuth = new WeiboSdkAuth(this);

    private WeiboServiceHolder holder = new WeiboServiceHolder(this);

    public WeiboService(Context context, LoginServiceManager manager) {
        super(context, manager);
    }

    @Override
    public AccountManager.SnsType getSnsType() {
        return AccountManager.SnsType.LEO_MEGA_SNS_TYPE_WEIBO;
    }

    @Override
    public String getServiceName() {
        return "weibo";
    }

    /**
     * Detects the SDK by loading one of its classes by name. A ClassNotFoundException means it is
     * absent, and that is logged as an error.
     */
    private static boolean isSdkAvailable() {
        boolean isAvailable = true;
        try {
            Class.forName("com.sina.weibo.sdk.auth.AuthInfo");
        } catch (ClassNotFoundException e) {
            isAvailable = false;
            Logger.log(Log.ERROR, "LeoMegaWeiboService", "don't integrate weibo sdk", null);
        }
        return isAvailable;
    }

    @Override
    public void attachActivity(LeoMegaLoginActivity activity) {
        if (loginActivity != null && !loginActivity.isFinishing()) {
            loginActivity.finish();
        }
        loginActivity = activity;
        String appId = Configuration2.getInstance(getContext()).getWeiboAppId();
        // An empty or null app id ends the flow with a login error before either auth path is
        // tried.
        if (TextUtils.isEmpty(appId)) {
            loginError("weibo app id is null");
            return;
        }

        // Both checks must pass for the SDK path. For example, with the SDK present but the app
        // not installed, the web page is used.
        if (isSdkAvailable() && Utility.isAppInstalled(getContext(), "weibo")) {
            sdkAuth.loadAuthPage(activity, appId);
        } else {
            loadAuthPage(activity, appId);
        }
    }

    /**
     * Builds the authorization URL from the app id and the configured redirect URI. The listener
     * then receives the redirected URL carrying the code.
     */
    public void loadAuthPage(LeoMegaLoginActivity activity, String appId) {
        String redirectUri = Configuration2.getInstance(getContext()).getWeiboRedirectUri();
        String url = RequestType.buildAuthUrl(appId, redirectUri);
        LeoMegaAuthWebView.loadAuthWebView(activity, url, null, new WeiboAuthListener(holder));
    }

    @Override
    public void cancelLogin() {
        loginCancel();
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        sdkAuth.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public LeoMegaLoginActivity getActivity() {
        return loginActivity;
    }

}
