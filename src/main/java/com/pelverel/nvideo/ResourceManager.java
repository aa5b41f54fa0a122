/*
 * Looks up resource ids by name and type in the app's own package and returns -1 instead of 0 when
 * a name is missing. init must run first, because every lookup uses the stored context.
 */
package com.pelverel.nvideo;

import android.content.Context;

/**
 * 按名称查找资源的 id，找不到时返回 -1
 */
public class ResourceManager {

	private static Context sContext;

	public static void init(Context context) {
		// Prefers the application context, so the static field does not hold on to an Activity
		// that was passed in.
		sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static int getId(String name) {
		return find(name, "id");
	}

	public static int getLayout(String name) {
		return find(name, "layout");
	}

	public static int getString(String name) {
		return find(name, "string");
	}

	public static int getDrawable(String name) {
		return find(name, "drawable");
	}

	public static int getColor(String name) {
		return find(name, "color");
	}

	private static int find(String name, String type) {
		int id = sContext.getResources().getIdentifier(name, type, sContext.getPackageName());
		// getIdentifier returns 0 for an unknown name; callers test for -1.
		return id == 0 ? -1 : id;
	}
}
