/*
 * Shows the bundled help page from the app's assets in the shared web view screen, titled with the
 * more_help string.
 */
package com.pelverel.nvideo.ui.more;

import com.pelverel.nvideo.phone.R;
import com.pelverel.nvideo.ui.widget.WebViewActivity;

/**
 * 
 * 帮助
 */
public final class HelpActivity extends WebViewActivity {
	
	private static final String PHONE_HELP = "file:///android_asset/help/phone_help.html";

	@Override
	protected String getWebUrl() {
		return PHONE_HELP;
	}

	@Override
	public int getTitleId() {
		return R.string.more_help;
	}
}
