/*
 * Holds one floating message view, inflated from the application context on the first init after
 * creation or release. release only drops the reference, so the next init inflates the view again.
 */
package com.pelverel.nvideo.ui.widget;

import android.view.LayoutInflater;
import android.view.View;

import com.pelverel.nvideo.NVideoApp;
import com.pelverel.nvideo.phone.R;

/**
 * 悬浮消息窗：主界面创建时准备好悬浮视图，销毁时释放
 */
public class FloatingMessageWindow {
	private static View mFloatingView;

	public static void init() {
		if (mFloatingView == null) {
			mFloatingView = LayoutInflater.from(NVideoApp.getContext()).inflate(
					R.layout.os_floating_message_window, null);
		}
	}

	public static void release() {
		mFloatingView = null;
	}
}
