/*
 * Maps each avatar url to the local file holding its image, read through getImagePath and written
 * by saveImage after a download. The table sends no change notifications.
 */
package com.pelverel.nvideo.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * 头像图片表：头像地址对应的本地文件
 */
public class TableImage {
	private static final String TAG = "TableImage";
	static final String TABLE = "image";
	static final String SQL_CREATE = "CREATE TABLE " + TABLE + " ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT UNIQUE, path TEXT)";

	private static SQLiteDatabase db() {
		return DBHelper.getInstance().getWritableDatabase();
	}

	/**
	 * url 对应的本地文件，没有时返回 null
	 */
	public static String getImagePath(String url) {
		String path = null;
		// url is UNIQUE, so at most one row matches.
		Cursor cursor = db().query(TABLE, new String[] { "path" }, "url = ?", new String[] { url },
				null, null, null);
		if (cursor.moveToFirst()) {
			path = cursor.getString(0);
		}
		cursor.close();
		return path;
	}

	public static void saveImage(String url, String path) {
		ContentValues values = new ContentValues();
		values.put("url", url);
		values.put("path", path);
		// Because url is UNIQUE, CONFLICT_REPLACE deletes the old row for the same url and inserts
		// a new one, so a second save points the url at the new path.
		db().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public static void clearImages() {
		// Only the rows are removed; the files they name stay on disk.
		db().delete(TABLE, null, null);
	}
}
