/*
 * Keeps the signed-in account, the selected relative and the current call room in static fields in
 * process memory, so every screen reads the same values without passing them around. Login
 * handling fills the public account fields, and setCallRoom, setVideoQualityId and setToTabHost
 * fill the private ones. Nothing here is written to storage, so every value is lost when the
 * process ends.
 */
package com.pelverel.nvideo;

import com.pelverel.nvideo.config.ConfigOfApplication;
import com.pelverel.nvideo.db.RelativeInfo;

import java.util.HashMap;
import java.util.List;

/**
 * 运行时的账号与通话信息，只在内存中，由登录应答填写，重新激活时清空
 */
public class AppRunningInfo {
	private static final String TAG = "AppRunningInfo";

	/** 本账号的数字id */
	public static String ACCOUNT_RELATIVE_ID;
	/** 本账号的qid：号码加一位终端类型 */
	public static String ACCOUNT_RELATIVE_QID;
	public static String ACCOUNT_RELATIVE_NAME;
	/** 绑定的电视盒子的qid */
	public static String ACCOUNT_BINDING_TV_QID;
	/** 监护仪（电视）的qid */
	public static String ACCOUNT_TV_RELATIVE_QID;
	/** 监护服务标志："1" 即将到期，"0" 已到期 */
	public static String GUARDIAN_SERVICE_FLAG;
	/** 主菜单信息 */
	public static List<HashMap<String, Object>> menuInfo;

	/** 当前选中的亲友 */
	private static RelativeInfo sRelativeInfo;
	private static String sServerNo;
	private static int sRoomId;
	private static long sTimeStamp;
	private static int sVideoQualityId;
	private static boolean sToTabHost;

	/**
	 * Clears only the account values, the menu and the selected relative; the call room, video
	 * quality id and tab-host flag keep their values.
	 */
	public static void reset() {
		ACCOUNT_RELATIVE_ID = null;
		ACCOUNT_RELATIVE_QID = null;
		ACCOUNT_RELATIVE_NAME = null;
		ACCOUNT_BINDING_TV_QID = null;
		ACCOUNT_TV_RELATIVE_QID = null;
		GUARDIAN_SERVICE_FLAG = null;
		menuInfo = null;
		sRelativeInfo = null;
	}

	public static RelativeInfo getRelativeInfo() {
		return sRelativeInfo;
	}

	public static void setRelativeInfo(RelativeInfo info) {
		sRelativeInfo = info;
	}

	/** 当前视频通话所在的视频服务器编号 */
	public static String getServerNo() {
		return sServerNo;
	}

	/** 当前视频通话的房间号 */
	public static int getRoomId() {
		return sRoomId;
	}

	public static long getTimeStamp() {
		return sTimeStamp;
	}

	/** 通话接通时记下视频服务器编号、房间号和时间戳（来自接通消息的房间数据） */
	public static void setCallRoom(String serverNo, int roomId, long timeStamp) {
		sServerNo = serverNo;
		sRoomId = roomId;
		sTimeStamp = timeStamp;
	}

	public static int getVideoQualityId() {
		return sVideoQualityId;
	}

	public static void setVideoQualityId(int id) {
		sVideoQualityId = id;
	}

	/**
	 * Reads the build configuration rather than login data, so reset does not change the answer.
	 */
	public static boolean isVideoSurveillance() {
		return ConfigOfApplication.isVideoSurveillance();
	}

	/** 正在进入主界面 */
	public static void setToTabHost(boolean toTabHost) {
		sToTabHost = toTabHost;
	}
}
