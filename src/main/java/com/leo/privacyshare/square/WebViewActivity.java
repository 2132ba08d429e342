/*
 * Displays one web page given in the WEBVIEW_URL intent extra, showing a loading image until the
 * page finishes or fails and putting the page title into the title bar. Every link followed inside
 * the page goes back through loadUrl, so the loading image reappears for each new page. The back
 * key walks the WebView history before leaving the activity.
 */
package com.leo.privacyshare.square;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.leo.privacyshare.R;
import com.leo.privacyshare.ui.activity.BaseActivity;
import com.leo.privacyshare.utils.AppLog;
import com.leo.privacyshare.widget.CommonTitleBar;

public class WebViewActivity extends BaseActivity {


    private static final String TAG = WebViewActivity.class.getSimpleName();
    private WebView webView;
    private String url;
    private ImageView loadingView;
    private CommonTitleBar titleBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view_layout);
        webView = (WebView) findViewById(R.id.webview);
        loadingView = (ImageView) findViewById(R.id.loading);
        titleBar = (CommonTitleBar) findViewById(R.id.title);
        titleBar.setBackViewListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        url = getIntent().getStringExtra("WEBVIEW_URL");

        // A missing or empty extra closes the activity before any WebView setup.
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }

        webView.setWebViewClient(new PageWebViewClient());
        WebSettings webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        webSettings.setJavaScriptEnabled(true);

        if (!url.startsWith("http")) {
            url = "http://" + url;
        }

        loadUrl(url);

        WebChromeClient wvcc = new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                titleBar.setTitle(title);
            }
        };
        webView.setWebChromeClient(wvcc);
    }

    /**
     * The WebView stays hidden behind the loading image until PageWebViewClient reports that the
     * page finished or failed.
     */
    private void loadUrl(String url) {
        loadingView.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);

        webView.loadUrl(url);
    }

    private final class PageWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            loadUrl(url);
            AppLog.verbose(TAG, "shouldOverrideUrlLoading");
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            AppLog.verbose(TAG, "onPageFinished");
            webView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // An error also reveals the WebView and hides the loading image, so the loading image
            // never stays up after a failed load.
            super.onReceivedError(view, errorCode, description, failingUrl);
            AppLog.verbose(TAG, "onReceivedError");
            webView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first steps through pages visited inside the WebView; only at the first page does
        // it close the activity.
        if(webView.canGoBack()){
            webView.goBack();
        }else{
            super.onBackPressed();
        }
    }
}
