package com.pelverel.nvideo.ui.widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import com.pelverel.nvideo.NVideoApp;
import com.pelverel.nvideo.phone.R;

/**
 * 用应用的 Context 显示提示，位置在底部向上 toast_y_offset 处
 * <p>
 * showToast4Debug 只在调试版本（bool debug）中显示。
 */
public class ToastKit {
	private static final String TAG = "ToastKit";

	public static void showToast(int resId) {
		showToast(NVideoApp.getContext().getString(resId));
	}

	public static void showToast(String text) {
		Context context = NVideoApp.getContext();
		Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,
				context.getResources().getInteger(R.integer.toast_y_offset));
		toast.show();
	}

	public static void showToast4Debug(int resId) {
		if (isDebug()) {
			showToast(resId);
		}
	}

	public static void showToast4Debug(String text) {
		if (isDebug()) {
			showToast(text);
		}
	}

	private static boolean isDebug() {
		return NVideoApp.getContext().getResources().getBoolean(R.bool.debug);
	}
}
