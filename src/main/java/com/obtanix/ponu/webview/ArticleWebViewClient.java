package com.obtanix.ponu.webview;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps the links that a page follows inside the web view, so that its history serves the back
 * and forward buttons.
 */
public class ArticleWebViewClient extends WebViewClient {

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		return false;
	}
}
