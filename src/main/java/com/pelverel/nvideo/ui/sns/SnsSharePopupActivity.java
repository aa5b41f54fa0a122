/*
 * Builds the recommendation text from the app name and download address and offers it, through the
 * system chooser, to any app that accepts plain-text ACTION_SEND. The activity then finishes at
 * once, so it never shows a screen of its own.
 */
package com.pelverel.nvideo.ui.sns;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import com.pelverel.nvideo.kit.Log;
import com.pelverel.nvideo.phone.R;

/**
 * 分享应用：把推荐安装的文字交给手机上能分享文字的应用（系统的选择窗口），然后关闭自己
 */
public class SnsSharePopupActivity extends Activity {
	private static final String TAG = "SnsSharePopupActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Resources res = getResources();
		// 与短信推荐相同的文字：应用名 + 下载地址
		String text = res.getString(R.string.more_recommend_sendmessage_content,
				res.getString(R.string.app_name), res.getString(R.string.app_download_url));
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_TEXT, text);
		Log.d(TAG, "share");
		startActivity(Intent.createChooser(send, res.getString(R.string.more_sns_share_app)));
		finish();
	}
}
