/*
 * Builds and caches the terminal information map that a subclass's device sends at login.
 * getTerminalInfo fills the map once from the subclass's type and feature, the app and OS
 * versions, the model, the country, the stored relative_qid when activation holds a phone number,
 * and the SIM slots added by addSimCards. Later calls return the same map until
 * cLearTerminalInfoMap empties it. saveRegisterInfoAfterLogin writes the qid into the "terminal"
 * preferences, which the next rebuild reads.
 */
package com.pelverel.nvideo.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.pelverel.nvideo.config.ConfigOfApplication;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 终端（手机、电视……）的抽象：终端信息表随登录消息发送给服务器
 * <p>
 * 终端信息：terminal_type、terminal_feature、app_version_code、os_version、device_model、
 * locale_country、已激活时的 relative_qid，以及子类加入的 sim_count 和每个卡槽的
 * sim_number_N、sim_serial_N、sim_imsi_N。
 */
public abstract class TerminalAbstract {
	private static final String TAG = "TerminalAbstract";
	private static final String PREFERENCES = "terminal";

	protected Context mContext;
	/**
	 * Shared with subclasses and with callers of getTerminalInfo, who may add their own entries;
	 * an empty map is what marks it as not yet built.
	 */
	protected Map<String, Object> mTerminalInfoMap = new HashMap<String, Object>();

	protected TerminalAbstract() {
		mContext = NVideoService.getContext();
	}

	public abstract int getTerminalType();

	public abstract void reset();

	public abstract boolean isSimCardReady();

	protected abstract String getPhoneNumber();

	protected abstract int getTerminalFeature();

	protected abstract boolean isMonitorPowerOn();

	protected abstract boolean changeAudioDirection();

	/** 按号码取 sim 卡信息 {号码, 序列号, 用户识别码} */
	protected abstract String[] getSimCardInfo(String number);

	/** 把各卡槽的 sim 卡信息加入终端信息 */
	protected abstract void addSimCards();

	/** 本机号码的 sim 卡信息 */
	protected String[] getSimCardInfo() {
		return getSimCardInfo(getPhoneNumber());
	}

	protected void addSimCardInfo(int slot, String[] info) {
		// info needs at least three entries in the order number, serial, imsi; slot 1 gives
		// sim_number_1, sim_serial_1 and sim_imsi_1.
		mTerminalInfoMap.put("sim_number_" + slot, info[0]);
		mTerminalInfoMap.put("sim_serial_" + slot, info[1]);
		mTerminalInfoMap.put("sim_imsi_" + slot, info[2]);
	}

	/** 终端信息已取得 */
	public boolean isInitedOK() {
		// False until getTerminalInfo has run, and false again after cLearTerminalInfoMap.
		return !mTerminalInfoMap.isEmpty();
	}

	/**
	 * 终端信息表，清空后下次调用时重新生成；调用者可向其中加入登录数据
	 */
	public Map<String, Object> getTerminalInfo() {
		if (mTerminalInfoMap.isEmpty()) {
			mTerminalInfoMap.put("terminal_type", String.valueOf(getTerminalType()));
			mTerminalInfoMap.put("terminal_feature", String.valueOf(getTerminalFeature()));
			mTerminalInfoMap.put("app_version_code", String.valueOf(ConfigOfApplication.getAppVersionCode()));
			mTerminalInfoMap.put("os_version", Build.VERSION.RELEASE);
			mTerminalInfoMap.put("device_model", Build.MODEL);
			mTerminalInfoMap.put("locale_country", Locale.getDefault().getCountry());
			// relative_qid is added only when activation has a phone number, and its value is
			// still null if no qid was ever saved.
			if (ConfigOfActivation.getInstance().mPhoneNumber != null) {
				mTerminalInfoMap.put("relative_qid", getPreferences().getString("relative_qid", null));
			}
			// Runs last in the same build, so SIM entries appear only when the map is rebuilt.
			addSimCards();
		}
		return mTerminalInfoMap;
	}

	public void cLearTerminalInfoMap() {
		mTerminalInfoMap.clear();
	}

	/**
	 * 登录或激活成功后记住本终端的 qid，以后登录时用它标识自己
	 */
	public void saveRegisterInfoAfterLogin(String qid) {
		// commit writes synchronously, so the qid is stored before any later rebuild reads it.
		getPreferences().edit().putString("relative_qid", qid).commit();
	}

	/**
	 * 由终端自己完成升级时返回true；手机由界面的升级管理完成
	 */
	public boolean upgrade(String downloadUrl, String newVersion, String oldVersion, int updateMode) {
		return false;
	}

	private SharedPreferences getPreferences() {
		return mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
