/*
 * Base screen that fills itself with a WebView and loads the URL a subclass returns from
 * getWebUrl, with JavaScript on and a single-column layout. Links open inside the same view. Both
 * the back key and finish step back through page history before the screen actually closes. It
 * returns no listened message codes and ignores received messages.
 */
package com.pelverel.nvideo.ui.widget;

import android.annotation.SuppressLint;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelverel.nvideo.ResourceManager;
import com.pelverel.nvideo.kit.Log;
import com.pelverel.nvideo.service.ServerMessage;

/**
 * load url 
 **/
public abstract class WebViewActivity extends AbstractStandardActivity {
	private static final String TAG = "WebViewActivity";
	protected WebView mWebView;
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void init() {
		setContentView(ResourceManager.getLayout("os_webview_activity"));
		this.mWebView = (WebView) findViewById(ResourceManager.getId("webView"));
		int background = getBackground();
		// 0 means no background. Otherwise the view's own color is set to 0, which is transparent,
		// so the given resource shows through.
		if (background != 0) {
			mWebView.setBackgroundColor(0);
			mWebView.setBackgroundResource(background);
		}
		mWebView.setWebChromeClient(new WebChromeClient());
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the URL here and returning true keeps navigation inside this WebView
				// instead of handing the link to another app.
				view.loadUrl(url);
				return true;
			}
		});
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		Log.d(TAG, "getWebUrl()=" + getWebUrl());
		mWebView.loadUrl(getWebUrl());
	}
	
	/**
	 * url
	 */
	protected abstract String getWebUrl();
	/**
	 * background, 0 for none
	 */
	protected int getBackground() {
		return 0;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean processed = false;
		// Back goes one page back while history exists; only on the first page does the key reach
		// the superclass.
		if (null != mWebView && KeyEvent.KEYCODE_BACK == keyCode && mWebView.canGoBack()) {
			mWebView.goBack();
			processed = true;
		}
		if(!processed) {
			processed = super.onKeyDown(keyCode, event);
		} 
		return processed;
	}
	
	@Override
	public void finish() {
		// While history exists, finish only goes back one page, so a caller may need several calls
		// to close the screen.
		if (null != mWebView && mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			super.finish();
		}
	}
	@Override
	public void onMessageReceived(int msg, ServerMessage messageBean) {
		
	}
	@Override
	public int[][] getListeningMessages() {
		return null;
	}
}
