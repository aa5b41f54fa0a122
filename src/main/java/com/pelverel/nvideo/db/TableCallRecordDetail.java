/*
 * Stores one row per call in call_record_detail, tied to a per-relative call_record row.
 * addCallRecordDetail finds or creates that record by qid before inserting the call, and
 * updateEndVideoTime later fills in the end time through the returned _id. Reads return
 * CallRecordDetail objects built by toList, which also closes the cursor. The unread counts and
 * lists depend on readed staying 0 until updateCallRecordDetailAllReaded sets every row to 1.
 */
package com.pelverel.nvideo.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * 通话明细表。readed 为 0 表示未读，state 见 CallRecordDetail。列表均按开始时间倒序。
 */
public class TableCallRecordDetail {
	private static final String TAG = "TableCallRecordDetail";
	static final String TABLE = "call_record_detail";
	static final String SQL_CREATE = "CREATE TABLE " + TABLE + " ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, call_record_id INTEGER, state INTEGER, "
			+ "start_call_time INTEGER, start_video_time INTEGER, end_video_time INTEGER, "
			+ "readed INTEGER DEFAULT 0)";
	private static final String ORDER = "start_call_time DESC";

	private static SQLiteDatabase db() {
		return DBHelper.getInstance().getWritableDatabase();
	}

	/**
	 * The detail's _id and readed columns are not copied, so callers cannot get them from these
	 * lists.
	 */
	private static List<CallRecordDetail> toList(Cursor cursor) {
		List<CallRecordDetail> list = new ArrayList<CallRecordDetail>();
		while (cursor.moveToNext()) {
			CallRecordDetail detail = new CallRecordDetail();
			detail.callRecordId = cursor.getLong(cursor.getColumnIndex("call_record_id"));
			detail.state = cursor.getInt(cursor.getColumnIndex("state"));
			detail.startCallTime = cursor.getLong(cursor.getColumnIndex("start_call_time"));
			detail.startVideoTime = cursor.getLong(cursor.getColumnIndex("start_video_time"));
			detail.endVideoTime = cursor.getLong(cursor.getColumnIndex("end_video_time"));
			list.add(detail);
		}
		// Closes the cursor it is given, so each caller passes a fresh query and never reuses it.
		cursor.close();
		return list;
	}

	public static List<CallRecordDetail> getCallRecordDetails(int callRecordId) {
		return toList(db().query(TABLE, null, "call_record_id = ?",
				new String[] { String.valueOf(callRecordId) }, null, null, ORDER));
	}

	/**
	 * 该记录中此状态的未读明细个数
	 */
	public static int getCallRecordOfState(int callRecordId, int state) {
		// Counts only unread rows; for example, two unread calls and one read call of the same
		// state in record 3 give 2.
		return (int) DatabaseUtils.queryNumEntries(db(), TABLE,
				"call_record_id = ? AND state = ? AND readed = 0",
				new String[] { String.valueOf(callRecordId), String.valueOf(state) });
	}

	/**
	 * 与该亲友的全部通话明细
	 */
	public static List<CallRecordDetail> listCallRecordDetail(String relativeQid) {
		// Collects details across every call_record row with this qid; addCallRecordDetail reuses
		// an existing row, so that is normally one.
		return toList(db().query(TABLE, null, "call_record_id IN (SELECT call_record_id FROM "
				+ TableCallRecord.TABLE + " WHERE relative_qid = ?)",
				new String[] { relativeQid }, null, null, ORDER));
	}

	public static List<CallRecordDetail> listCallRecordDetail(int callRecordId) {
		return getCallRecordDetails(callRecordId);
	}

	/**
	 * 未接且未读的明细，最近的在前
	 * @param state 未接的状态（0）
	 * @param readed 未读的标志（0）
	 */
	public static List<CallRecordDetail> listMissedCallRecordDetailOfNotReaded(int state, int readed) {
		return toList(db().query(TABLE, null, "state = ? AND readed = ?",
				new String[] { String.valueOf(state), String.valueOf(readed) }, null, null, ORDER));
	}

	/**
	 * 全部标为已读，有变化时通知
	 */
	public static void updateCallRecordDetailAllReaded() {
		ContentValues values = new ContentValues();
		values.put("readed", 1);
		// update returns the number of changed rows, so listeners are notified only when something
		// was actually unread.
		if (db().update(TABLE, values, "readed = 0", null) > 0) {
			DBHelper.getInstance().notifyTableChanged("CallRecordDetail");
		}
	}

	/**
	 * 记一次通话；该亲友还没有通话记录时先建一条。结束时间先同开始时间。
	 * @return 明细的 _id
	 */
	public static long addCallRecordDetail(String relativeQid, String relativeName, int flags, int state,
			long startCallTime, long startVideoTime) {
		SQLiteDatabase db = db();
		long callRecordId;
		Cursor cursor = db.query(TableCallRecord.TABLE, new String[] { "call_record_id" }, "relative_qid = ?",
				new String[] { relativeQid }, null, null, null);
		// An existing record for the qid is reused and keeps its stored name and flags; only a new
		// record takes relativeName and flags.
		if (cursor.moveToFirst()) {
			callRecordId = cursor.getLong(0);
		} else {
			ContentValues record = new ContentValues();
			record.put("relative_qid", relativeQid);
			record.put("relative_name", relativeName);
			record.put("flags", flags);
			callRecordId = db.insert(TableCallRecord.TABLE, null, record);
		}
		cursor.close();
		ContentValues values = new ContentValues();
		values.put("call_record_id", callRecordId);
		values.put("state", state);
		values.put("start_call_time", startCallTime);
		values.put("start_video_time", startVideoTime);
		// The end time starts equal to the start video time, so the call length reads as zero
		// until updateEndVideoTime replaces it.
		values.put("end_video_time", startVideoTime);
		// SQLiteDatabase.insert returns -1 if the row cannot be written; otherwise this _id is
		// what updateEndVideoTime needs when the call ends.
		long id = db.insert(TABLE, null, values);
		// Both names are notified because one call may create a record as well as a detail.
		DBHelper.getInstance().notifyTableChanged("CallRecord");
		DBHelper.getInstance().notifyTableChanged("CallRecordDetail");
		return id;
	}

	/**
	 * 通话结束时记下结束时间
	 */
	public static void updateEndVideoTime(long id, long endVideoTime) {
		ContentValues values = new ContentValues();
		values.put("end_video_time", endVideoTime);
		db().update(TABLE, values, "_id = ?", new String[] { String.valueOf(id) });
		// The notification is sent even when no row had this _id.
		DBHelper.getInstance().notifyTableChanged("CallRecordDetail");
	}
}
