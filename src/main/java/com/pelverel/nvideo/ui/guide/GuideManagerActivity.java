/*
 * Starts the guide on its first page by selecting the pager's first item and checking the matching
 * indicator button.
 */
package com.pelverel.nvideo.ui.guide;

/**
 * 引导页面：首次安装或升级后显示三页引导图，自动翻页，结束时返回 RESULT_OK
 */
public class GuideManagerActivity extends GuideManagerActivityAbstract {
	private static final String TAG = "GuideManagerActivity";

	@Override
	protected void init() {
		// 从第一页开始，指示按钮选中第一页
		pageSelected = 0;
		mPager.setCurrentItem(pageSelected);
		mRadioButtons[pageSelected].setChecked(true);
	}
}
