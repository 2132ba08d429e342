/*
 * Keeps one process-wide registry holding one login service per supported SNS type, namely
 * Facebook, Weibo and Twitter, and starts LeoMegaLoginActivity for a chosen type. The activity
 * looks its service up here by type. startLogin refuses to start a second login while any
 * registered service still has a live activity.
 */
package com.velvilix.mega.internal.account;

import android.content.Context;
import android.util.Log;

import com.velvilix.mega.AccountManager.SnsType;
import com.velvilix.mega.internal.account.facebook.FacebookLoginService;
import com.velvilix.mega.internal.account.twitter.TwitterLoginService;
import com.velvilix.mega.internal.account.sns.weibo.WeiboService;
import com.velvilix.mega.internal.utils.Logger;

import java.util.HashMap;
import java.util.Map;

public class LoginServiceManager
{
    /**
     * volatile lets the double-checked locking in getInstance hand other threads a fully built
     * instance.
     */
    private static volatile LoginServiceManager instance;
    private Context appContext;
    private Map<SnsType, LeoMegaAccountService> accountServices = new HashMap();

    private LoginServiceManager(Context context)
    {
        this.appContext = context.getApplicationContext();
        this.accountServices.put(SnsType.LEO_MEGA_SNS_TYPE_FACEBOOK, new FacebookLoginService(context, this));
        this.accountServices.put(SnsType.LEO_MEGA_SNS_TYPE_WEIBO, new WeiboService(context, this));
        this.accountServices.put(SnsType.LEO_MEGA_SNS_TYPE_TWITTER, new TwitterLoginService(context, this));
    }

    public static LoginServiceManager getInstance(Context context)
    {
        if (instance == null) {
            synchronized (LoginServiceManager.class)
            {
                if (instance == null) {
                    // Only the first caller's context is used; contexts passed on later calls are
                    // ignored.
                    instance = new LoginServiceManager(context);
                }
            }
        }
        return instance;
    }

    public final LeoMegaAccountService getAccountService(SnsType snsType)
    {
        // A null or unregistered type gives null, which makes LeoMegaLoginActivity report a
        // failure and close.
        return snsType == null ? null : (LeoMegaAccountService)this.accountServices.get(snsType);
    }

    public final boolean startLogin(SnsType snsType)
    {
        boolean isLogging = false;
        // A login counts as running if any service has an attached activity that is not finishing;
        // in that case the method returns false and nothing is launched.
        for (LeoMegaAccountService service : this.accountServices.values())
        {
            LeoMegaLoginActivity activity = service.getActivity();
            if ((activity != null) && (!activity.isFinishing()))
            {
                Logger.log(Log.DEBUG, "LeoMegaLoginHandler", service.getSnsType() + " is logging", null);
                isLogging = true;
                break;
            }
        }
        if (isLogging) {
            return false;
        }
        LeoMegaLoginActivity.start(this.appContext, snsType);

        return true;
    }
}
