/*
 * Opens the bundled agreement.html asset in the shared web view screen, with a title looked up by
 * the resource name "agreement".
 */
package com.pelverel.nvideo.ui.more;

import com.pelverel.nvideo.ResourceManager;
import com.pelverel.nvideo.ui.widget.WebViewActivity;

/** 
 * “用户协议”页面
 */
public final class AgreementActivity extends WebViewActivity {
	public static final String AGREEMENT_HTML = "file:///android_asset/help/agreement.html";
	
	@Override
	protected int getTitleId() {
		return ResourceManager.getString("agreement");
	}

	@Override
	protected String getWebUrl() {
		return AGREEMENT_HTML;
	}

}
