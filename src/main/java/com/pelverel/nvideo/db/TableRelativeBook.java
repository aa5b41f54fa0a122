/*
 * Stores the relative book in relative_book, one row per qid, with first_letter, initials and
 * letters columns derived from ChineseSpelling and used for sorting and search. addRelatives
 * writes a batch in one transaction and, like every write here, notifies "TableRelativeBook"
 * listeners through DBHelper. The Cursor-returning queries share ORDER and the NOT_CONTACT and
 * NVIDEO_USER bit tests on flags, and the caller must close those cursors.
 */
package com.pelverel.nvideo.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.pelverel.nvideo.kit.ChineseSpelling;
import com.pelverel.nvideo.kit.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 亲友录表。flags 各位：2 电话联系人，8 客服，0x20 服务项，0x80 常用亲友。
 * 查询结果按 first_letter、letters 排序，带 _id 列供 CursorAdapter 使用。
 */
public class TableRelativeBook {
	private static final String TAG = "TableRelativeBook";
	static final String TABLE = "relative_book";
	static final String SQL_CREATE = "CREATE TABLE " + TABLE + " ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, relative_id INTEGER, relative_name TEXT, "
			+ "relative_qid TEXT UNIQUE, flags INTEGER, first_letter TEXT, initials TEXT, letters TEXT, "
			+ "avatar_modified_time INTEGER, service_id INTEGER, relative_type TEXT)";
	private static final String ORDER = "first_letter, letters";
	/** 不含电话联系人 */
	private static final String NOT_CONTACT = "(flags & 2) = 0";
	/** 只含 NVideo 用户：不含电话联系人、客服、服务项 */
	private static final String NVIDEO_USER = "(flags & " + (2 | 8 | 0x20) + ") = 0";
	/**
	 * The first pattern is a substring match on the name; the other three are prefix matches.
	 */
	private static final String FILTER = "(relative_name LIKE ? OR initials LIKE ? OR letters LIKE ? OR relative_qid LIKE ?)";

	private static SQLiteDatabase db() {
		return DBHelper.getInstance().getWritableDatabase();
	}

	private static void notifyChanged() {
		DBHelper.getInstance().notifyTableChanged("TableRelativeBook");
	}

	private static long toLong(Object value) {
		// Accepts a Number or a numeric string; null becomes 0, and a non-numeric string throws
		// NumberFormatException.
		return value == null ? 0 : Long.parseLong(String.valueOf(value));
	}

	/**
	 * 加入或更新亲友（按 relative_qid）。每行的键：relative_id、relative_qid、relative_nickname、
	 * flags、relative_type、avatar_last_modified_time、service_id（数字可为数字字符串）。
	 */
	public static void addRelatives(List<Map<String, Object>> relatives) {
		SQLiteDatabase db = db();
		db.beginTransaction();
		try {
			for (Map<String, Object> row : relatives) {
				Object nickname = row.get("relative_nickname");
				String name = nickname == null ? "" : String.valueOf(nickname);
				String letters = ChineseSpelling.getInstance().getSpelling(name).toUpperCase();
				ContentValues values = new ContentValues();
				values.put("relative_id", toLong(row.get("relative_id")));
				values.put("relative_name", name);
				values.put("relative_qid", (String) row.get("relative_qid"));
				values.put("flags", (int) toLong(row.get("flags")));
				// Uses the first letter of the upper-case spelling when it is A to Z, and "#"
				// otherwise. For example, a spelling starting "ZHANG" gives "Z", and one starting
				// with a digit gives "#". Since "#" sorts before "A", those rows come first in
				// ORDER.
				values.put("first_letter", letters.length() > 0 && letters.charAt(0) >= 'A'
						&& letters.charAt(0) <= 'Z' ? letters.substring(0, 1) : "#");
				values.put("initials", getInitials(name));
				values.put("letters", letters);
				values.put("avatar_modified_time", toLong(row.get("avatar_last_modified_time")));
				values.put("service_id", toLong(row.get("service_id")));
				Object type = row.get("relative_type");
				values.put("relative_type", type == null ? null : String.valueOf(type));
				// relative_qid is UNIQUE, so a row with a known qid replaces the old one, getting
				// a new _id, instead of failing; later duplicates in one batch win.
				db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}
			db.setTransactionSuccessful();
		} finally {
			// Any exception, such as one from toLong, skips setTransactionSuccessful, so
			// endTransaction rolls back the whole batch and no notification is sent.
			db.endTransaction();
		}
		Log.d(TAG, "addRelatives: " + relatives.size());
		notifyChanged();
	}

	/**
	 * 每个字一个首字母（非汉字取其本身），搜索按位置对应名字中的字
	 */
	private static String getInitials(String name) {
		StringBuilder initials = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			String spelling = ChineseSpelling.getInstance().getSpelling(name.substring(i, i + 1));
			// Characters with an empty spelling are kept as they are, so the result has one
			// character per character of name, and a prefix such as "ZS" lines up with the first
			// two characters.
			initials.append(TextUtils.isEmpty(spelling) ? name.charAt(i) : spelling.charAt(0));
		}
		return initials.toString().toUpperCase();
	}

	public static void clearRelatives() {
		db().delete(TABLE, null, null);
		notifyChanged();
	}

	public static void deleteRelative(String relativeQid) {
		db().delete(TABLE, "relative_qid = ?", new String[] { relativeQid });
		notifyChanged();
	}

	public static boolean hasRelative(String relativeQid) {
		return DatabaseUtils.queryNumEntries(db(), TABLE, "relative_qid = ?",
				new String[] { relativeQid }) > 0;
	}

	/**
	 * 按 qid 取亲友，列名为键；没有时返回空 Map
	 */
	public static Map<String, Object> getRelativeByQid(String relativeQid) {
		Map<String, Object> map = new HashMap<String, Object>();
		Cursor cursor = db().query(TABLE, null, "relative_qid = ?",
				new String[] { relativeQid }, null, null, null);
		if (cursor.moveToFirst()) {
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				// Integer columns come back as Long and the rest through getString, so flags,
				// relative_id and avatar_modified_time are Long, and relative_type is a String or
				// null.
				map.put(cursor.getColumnName(i), cursor.getType(i) == Cursor.FIELD_TYPE_INTEGER
						? (Object) cursor.getLong(i) : cursor.getString(i));
			}
		}
		cursor.close();
		return map;
	}

	/**
	 * @param withContacts 是否包含电话联系人（flags 2）
	 */
	public static Cursor getRelatives(boolean withContacts) {
		// A null selection returns every row.
		return db().query(TABLE, null, withContacts ? null : NOT_CONTACT, null, null, null, ORDER);
	}

	/**
	 * 名字包含 filter，或首字母、全拼、qid 以 filter 开头
	 * @param withContacts 是否包含电话联系人（flags 2）
	 */
	public static Cursor getRelativesForFilter(String filter, boolean withContacts) {
		if (TextUtils.isEmpty(filter)) {
			return getRelatives(withContacts);
		}
		// For filter "zh" the patterns are "%zh%", "zh%", "zh%" and "zh%". SQLite's LIKE ignores
		// ASCII case, so "zh" also matches upper-case initials and letters.
		String[] args = { "%" + filter + "%", filter + "%", filter + "%", filter + "%" };
		return db().query(TABLE, null, withContacts ? FILTER : NOT_CONTACT + " AND " + FILTER,
				args, null, null, ORDER);
	}

	/**
	 * 全部亲友，含电话联系人
	 */
	public static Cursor getRelativesOfContacts() {
		return getRelatives(true);
	}

	public static Cursor getRelativesOfContacts(String filter) {
		return getRelativesForFilter(filter, true);
	}

	/**
	 * NVideo 用户的亲友：不含电话联系人、客服和服务项
	 */
	public static Cursor getRelativesOfNVideo() {
		return db().query(TABLE, null, NVIDEO_USER, null, null, null, ORDER);
	}
}
