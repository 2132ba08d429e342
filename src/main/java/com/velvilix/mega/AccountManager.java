package com.velvilix.mega;

import android.content.Context;

import com.velvilix.mega.internal.account.LoginServiceManager;

/**
 * 账号管理类，单例
 * 管理登录相关接口，以及账号回调
 */
public class AccountManager {

    private static volatile AccountManager accountManager;
    private Context context;

    /**
     * May be null. FailureNotifier checks for null before calling it.
     */
    private AccountListener listener = null;
    private AccountManager.Callback extraCallback = null;

    /**
     * Keeps the application context rather than the caller's, so the singleton does not hold on to
     * an activity.
     */
    private AccountManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * 获取AccountManager单例
     *
     * @param context 上下文对象
     * @return AccountManager单例
     */
    public static AccountManager getInstance(final Context context) {
        // Only the context from the first call is used. The argument on later calls is ignored.
        if (accountManager == null) {
            synchronized (AccountManager.class) {
                if (accountManager == null) {
                    accountManager = new AccountManager(context);
                }
            }
        }
        return accountManager;
    }

    public final AccountListener getListener() {
        return listener;
    }

    /**
     * 设置账号回调
     *
     * @param listener 账号回调方法
     */
    public final void setListener(final AccountListener listener) {
        this.listener = listener;
    }

    /**
     * 校验账号信息
     *
     * @param snsType 登录的第三方平台类型
     * @return 验证结果
     */
    public final boolean verifyAccount(final SnsType snsType) {
        // The result is whatever startLogin returns for this platform type.
        final LoginServiceManager loginServiceManager = LoginServiceManager.getInstance(context);
        return loginServiceManager.startLogin(snsType);
    }

    /**
     * 额外的登录回调接口
     */
    public interface Callback {
    }

    /**
     * 账号相关回调
     */
    public interface AccountListener {
        /**
         * 账号登录成功回调
         *
         * @param accountProxy 账号实体对象
         */
        void onSuccess(final AccountProxy accountProxy);

        /**
         * 账号登录失败回调
         *
         * @param accountProxy 账号实体对象
         * @param exception    错误原因
         */
        void onFailure(final AccountProxy accountProxy, final MegaException exception);

        /**
         * 退出登录回调
         */
        void onLogout();
    }

    /**
     * 第三方平台类型
     * <li>LEO_MEGA_SNS_TYPE_FACEBOOK --Facebook社交平台</li> <li>LEO_MEGA_SNS_TYPE_TWITTER --Twitter社交平台</li>
     * <li>LEO_MEGA_SNS_TYPE_WEIBO --Weibo社交平台</li>
     * <li>LEO_MEGA_SNS_TYPE_WEIXIN --Weixin社交平台</li>
     */
    public enum SnsType {
        /**
         * LEO_MEGA_SNS_TYPE_LEO has no entry in the list above. Ordinals follow declaration order,
         * so inserting a constant shifts the values of the ones after it.
         */
        LEO_MEGA_SNS_TYPE_LEO,
        /**
         * Facebook社交平台类型
         */
        LEO_MEGA_SNS_TYPE_FACEBOOK,
        /**
         * Twitter社交平台类型
         */
        LEO_MEGA_SNS_TYPE_TWITTER,
        /**
         * Weixin社交平台类型
         */
        LEO_MEGA_SNS_TYPE_WEIXIN,
        /**
         * Weibo社交平台类型
         */
        LEO_MEGA_SNS_TYPE_WEIBO
    }
}
