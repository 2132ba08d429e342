/*
 * Singleton that hands out the service token used by the config requests, caching it in memory and
 * in preferences along with its lifetime and fetch time. getToken answers at once from a fresh
 * cached token. Otherwise, like refreshToken, it queues the caller as a weak listener and starts a
 * fetch unless one is running, guarded by tokenRequested. TokenRequestCallback stores the result,
 * clears the flag and calls notifyListeners, which gives each queued listener the token, or an
 * empty string on failure.
 */
package com.velvilix.mega.internal;

import android.content.Context;
import android.text.TextUtils;

import com.velvilix.mega.LeoMegaConfig;
import com.velvilix.mega.internal.utils.HttpClient2;
import com.velvilix.mega.internal.utils.Preferences;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务器获取的Token的管理类
 */
public class TokenManager {
    private static volatile TokenManager tokenManager;
    Context context;
    /**
     * Weak references, so a listener stays queued only while its owner holds it strongly;
     * addListener and notifyListeners prune dead entries.
     */
    List<WeakReference<TokenListener>> listeners;
    String serviceToken;
    long tokenExpires;
    long tokenTimestamp;
    /**
     * True from claimRequest until TokenRequestCallback finishes, including across its retry, so
     * callers arriving meanwhile only queue and share one response.
     */
    volatile boolean tokenRequested = false;

    private TokenManager(Context context) {
        this.context = context.getApplicationContext();

        serviceToken = Preferences.get(this.context, "key_service_token", "");
        tokenExpires = Preferences.get(this.context, "key_token_expires", 0L);
        tokenTimestamp = Preferences.get(this.context, "key_token_timestamp", 0L);

        listeners = new ArrayList<>();
    }

    public static TokenManager getInstance(final Context context) {
        if (tokenManager == null) {
            synchronized (TokenManager.class) {
                if (tokenManager == null) {
                    tokenManager = new TokenManager(context);
                }
            }
        }
        return tokenManager;
    }

    /**
     * 获取服务器Token
     *
     * @param listener token回调
     */
    public final void getToken(TokenListener listener) {
        long timeDiff = System.currentTimeMillis() - tokenTimestamp;
        // Reuses the token only while its age is above 0 and below three quarters of tokenExpires.
        // With tokenExpires 4000, ages 1 to 2999 reuse it and age 3000 fetches. An age of zero or
        // less, such as a timestamp ahead of the clock, also forces a fetch.
        if (!TextUtils.isEmpty(serviceToken) && timeDiff > 0 && timeDiff < tokenExpires * 3 / 4) {
            // This path calls back synchronously on the caller's thread, before getToken returns.
            listener.onTokenReceived(serviceToken);
        } else {
            addListener(listener);
            if (claimRequest()) {
                fetchToken(1);
            }
        }
    }

    /**
     * 获取新Token
     *
     * @param listener token回调
     */
    public final void refreshToken(TokenListener listener) {
        addListener(listener);
        if (claimRequest()) {
            fetchToken(1);
        }
    }

    /**
     * Synchronized check-and-set, so only one of several concurrent callers goes on to call
     * fetchToken.
     */
    private synchronized boolean claimRequest() {
        if (tokenRequested) {
            return false;
        }
        tokenRequested = true;
        return true;
    }


    void fetchToken(int retryCount) {
        tokenRequested = true;

        String url = RequestType.TOKEN_URL;
        final JSONObject params = new JSONObject();
        try {
            params.put("app_id", LeoMegaConfig.getAppId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpClient2.post(url, "application/json", null, params.toString(), new TokenRequestCallback(this, retryCount));
    }

    /**
     * 通知所有等待中的回调，然后清空回调列表
     *
     * @param token 服务器Token，失败时为空字符串
     */
    void notifyListeners(String token) {
        // Locks the same interned string literal as addListener, so adding and notifying do not
        // interleave. Clearing afterwards means each listener hears at most once per fetch.
        synchronized ("LOCK_LISTENER") {
            Iterator<WeakReference<TokenListener>> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                TokenListener subListener = iterator.next().get();
                if (subListener != null) {
                    subListener.onTokenReceived(token);
                } else {
                    iterator.remove();
                }
            }
            listeners.clear();
        }
    }

    /**
     * 缓存Token到本地
     *
     * @param token     服务器Token
     * @param expires   有效期
     * @param timestamp 获取时间
     */
    void saveToken(String token, long expires, long timestamp) {
        if (!TextUtils.isEmpty(token) && expires > 0 && timestamp > 0) {
            serviceToken = token;
            tokenExpires = expires;
            tokenTimestamp = timestamp;
            Preferences.put(context, "key_service_token", token);
            Preferences.put(context, "key_token_expires", expires);
            Preferences.put(context, "key_token_timestamp", timestamp);
        }
    }

    /**
     * 添加监听回调
     *
     * @param listener token回调
     */
    private synchronized void addListener(TokenListener listener) {
        if (listener != null) {
            synchronized ("LOCK_LISTENER") {
                Iterator<WeakReference<TokenListener>> iterator = listeners.iterator();
                while (iterator.hasNext()) {
                    TokenListener subListener = iterator.next().get();
                    // Identity check: the same listener added twice is kept once and notified
                    // once.
                    if (subListener != null && subListener == listener) {
                        return;
                    } else if (subListener == null) {
                        iterator.remove();
                    }
                }
                listeners.add(new WeakReference<>(listener));
            }
        }
    }

    /**
     * Token管理的回调
     */
    public interface TokenListener {

        /**
         * token接收回调
         *
         * @param serviceToken 服务器Token，获取失败时为空字符串
         */
        void onTokenReceived(final String serviceToken);

    }
}
