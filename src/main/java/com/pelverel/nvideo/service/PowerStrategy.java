/*
 * Central power settings: an idle heartbeat interval the server can change, a fixed network-check
 * period, and a night-time test, all reached through one shared instance.
 */
package com.pelverel.nvideo.service;

import java.util.Calendar;

/**
 * 耗电策略：心跳间隔、网络检查周期和夜间休眠
 */
public class PowerStrategy {
	private static final String TAG = "PowerStrategy";

	/** 空闲时的心跳间隔（秒），服务器可用 heart_beat_rate 修改 */
	public static int TIME_INTERVAL_HEARTBEAT_IDLE = 60;

	/** 网络检查定时器的周期（毫秒） */
	private static final long TIME_INTERVAL_CHECK_NETWORK = 5 * 60 * 1000;

	/** 夜间休眠的时段：[0点, 6点) */
	private static final int NIGHT_END_HOUR = 6;

	private static PowerStrategy instance = new PowerStrategy();

	public static PowerStrategy getInstance() {
		return instance;
	}

	public long getCheckNetworkTimeInterval() {
		return TIME_INTERVAL_CHECK_NETWORK;
	}

	/**
	 * 夜间不做定时重连
	 */
	public boolean canNightSleeping() {
		// Local hours 0 to 5 give true, so 05:59 counts as night and 06:00 does not.
		return Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < NIGHT_END_HOUR;
	}
}
