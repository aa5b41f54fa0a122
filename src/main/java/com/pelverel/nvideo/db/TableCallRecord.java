/*
 * Keeps one row per relative qid in call_record, with the individual calls held in
 * call_record_detail and linked by call_record_id. Deletions remove detail rows before their
 * records. Every write notifies both "CallRecord" and "CallRecordDetail" listeners through
 * DBHelper. New records are not created here but by TableCallRecordDetail.addCallRecordDetail.
 */
package com.pelverel.nvideo.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelverel.nvideo.kit.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 通话记录表：每个亲友一条，明细在 TableCallRecordDetail
 */
public class TableCallRecord {
	private static final String TAG = "TableCallRecord";
	static final String TABLE = "call_record";
	static final String SQL_CREATE = "CREATE TABLE " + TABLE + " ("
			+ "call_record_id INTEGER PRIMARY KEY AUTOINCREMENT, relative_qid TEXT, relative_name TEXT, "
			+ "flags INTEGER DEFAULT 0)";

	private static SQLiteDatabase db() {
		return DBHelper.getInstance().getWritableDatabase();
	}

	private static void notifyChanged() {
		// Both names are notified because removing records also removes their details.
		DBHelper.getInstance().notifyTableChanged("CallRecord");
		DBHelper.getInstance().notifyTableChanged("CallRecordDetail");
	}

	private static CallRecord toCallRecord(Cursor cursor) {
		CallRecord record = new CallRecord();
		record.callRecordId = cursor.getLong(cursor.getColumnIndex("call_record_id"));
		record.relativeQid = cursor.getString(cursor.getColumnIndex("relative_qid"));
		record.relativeName = cursor.getString(cursor.getColumnIndex("relative_name"));
		record.flags = cursor.getInt(cursor.getColumnIndex("flags"));
		return record;
	}

	/**
	 * 清空全部通话记录及明细
	 */
	public static void cleanCallRecord() {
		SQLiteDatabase db = db();
		// Details go first, so no detail row is left pointing at a deleted record even if the
		// second delete fails.
		db.delete(TableCallRecordDetail.TABLE, null, null);
		db.delete(TABLE, null, null);
		notifyChanged();
	}

	/**
	 * 删除该记录及同一亲友的记录，连同其明细
	 */
	public static void deleteCallRecord(int callRecordId, String relativeQid) {
		SQLiteDatabase db = db();
		String[] args = { String.valueOf(callRecordId), relativeQid };
		db.beginTransaction();
		try {
			// The subquery reads call_record, so it must run before those rows are deleted; the
			// transaction makes the two deletes all-or-nothing. For example, id 5 with qid "x"
			// removes record 5, every other record with qid "x", and all of their details.
			db.delete(TableCallRecordDetail.TABLE, "call_record_id IN (SELECT call_record_id FROM "
					+ TABLE + " WHERE call_record_id = ? OR relative_qid = ?)", args);
			db.delete(TABLE, "call_record_id = ? OR relative_qid = ?", args);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		Log.d(TAG, "deleteCallRecord: " + callRecordId);
		notifyChanged();
	}

	/**
	 * 全部通话记录，最近通话的在前
	 */
	public static List<CallRecord> listCallRecord() {
		List<CallRecord> list = new ArrayList<CallRecord>();
		// Records are ordered by their latest start_call_time. A record with no details gets NULL
		// here, which SQLite sorts last in DESC order.
		Cursor cursor = db().rawQuery("SELECT r.* FROM " + TABLE + " r ORDER BY (SELECT MAX(start_call_time) FROM "
				+ TableCallRecordDetail.TABLE + " d WHERE d.call_record_id = r.call_record_id) DESC", null);
		while (cursor.moveToNext()) {
			list.add(toCallRecord(cursor));
		}
		cursor.close();
		return list;
	}

	/**
	 * 没有时返回 null
	 */
	public static CallRecord getCallRecord(long callRecordId) {
		CallRecord record = null;
		Cursor cursor = db().query(TABLE, null, "call_record_id = ?",
				new String[] { String.valueOf(callRecordId) }, null, null, null);
		// call_record_id is the primary key, so at most one row matches.
		if (cursor.moveToFirst()) {
			record = toCallRecord(cursor);
		}
		cursor.close();
		return record;
	}
}
