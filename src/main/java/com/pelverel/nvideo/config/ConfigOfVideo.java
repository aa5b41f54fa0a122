/*
 * Copies the entries of a map whose keys start with "video_" into a private SharedPreferences file
 * as strings and reads them back by key.
 */
package com.pelverel.nvideo.config;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * 视频设置：登录应答的注册信息中以 "video_" 开头的项，保存在 SharedPreferences 中
 */
public class ConfigOfVideo {
	private static final String TAG = "ConfigOfVideo";
	private static final String PREFERENCES = "config_of_video";

	public static void save(Context context, Map<String, Object> data) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES,
				Context.MODE_PRIVATE).edit();
		// Other keys are ignored, and saved keys missing from data keep their old values; a null
		// value is stored as the string "null".
		for (Map.Entry<String, Object> entry : data.entrySet()) {
			if (entry.getKey().startsWith("video_")) {
				editor.putString(entry.getKey(), String.valueOf(entry.getValue()));
			}
		}
		editor.commit();
	}

	/** 读取保存的一项，没有时为 null */
	public static String get(Context context, String key) {
		// Keys must include the "video_" prefix, because entries were saved under their full
		// names.
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(key, null);
	}
}
