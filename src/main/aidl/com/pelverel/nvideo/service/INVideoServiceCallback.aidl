package com.pelverel.nvideo.service;

/**
 * 后台服务回调界面进程的接口
 */
interface INVideoServiceCallback {
	int getAppState();
	void onServiceStateChanged(int state);
	void onMessageRecived(String message);
	void popupMobileDataEnableDialog();
}
