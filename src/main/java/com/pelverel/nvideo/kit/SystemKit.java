/*
 * Static device helpers: reading the active network type, toggling the keep-screen-on window flag,
 * and sending one text to many numbers as multipart SMS.
 */
package com.pelverel.nvideo.kit;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.SmsManager;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 系统相关：网络类型、屏幕常亮、发送短信
 */
public class SystemKit {
	private static final String TAG = "SystemKit";

	/**
	 * 当前连接的网络类型（ConnectivityManager.TYPE_*，1 为 WIFI），未连接时为 -1
	 */
	public static int getConnectedNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// -1 covers a missing connectivity service, no active network, and a network that is still
		// connecting.
		if (info == null || !info.isConnected()) {
			return -1;
		}
		return info.getType();
	}

	/** 保持屏幕常亮或取消 */
	public static void lightFoever(Activity activity, boolean keepScreenOn) {
		if (keepScreenOn) {
			// The flag belongs to the activity's window, so it only has effect while that window
			// is shown.
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/** 给每个号码发送同一条短信（按长短信每段最多 67 个字符拆分，任何字符都放得下） */
	public static void sendSMS(List<String> numbers, String content, Context context) {
		SmsManager smsManager = SmsManager.getDefault();
		ArrayList<String> parts = new ArrayList<String>();
		// A 150-char text becomes parts of 67, 67 and 16 chars, and the same parts list is sent to
		// every number.
		for (int start = 0; start < content.length(); start += 67) {
			parts.add(content.substring(start, Math.min(content.length(), start + 67)));
		}
		for (String number : numbers) {
			smsManager.sendMultipartTextMessage(number, null, parts, null, null);
			Log.d(TAG, "sms to " + number);
		}
	}
}
