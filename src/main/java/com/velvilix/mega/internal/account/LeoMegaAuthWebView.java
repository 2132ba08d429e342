/*
 * Builds a full-screen web view inside the login activity, clears the platform's cookies, then
 * loads the authorization page. Every navigation and every load error goes to a Callback, and the
 * AuthWebViewListener overload adapts a listener to that Callback. The activity receives the
 * container and this client through setViews, so it can later call releaseWebView to stop, detach
 * and destroy the web view.
 */
package com.velvilix.mega.internal.account;

import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/**
 * Shows a platform's authorization page in the login screen. Every address the page moves to goes
 * to the callback, which decides whether the web view loads it.
 */
public final class LeoMegaAuthWebView extends WebViewClient {

    /**
     * Returning true from shouldOverrideUrl keeps the web view from loading that address, and
     * false lets it load, as WebViewClient's contract sets.
     */
    public interface Callback {
        boolean shouldOverrideUrl(String url);

        void onError(String reason);
    }

    public interface AuthWebViewListener {
        boolean onOverrideUrl(String url);

        void onAuthFailed(String errorMsg);
    }

    private final WebView webView;
    private final Callback callback;

    /**
     * The client is set in the constructor, before loadAuthWebView calls loadUrl, so even the
     * first navigation reaches the callback.
     */
    private LeoMegaAuthWebView(LeoMegaLoginActivity activity, Callback callback) {
        this.callback = callback;
        FrameLayout container = new FrameLayout(activity);
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(this);
        container.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(container);
        activity.setViews(container, this);
    }

    /**
     * Cookies are cleared before the new web view is built, so the page sees no earlier sign-in.
     * An empty or null domain skips the clearing.
     */
    public static void loadAuthWebView(LeoMegaLoginActivity activity, String url, String cookieDomain,
                                       Callback callback) {
        clearCookies(cookieDomain);
        new LeoMegaAuthWebView(activity, callback).webView.loadUrl(url);
    }

    public static void loadAuthWebView(LeoMegaLoginActivity activity, String url, String cookieDomain,
                                       final AuthWebViewListener listener) {
        loadAuthWebView(activity, url, cookieDomain, new Callback() {
            @Override
            public boolean shouldOverrideUrl(String redirect) {
                return listener.onOverrideUrl(redirect);
            }

            @Override
            public void onError(String reason) {
                listener.onAuthFailed(reason);
            }
        });
    }

    /**
     * Expires the platform's cookies so a new sign-in is asked for.
     */
    private static void clearCookies(String cookieDomain) {
        if (TextUtils.isEmpty(cookieDomain)) {
            return;
        }
        CookieManager cookieManager = CookieManager.getInstance();
        String cookies = cookieManager.getCookie(cookieDomain);
        if (cookies == null) {
            return;
        }
        // Each name=value pair is set again with an empty value and a past expiry. For example,
        // "sid=abc; lang=en" expires "sid" and "lang". Names are trimmed because pairs after the
        // first start with a space.
        for (String cookie : cookies.split(";")) {
            String name = cookie.split("=")[0].trim();
            cookieManager.setCookie(cookieDomain, name + "=; Expires=Thu, 01 Jan 1970 00:00:00 GMT");
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return callback.shouldOverrideUrl(url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        callback.onError(description);
    }

    /**
     * The view is detached from its container before destroy. The parent check skips detaching
     * when the view has no ViewGroup parent.
     */
    public void releaseWebView() {
        webView.stopLoading();
        if (webView.getParent() instanceof ViewGroup) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        webView.destroy();
    }
}
