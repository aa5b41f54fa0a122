/*
 * Callback with one no-argument method, for extra work once a dialog is shown.
 */
package com.pelverel.nvideo.kit;

/**
 * 对话框的附加回调：对话框显示后由 UiKit 调用
 */
public interface DialogCallBack {
	void doOther();
}
