/*
 * Holds the activated phone number in one shared instance, loaded from and written to a private
 * SharedPreferences file. init must run before clear or save, because both use the preferences
 * object it stores.
 */
package com.pelverel.nvideo.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelverel.nvideo.AppRunningInfo;

/**
 * 激活信息：已激活的电话号码、国家代码、最后注册日期，保存在 SharedPreferences 中
 * <p>
 * mPhoneNumber 为 null 表示尚未激活。
 */
public class ConfigOfActivation {
	private static final String TAG = "ConfigOfActivation";
	private static final String PREFERENCES = "activation";

	private static ConfigOfActivation instance = new ConfigOfActivation();
	private static SharedPreferences sPreferences;

	public String mPhoneNumber;

	public static void init(Context context) {
		sPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		instance.mPhoneNumber = sPreferences.getString("phone_number", null);
	}

	public static ConfigOfActivation getInstance() {
		return instance;
	}

	public static void clear() {
		instance.mPhoneNumber = null;
		// commit writes synchronously, so the cleared state is on disk when clear returns.
		sPreferences.edit().clear().commit();
	}

	/**
	 * 注册信息保存之后调用：号码取自刚保存的 qid（号码 + 一位终端类型）
	 */
	public static void save(String userLastRegisterDate, String countryCode) {
		String qid = AppRunningInfo.ACCOUNT_RELATIVE_QID;
		// The terminal-type char is dropped, so qid 1234560 gives 123456. A missing or one-char
		// qid stores null, which means not activated.
		instance.mPhoneNumber = qid == null || qid.length() < 2 ? null : qid.substring(0, qid.length() - 1);
		sPreferences.edit().putString("phone_number", instance.mPhoneNumber)
				.putString("country_code", countryCode)
				.putString("user_last_register_date", userLastRegisterDate).commit();
	}
}
