/*
 * Content observer that, on any change to the SMS provider, reads the newest inbox message and
 * copies its first standalone four-digit number into the given EditText.
 */
package com.pelverel.nvideo.kit;

import android.app.Activity;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 短信监听：收到新短信时，从最新一条收件箱短信中取 4 位激活码填入输入框
 */
public class SmsContent extends ContentObserver {
	private static final String TAG = "SmsContent";
	/**
	 * The look-behind and look-ahead reject digits on either side of the match, so "code 1234."
	 * yields 1234 while a run like 12345 does not match.
	 */
	private static final Pattern CODE = Pattern.compile("(?<!\\d)\\d{4}(?!\\d)");
	private final Activity mActivity;
	private final EditText mEditText;

	public SmsContent(Activity activity, Handler handler, EditText editText) {
		super(handler);
		mActivity = activity;
		mEditText = editText;
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		Cursor cursor = mActivity.getContentResolver().query(Uri.parse("content://sms/inbox"),
				new String[] { "body" }, null, null, "date desc");
		if (cursor == null) {
			return;
		}
		// The query is sorted by date descending, so the first row is the newest message. An empty
		// inbox or a body with no match leaves the field unchanged.
		if (cursor.moveToFirst()) {
			String body = cursor.getString(0);
			Matcher matcher = CODE.matcher(body == null ? "" : body);
			if (matcher.find()) {
				mEditText.setText(matcher.group());
				mEditText.setSelection(mEditText.length());
			}
		}
		cursor.close();
	}
}
