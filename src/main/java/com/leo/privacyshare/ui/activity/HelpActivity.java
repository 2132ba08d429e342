/*
 * Shows a help page: the "title" and "url" intent extras set the title bar text and the page that
 * the WebView loads.
 */
package com.leo.privacyshare.ui.activity;

import android.os.Bundle;
import android.webkit.WebView;

import com.leo.privacyshare.R;
import com.leo.privacyshare.widget.CommonTitleBar;

/**
 * 帮助的详情 ， 内容是web 页面资源
 */
public class HelpActivity extends BaseActivity {
	private static final String TAG = HelpActivity.class.getSimpleName();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help_item);
		String title = getIntent().getStringExtra("title");
		String url = getIntent().getStringExtra("url");
		CommonTitleBar titleBar = (CommonTitleBar) findViewById(R.id.title_bar);
		titleBar.setTitle(title);
		WebView webView = (WebView) findViewById(R.id.web_view_layout);
		// The caller must put a "url" extra, and its value goes to the WebView unchanged.
		webView.loadUrl(url);
	}
}
