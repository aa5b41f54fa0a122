/*
 * Each constructed menu replaces the static instance, so release dismisses and clears only the
 * newest one.
 */
package com.pelverel.nvideo.ui.widget;

import android.widget.PopupWindow;

/**
 * 菜单选项弹出框；同一时间只保留一个实例，由release()在界面结束时关闭并释放
 */
public class GridPopupMenu extends PopupWindow {
	private static GridPopupMenu mInstance;

	public GridPopupMenu() {
		super();
		mInstance = this;
	}

	/**
	 * 关闭并释放当前实例
	 */
	public static void release() {
		if (mInstance != null) {
			mInstance.dismiss();
			mInstance = null;
		}
	}
}
