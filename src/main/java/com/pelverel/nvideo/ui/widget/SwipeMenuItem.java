package com.pelverel.nvideo.ui.widget;

/**
 * 侧滑菜单项：背景色、图标、标题及标题颜色，均为资源id
 */
public class SwipeMenuItem {
	int mBackgroundColorRes;
	int mIconRes;
	int mTitleRes;
	/** 为0时使用默认文字颜色 */
	int mTitleColorRes;

	public static SwipeMenuItem getSwipeMenuItem(int backgroundColorRes, int iconRes, int titleRes) {
		return getSwipeMenuItem(backgroundColorRes, iconRes, titleRes, 0);
	}

	public static SwipeMenuItem getSwipeMenuItem(int backgroundColorRes, int iconRes,
			int titleRes, int titleColorRes) {
		SwipeMenuItem item = new SwipeMenuItem();
		item.mBackgroundColorRes = backgroundColorRes;
		item.mIconRes = iconRes;
		item.mTitleRes = titleRes;
		item.mTitleColorRes = titleColorRes;
		return item;
	}
}
