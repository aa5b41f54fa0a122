/*
 * Persists a few flags in one private SharedPreferences file. load builds a snapshot of three
 * fields and save writes all three back, while the VIP flag and the scan-login token are read and
 * written directly by key. Every write commits synchronously, so values survive restarts.
 * NVideoApp must already exist, because every access goes through its context.
 */
package com.pelverel.nvideo.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelverel.nvideo.NVideoApp;

/**
 * 运行中需要保存的标志，存放在 SharedPreferences 中，重启后仍然有效
 */
public class ConfigOfRunning {
	private static final String TAG = "ConfigOfRunning";
	private static final String PREFERENCES = "config_of_running";

	/** 上次运行的版本号，低于当前版本时显示引导页 */
	public int versionCode;
	/** 不再提示启用移动网络 */
	public boolean noTipOfMobileDataEnable;
	/** 已进入过主界面 */
	public boolean hasToTabHost;

	/**
	 * 扫码登录的信息
	 */
	public static class QRCodeLoginInfo {
		public String mConnectToken;
	}

	private static SharedPreferences preferences() {
		return NVideoApp.getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	/**
	 * Returns a new snapshot each time; changes to its fields are lost unless passed to save. The
	 * defaults are version 0 and both flags false.
	 */
	public static ConfigOfRunning load() {
		SharedPreferences sp = preferences();
		ConfigOfRunning config = new ConfigOfRunning();
		config.versionCode = sp.getInt("version_code", 0);
		config.noTipOfMobileDataEnable = sp.getBoolean("no_tip_of_mobile_data_enable", false);
		config.hasToTabHost = sp.getBoolean("has_to_tab_host", false);
		return config;
	}

	/**
	 * Writes all three fields, so callers should load, change and save in one step, as
	 * setHasToTabHost does, to avoid overwriting newer values.
	 */
	public static void save(ConfigOfRunning config) {
		preferences().edit().putInt("version_code", config.versionCode)
				.putBoolean("no_tip_of_mobile_data_enable", config.noTipOfMobileDataEnable)
				.putBoolean("has_to_tab_host", config.hasToTabHost).commit();
	}

	/**
	 * Returns the whole snapshot; callers read hasToTabHost from it.
	 */
	public static ConfigOfRunning getHasToTabHost() {
		return load();
	}

	public static void setHasToTabHost(boolean hasToTabHost) {
		ConfigOfRunning config = load();
		config.hasToTabHost = hasToTabHost;
		save(config);
	}

	/**
	 * 是否提示开通VIP：VIP服务未开通或已过期时提示。按服务器最近一次报告的订阅（134）记下，
	 * 未报告过时按未开通处理
	 */
	public static boolean getToOpenVipIsVisible() {
		// Defaults to true, so the prompt shows until a 134 reply has been stored.
		return preferences().getBoolean("to_open_vip_visible", true);
	}

	public static void setToOpenVipIsVisible(boolean visible) {
		preferences().edit().putBoolean("to_open_vip_visible", visible).commit();
	}

	public static QRCodeLoginInfo getQRCodeLoginInfo() {
		QRCodeLoginInfo info = new QRCodeLoginInfo();
		// mConnectToken is null when nothing was saved or after clearQRCodeLoginInfo; the returned
		// wrapper itself is never null.
		info.mConnectToken = preferences().getString("connect_token", null);
		return info;
	}

	public static void saveQRCodeLoginInfo(String connectToken) {
		preferences().edit().putString("connect_token", connectToken).commit();
	}

	public static void clearQRCodeLoginInfo() {
		preferences().edit().remove("connect_token").commit();
	}
}
