/*
 * Reads build-time settings from the app's resources and the package's version at startup. init
 * must run before any getter, because they all read static fields or the stored Resources. The
 * values read in init stay fixed for the process, while the feature flags are read from resources
 * on every call. isRelease chooses between release and test entries for both the server host and
 * the file server port, and getDownLoadAddress builds avatar URLs from them.
 */
package com.pelverel.nvideo.config;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import com.pelverel.nvideo.kit.Log;
import com.pelverel.nvideo.phone.R;

/**
 * 应用的编译配置：读取 res/values 中的设置（正式/测试服务器、终端类型、版本特性）和应用版本
 * <p>
 * 在任何界面创建之前由 init 读入。
 */
public class ConfigOfApplication {
	private static final String TAG = "ConfigOfApplication";

	/** true 连接正式服务器，false 连接测试服务器 */
	public static boolean isRelease;

	private static Resources sResources;
	private static int sTerminalType;
	private static int sAppVersionCode;
	private static String sAppVersionName;

	public static void init(Context context) {
		sResources = context.getResources();
		// Read here once; because the field is public, later assignments change which server
		// getDownLoadAddress uses.
		isRelease = sResources.getBoolean(R.bool.release);
		sTerminalType = sResources.getInteger(R.integer.terminal_type_id);
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			sAppVersionCode = info.versionCode;
			sAppVersionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "init", e);
		}
	}

	/**
	 * 终端类型：0 手机，1 电视
	 */
	public static int getTerminalType() {
		return sTerminalType;
	}

	public static boolean isTerminalPhone() {
		// Any other terminal type makes both isTerminalPhone and isTv false.
		return 0 == sTerminalType;
	}

	public static boolean isTv() {
		return 1 == sTerminalType;
	}

	/** 随系统发布的版本（静默升级） */
	public static boolean isVersionSystem() {
		return sResources.getBoolean(R.bool.version_system);
	}

	public static boolean isVideoSurveillance() {
		return sResources.getBoolean(R.bool.video_surveillance);
	}

	public static boolean isHardwareCodecEnable() {
		return sResources.getBoolean(R.bool.hardware_codec_enable);
	}

	/**
	 * 是否为该运营商定制的版本，与 service_company_name 比较
	 */
	public static boolean isServiceCompany(String company) {
		// company must not be null; the comparison is exact and case-sensitive.
		return company.equals(sResources.getString(R.string.service_company_name));
	}

	public static int getAppVersionCode() {
		return sAppVersionCode;
	}

	public static String getAppVersionName() {
		return sAppVersionName;
	}

	/**
	 * 头像的下载地址：文件服务器（与消息服务器同一主机）上的 /avatar/{relativeId}，
	 * 修改时间作为参数，头像更换后地址随之改变
	 */
	public static String getDownLoadAddress(long relativeId, Long lastModifiedTime) {
		String host = sResources.getString(isRelease ? R.string.tcpReleaseServer : R.string.tcpTestServer);
		int port = sResources.getInteger(isRelease ? R.integer.fileServerPort : R.integer.fileServerPortTest);
		return "http://" + host + ":" + port + "/avatar/" + relativeId + "?time=" + lastModifiedTime;
	}
}
