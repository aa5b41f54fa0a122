/*
 * Handles phone numbers and terminal details for the screens. Static methods parse and check
 * numbers with libphonenumber against the device's country code, and instance methods forward
 * terminal queries to the background service. NVideoApp.onCreate calls init, and its service
 * connection later sets mService. The country-based number checks need init, and the service calls
 * need mService, so callers go through NVideoApp.getTerminal, which returns null until both are
 * set. The country code is read again on each call from the activation preferences, the SIM or the
 * locale.
 */
package com.pelverel.nvideo;

import android.content.Context;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.pelverel.nvideo.kit.Log;
import com.pelverel.nvideo.service.INVideoService;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 界面一侧的终端：号码的解析与检查（libphonenumber），本机的国家代码，
 * 以及经后台服务取得的终端信息
 * <p>
 * 终端信息由服务中的终端（TerminalAbstract）维护，绑定服务之后才能取得。
 */
public class TerminalInterface {
	private static final String TAG = "TerminalInterface";

	private static final PhoneNumberUtil PHONE_NUMBER_UTIL = PhoneNumberUtil.getInstance();
	private static TerminalInterface sInstance;

	private Context mContext;
	/** 后台服务，由 NVideoApp 绑定后设置，断开时为 null */
	INVideoService mService;

	private TerminalInterface(Context context) {
		mContext = context;
	}

	static void init(Context context) {
		sInstance = new TerminalInterface(context);
	}

	public static TerminalInterface getInstance() {
		return sInstance;
	}

	/**
	 * qid 的最后一位是终端类型：0 手机，1 电视，6 电脑
	 */
	public static int getTerminalType(String qid) {
		// Example: a qid ending in "1" gives 1. A last character that is not a digit throws
		// NumberFormatException.
		return Integer.parseInt(qid.substring(qid.length() - 1));
	}

	public static boolean isMobilePhoneNumber(String number) {
		// Accepts a number whose length fits a mobile number, either in the local country or,
		// after a leading + is added, in its own country; it checks length only, not validity.
		return parseMobilePhoneNumberAddLeading(number) != null;
	}

	public static boolean isRealMobilePhoneNumber(String number) {
		// Uses sInstance, so init must have run.
		return isRealMobilePhoneNumber(number, sInstance.getCountryCode());
	}

	/**
	 * 按该国家代码检查：是有效号码，且是手机号码
	 */
	public static boolean isRealMobilePhoneNumber(String number, String countryCode) {
		try {
			// For a number starting with +, libphonenumber ignores the region and uses the
			// number's own country code.
			Phonenumber.PhoneNumber phoneNumber = PHONE_NUMBER_UTIL.parse(number, getRegion(countryCode));
			PhoneNumberUtil.PhoneNumberType type = PHONE_NUMBER_UTIL.getNumberType(phoneNumber);
			// FIXED_LINE_OR_MOBILE also counts, because the library uses that type where a
			// region's numbers do not separate the two.
			return PHONE_NUMBER_UTIL.isValidNumber(phoneNumber)
					&& (type == PhoneNumberUtil.PhoneNumberType.MOBILE
					|| type == PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE);
		} catch (NumberParseException e) {
			return false;
		}
	}

	/**
	 * 按本机的国家解析号码（带 + 时按号码自己的国家），长度符合手机号码时返回，否则返回 null
	 */
	public static Phonenumber.PhoneNumber parseMobilePhoneNumber(String number) {
		try {
			Phonenumber.PhoneNumber phoneNumber = PHONE_NUMBER_UTIL.parse(number,
					getRegion(sInstance.getCountryCode()));
			// isPossibleNumberForType checks only whether the length fits the mobile type for that
			// region.
			return PHONE_NUMBER_UTIL.isPossibleNumberForType(phoneNumber,
					PhoneNumberUtil.PhoneNumberType.MOBILE) ? phoneNumber : null;
		} catch (NumberParseException e) {
			return null;
		}
	}

	/**
	 * 同 parseMobilePhoneNumber；不是本国手机号码时，把号码当作带国家代码的号码，加上前导 + 再解析
	 */
	public static Phonenumber.PhoneNumber parseMobilePhoneNumberAddLeading(String number) {
		Phonenumber.PhoneNumber phoneNumber = parseMobilePhoneNumber(number);
		// A number typed with its country code but without + fails the first parse; it is then
		// parsed as "+" plus the number against its own country code. Numbers that already start
		// with + are not retried.
		if (phoneNumber == null && number != null && !number.startsWith("+")) {
			phoneNumber = parseMobilePhoneNumber("+" + number);
		}
		return phoneNumber;
	}

	private static String getRegion(String countryCode) {
		// Integer.parseInt throws on a code that is not numeric; an unknown code gives the
		// library's unknown region, and parsing a number without + against it fails.
		return PHONE_NUMBER_UTIL.getRegionCodeForCountryCode(Integer.parseInt(countryCode));
	}

	/**
	 * 本机的国家代码（不带 +）：激活时保存的国家代码，没有时取 SIM 卡的国家，再没有时取系统语言的国家
	 */
	public String getCountryCode() {
		// Read on every call, so a country code saved at activation takes effect at once.
		String countryCode = mContext.getSharedPreferences("activation", Context.MODE_PRIVATE)
				.getString("country_code", null);
		if (!TextUtils.isEmpty(countryCode)) {
			return countryCode;
		}
		TelephonyManager telMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		String region = telMgr.getSimCountryIso();
		if (TextUtils.isEmpty(region)) {
			region = Locale.getDefault().getCountry();
		}
		// getCountryCodeForRegion returns 0 for an unknown region, so in that case the result is
		// "0".
		return String.valueOf(PHONE_NUMBER_UTIL.getCountryCodeForRegion(region.toUpperCase(Locale.US)));
	}

	@SuppressWarnings("unchecked")
	public Map<String, Object> getTerminalInfo() {
		try {
			// Needs mService to be set; a RemoteException yields an empty map rather than null.
			return mService.getTerminalInfo();
		} catch (RemoteException e) {
			Log.e(TAG, "getTerminalInfo", e);
			return new HashMap<String, Object>();
		}
	}

	public void cLearTerminalInfoMap() {
		try {
			mService.cLearTerminalInfoMap();
		} catch (RemoteException e) {
			Log.e(TAG, "cLearTerminalInfoMap", e);
		}
	}

	public boolean isSimCardReady() {
		try {
			return mService.isSimCardReady();
		} catch (RemoteException e) {
			Log.e(TAG, "isSimCardReady", e);
			return false;
		}
	}

	public void reset() {
		try {
			mService.reset();
		} catch (RemoteException e) {
			Log.e(TAG, "reset", e);
		}
	}

	public boolean upgrade(String downloadUrl, String newVersion, String oldVersion, int updateMode) {
		try {
			return mService.upgrade(downloadUrl, newVersion, oldVersion, updateMode);
		} catch (RemoteException e) {
			Log.e(TAG, "upgrade", e);
			return false;
		}
	}
}
