/*
 * Static helpers shared by the UI: converting between qids and numbers, normalising address-book
 * numbers, building and decoding QR codes, keyboard and EditText setup, logging a sent SMS, and an
 * asynchronous ping. The qid helpers take the last char as the terminal type unless the
 * phone-contact flag is set. createRelativeNameFromQid and initEditTextOfModifyRelativeName build
 * on getPhoneNumber. The ping result comes back through a Handler, while QR results reach
 * QRCodeCallback on the caller's thread.
 */
package com.pelverel.nvideo.kit;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 工具集：号码与 qid、键盘、二维码、短信记录、消息列表等。
 * qid = 本国号码 + 一位终端类型（0 手机，1 电视，6 电脑）；电话联系人（flags 含 2）的 qid 就是号码本身。
 */
public class ToolKit {
	private static final String TAG = "ToolKit";
	/** 电话联系人标志 */
	private static final int FLAG_PHONE_CONTACT = 2;
	/** 本系统号码（V 号）：以 200 开头的纯数字 */
	private static final String V_NUMBER = "200\\d+";

	public static NotificationManager mNotifManager;
	public static PendingIntent mPendingIntent;

	/**
	 * 二维码生成结果回调
	 */
	public interface QRCodeCallback {
		void succeed(Bitmap bitmap);

		void failed(Exception exception);
	}

	/**
	 * qid 转为号码：去掉末位的终端类型；电话联系人原样返回
	 */
	public static String getPhoneNumber(String qid, Integer flags) {
		// A string shorter than 2 chars has no number part and is returned as is. Flags 2 and 3
		// both contain value 2, so 1234560 stays unchanged, while with null flags it becomes
		// 123456.
		if (qid == null || qid.length() < 2
				|| (flags != null && (flags & FLAG_PHONE_CONTACT) == FLAG_PHONE_CONTACT)) {
			return qid;
		}
		return qid.substring(0, qid.length() - 1);
	}

	/**
	 * 通讯录或 SIM 卡中的号码转为本国号码：去掉分隔符，带国际前缀（+ 或 00）的去掉国家代码；不是号码时为 null
	 */
	public static String formatPhoneNumber(String number) {
		if (number == null) {
			return null;
		}
		// Only digits and plus signs are kept, so "+1 (650) 555-0100" becomes +16505550100, which
		// libphonenumber parses with no default region to national number 6505550100. A leading 00
		// is first rewritten as + so both international forms take that path.
		String digits = number.replaceAll("[^0-9+]", "");
		if (digits.startsWith("00")) {
			digits = "+" + digits.substring(2);
		}
		if (digits.startsWith("+")) {
			try {
				return String.valueOf(PhoneNumberUtil.getInstance().parse(digits, null)
						.getNationalNumber());
			} catch (NumberParseException e) {
				return null;
			}
		}
		// A number without an international prefix is kept as plain digits. Input with no digits
		// or plus signs, such as "abc", gives null.
		return digits.length() == 0 ? null : digits;
	}

	/**
	 * 亲友名称：名称为空时用号码
	 */
	public static String createRelativeNameFromQid(String qid, String name, Integer flags) {
		return TextUtils.isEmpty(name) ? getPhoneNumber(qid, flags) : name;
	}

	/**
	 * 扫描到的二维码文本转为数据（Base64）；纯数字是号码或 qid，不是数据，返回 null；无法解码也返回 null
	 */
	public static byte[] decodeQRCodeString(String text) {
		// All-digit text is rejected before Base64 because a number or qid would also decode as
		// Base64 bytes.
		if (text == null || TextUtils.isDigitsOnly(text)) {
			return null;
		}
		try {
			return Base64.decode(text, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * 生成二维码图片：边长 width，四周留白 padding
	 */
	public static void makeQRCodeBitmap(String content, int width, int padding, QRCodeCallback callback) {
		Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		// Margin 0 lets the code fill the whole inner square, and the white border is then drawn
		// from padding below.
		hints.put(EncodeHintType.MARGIN, 0);
		// Inner code size. For example, width 300 with padding 20 gives 260, so pixel (20,20)
		// reads matrix cell (0,0).
		int size = width - 2 * padding;
		try {
			BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints);
			int[] pixels = new int[width * width];
			for (int y = 0; y < width; y++) {
				for (int x = 0; x < width; x++) {
					// Pixels outside the inner square are set white without reading the matrix,
					// which keeps the matrix indexes non-negative.
					boolean inCode = x >= padding && y >= padding && x < padding + size && y < padding + size;
					pixels[y * width + x] = inCode && matrix.get(x - padding, y - padding) ? Color.BLACK : Color.WHITE;
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, width, 0, 0, width, width);
			callback.succeed(bitmap);
		} catch (WriterException e) {
			callback.failed(e);
		} catch (IllegalArgumentException e) {
			// The encoder throws IllegalArgumentException for bad input such as empty content, and
			// both failure kinds reach callback.failed on the calling thread.
			callback.failed(e);
		}
	}

	public static float convertToPx(int unit, float value) {
		// Uses the system display metrics, so COMPLEX_UNIT_DIP with 16 on a density-2 screen gives
		// 32 px.
		return TypedValue.applyDimension(unit, value, Resources.getSystem().getDisplayMetrics());
	}

	/**
	 * 选中亲友的 qid 列表，作为消息数据
	 */
	public static ArrayList<String> getMessageListForAddGuardians(List<Map<String, Object>> selected) {
		ArrayList<String> list = new ArrayList<String>();
		for (Map<String, Object> relative : selected) {
			list.add(String.valueOf(relative.get("relative_qid")));
		}
		return list;
	}

	public static void hideKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) view.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Any view in the window works, because only its window token is needed.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static void showKeyboard(EditText editText) {
		// Focus is requested first, since showSoftInput acts on the view that has input focus.
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager) editText.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * 修改亲友名称的输入框：单行，最多 20 字，光标在末尾
	 */
	public static EditText initEditTextOfModifyRelativeName(Activity activity, String relativeName, String relativeQid) {
		EditText editText = new EditText(activity);
		editText.setSingleLine();
		limitEditTextLength(editText, 20);
		// With null flags, an empty name falls back to the qid with its last char dropped.
		editText.setText(createRelativeNameFromQid(relativeQid, relativeName, null));
		setEditTextSelection(editText, editText.length());
		return editText;
	}

	/**
	 * 发出的短信写入系统短信库（已发送）
	 */
	public static void insertSMStoDB(Context context, String number, String message) {
		ContentValues values = new ContentValues();
		values.put("address", number);
		values.put("body", message);
		values.put("date", System.currentTimeMillis());
		values.put("read", 1);
		values.put("type", 2);
		context.getContentResolver().insert(Uri.parse("content://sms/sent"), values);
	}

	/**
	 * 无法接收语音验证码的号码（V 号没有电话线路），只能用短信获取激活码
	 */
	public static boolean isNumberOfNoAudioCODE(String number) {
		return isVNumber(number);
	}

	/** 不是字母或数字（含汉字）的字符 */
	public static boolean isSpecialChracter(String text) {
		// True when any char is not a letter or digit in any script. 张三 and ab12 give false, while
		// "a b" and an empty string give true.
		return !text.matches("[\\p{L}\\p{N}]+");
	}

	public static boolean isStartWithNum(String text) {
		return !TextUtils.isEmpty(text) && Character.isDigit(text.charAt(0));
	}

	/** qid 末位为 1 的是电视终端 */
	public static boolean isTvRelative(String qid) {
		return qid != null && qid.endsWith("1");
	}

	public static boolean isVNumber(String number) {
		return number != null && number.matches(V_NUMBER);
	}

	public static void limitEditTextLength(EditText editText, int maxLength) {
		editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
	}

	public static void setEditTextSelection(EditText editText, int position) {
		// Clamped to the current text length so a stale position cannot run past the end.
		editText.setSelection(Math.min(position, editText.length()));
	}

	/**
	 * 在线程中 ping 一次 ip，结果（0 为通，其它为不通）作为 what 消息的 obj 发给 handler
	 */
	public static void PingIp(final String ip, final Handler handler, final int what) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int result = -1;
				try {
					// Sends one packet with a 3-second deadline. waitFor returns ping's exit code,
					// 0 when a reply arrived, and result stays -1 if the command could not run.
					result = Runtime.getRuntime().exec(new String[] { "ping", "-c", "1", "-w", "3", ip }).waitFor();
				} catch (Exception e) {
					Log.e(TAG, "ping " + ip, e);
				}
				handler.obtainMessage(what, result).sendToTarget();
			}
		}).start();
	}
}
