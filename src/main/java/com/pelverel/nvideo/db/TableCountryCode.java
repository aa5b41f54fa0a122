/*
 * Holds the country code list in country_code. clear empties the table and insertCountryCodes
 * writes a new list in one transaction, so replacing the table needs clear before insert.
 * getCountryName looks up one name and getCountryCodes returns the whole table grouped by first
 * letter. None of these writes notifies DBHelper listeners.
 */
package com.pelverel.nvideo.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelverel.nvideo.kit.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 国家代码表，由服务器回复 165 的 list_of_country_code 整表替换
 */
public class TableCountryCode {
	private static final String TAG = "TableCountryCode";
	static final String TABLE = "country_code";
	static final String SQL_CREATE = "CREATE TABLE " + TABLE + " ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, country_code TEXT, country_name TEXT, first_letter TEXT)";

	private static SQLiteDatabase db() {
		return DBHelper.getInstance().getWritableDatabase();
	}

	public static void clear() {
		db().delete(TABLE, null, null);
	}

	/**
	 * @param list 每行含 country_code、country_name、first_letter
	 */
	public static void insertCountryCodes(List list) {
		SQLiteDatabase db = db();
		db.beginTransaction();
		try {
			for (Object item : list) {
				// Each item must be a Map, or the cast throws and the transaction rolls back with
				// nothing inserted.
				Map<?, ?> row = (Map<?, ?>) item;
				ContentValues values = new ContentValues();
				// String.valueOf turns a missing key into the text "null" rather than a SQL NULL.
				values.put("country_code", String.valueOf(row.get("country_code")));
				values.put("country_name", String.valueOf(row.get("country_name")));
				values.put("first_letter", String.valueOf(row.get("first_letter")));
				db.insert(TABLE, null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// Logged after the commit; the count is the number of items given, not the number of rows
		// inserted.
		Log.d(TAG, "insertCountryCodes: " + list.size());
	}

	/**
	 * 国家代码可带或不带 "+"；找不到时返回 null
	 */
	public static String getCountryName(String countryCode) {
		if (countryCode == null) {
			return null;
		}
		String name = null;
		// Both forms are tried, so the stored code may or may not carry the plus: for "44" this
		// matches a stored "44" or "+44".
		Cursor cursor = db().query(TABLE, new String[] { "country_name" }, "country_code IN (?, ?)",
				new String[] { countryCode, "+" + countryCode }, null, null, null);
		// If both forms are stored, the first row the query returns is used.
		if (cursor.moveToFirst()) {
			name = cursor.getString(0);
		}
		cursor.close();
		return name;
	}

	/**
	 * 全表，按首字母分组
	 */
	public static List<HashMap<String, String>> getCountryCodes() {
		List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		// Upper-casing puts "a" and "A" in one group, and _id keeps the inserted order inside each
		// group.
		Cursor cursor = db().query(TABLE, null, null, null, null, null, "UPPER(first_letter), _id");
		while (cursor.moveToNext()) {
			HashMap<String, String> row = new HashMap<String, String>();
			row.put("country_code", cursor.getString(cursor.getColumnIndex("country_code")));
			row.put("country_name", cursor.getString(cursor.getColumnIndex("country_name")));
			row.put("first_letter", cursor.getString(cursor.getColumnIndex("first_letter")));
			list.add(row);
		}
		cursor.close();
		return list;
	}
}
