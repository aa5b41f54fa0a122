/*
 * Shows the web-login page whose URL CaptureActivityHandler built, read from the "html" extra. A
 * WebChromeClient is installed on every resume so that each page title received is copied into the
 * activity_title view.
 */
package com.pelverel.nvideo.ui.capture;

import android.content.Intent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelverel.nvideo.phone.R;
import com.pelverel.nvideo.ui.widget.WebViewActivity;

/**
 * 网页登录
 */
public final class CaptureResultLoginWebActivity extends WebViewActivity{
	@Override
	protected int getTitleId() {
		return 0;
	}

	@Override
	protected String getWebUrl() {
		Intent intent = getIntent();
		if (intent == null) {
			finish();
		}
		return intent.getStringExtra("html");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Installed in onResume, after super.onResume, so mWebView is used only once the base
		// activity has set up its state.
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				((TextView) findViewById(R.id.activity_title)).setText(title);
				super.onReceivedTitle(view, title);
			}
		});
	}
}
