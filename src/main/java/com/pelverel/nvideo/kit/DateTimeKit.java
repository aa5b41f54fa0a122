/*
 * Static date helpers. Millisecond timestamps are formatted with caller-given patterns and
 * compared by calendar day in the default time zone. Second counts become mm:ss text or a duration
 * with unit labels.
 */
package com.pelverel.nvideo.kit;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期时间的格式化与比较
 */
public class DateTimeKit {
	private static final String TAG = "DateTimeKit";

	public static String convertLongtoString(long time, String format) {
		// A new SimpleDateFormat is made per call, so no formatter is shared between threads.
		return new SimpleDateFormat(format, Locale.getDefault()).format(new Date(time));
	}

	/** 日期格式 */
	public static String getDateFormat() {
		return "yyyy-MM-dd";
	}

	/** 时间格式（时:分） */
	public static String getTimeFormat() {
		return "HH:mm";
	}

	public static boolean isSameDayOfMillis(long t1, long t2) {
		Calendar c1 = Calendar.getInstance();
		c1.setTimeInMillis(t1);
		Calendar c2 = Calendar.getInstance();
		c2.setTimeInMillis(t2);
		// Same day means the same year and day of year in the default zone, so 23:59 and 00:01 of
		// the next day count as different days.
		return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
				&& c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
	}

	public static boolean isToday(long time) {
		return isSameDayOfMillis(time, System.currentTimeMillis());
	}

	/**
	 * 秒数转为 "分:秒"，如 119 -> "01:59"
	 */
	public static String timeToString(int seconds) {
		// Minutes are not capped at 59, so 3725 gives "62:05". Locale.US keeps the digits ASCII
		// whatever the device locale.
		return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}

	/**
	 * 秒数转为带单位的时长，如 125 -> "2分5秒"。小时单位为空时不折算小时，分钟一直累计。
	 */
	public static String timeToStringUnit(int seconds, String minuteUnit, String secondUnit, String hourUnit) {
		StringBuilder sb = new StringBuilder();
		int minutes = seconds / 60;
		// With units h, m and s, 3725 gives 62 minutes, which becomes "1h" with 2 left over,
		// ending as "1h2m5s". With an empty hourUnit the same input gives "62m5s", and 59 skips
		// minutes to give "59s".
		if (hourUnit != null && hourUnit.length() > 0 && minutes >= 60) {
			sb.append(minutes / 60).append(hourUnit);
			minutes %= 60;
		}
		if (sb.length() > 0 || minutes > 0) {
			sb.append(minutes).append(minuteUnit);
		}
		return sb.append(seconds % 60).append(secondUnit).toString();
	}
}
