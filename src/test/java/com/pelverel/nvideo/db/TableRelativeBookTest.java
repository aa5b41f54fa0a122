/*
 * Exercises the relative book, call record and country code tables on a new database in every
 * test, and records each change notice through a DBHelper listener. setUp resets the DBHelper
 * singleton by reflection, so getInstance builds a new helper and no rows or listeners carry over
 * from earlier tests. Every notice is appended to the shared changed list, so a test can assert
 * which tables reported and in what order.
 */
package com.pelverel.nvideo.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TableRelativeBookTest {
	/**
	 * One entry per notice, in order of arrival, repeats included.
	 */
	private final List<String> changed = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		// Setting mInstance to null makes each test start from an empty database, so the counts
		// below don't depend on other tests.
		Field instance = DBHelper.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		DBHelper.getInstance().addListener(listener("TableRelativeBook", "CallRecordDetail"));
	}

	private DBHelper.DBTableDataChangedListener listener(final String... tables) {
		return new DBHelper.DBTableDataChangedListener() {
			public String[] getListeningTables() {
				return tables;
			}

			public void onDBTableDataChanged(String tableName) {
				changed.add(tableName);
			}
		};
	}

	/**
	 * All rows share relative_id 7; flags is an Object so both an int and a string such as "2" can
	 * be stored.
	 */
	private static Map<String, Object> row(String qid, String name, Object flags) {
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("relative_id", "7");
		row.put("relative_qid", qid);
		row.put("relative_nickname", name);
		row.put("flags", flags);
		return row;
	}

	/**
	 * Reads relative_name, not relative_nickname, and closes the cursor once it has been walked.
	 */
	private static List<String> names(Cursor cursor) {
		List<String> names = new ArrayList<String>();
		while (cursor.moveToNext()) {
			names.add(cursor.getString(cursor.getColumnIndex("relative_name")));
		}
		cursor.close();
		return names;
	}

	@Test
	public void filterAndContactQueries() {
		// One batch insert sends a single TableRelativeBook notice, however many rows it holds.
		TableRelativeBook.addRelatives(Arrays.asList(row("13800000010", "张三", 0x80),
				row("13900000000", "Bob", "2"), row("2000", "Doctor", 0x20)));
		assertEquals(Arrays.asList("TableRelativeBook"), changed);
		// getRelatives(false) returns two of the three rows, Doctor first and without Bob (flags
		// "2"); only the 0x80 row counts as an NVideo relative, and the pinyin initials zs find
		// it.
		assertEquals(Arrays.asList("Doctor", "张三"), names(TableRelativeBook.getRelatives(false)));
		assertEquals(Arrays.asList("张三"), names(TableRelativeBook.getRelativesOfNVideo()));
		assertEquals(Arrays.asList("张三"), names(TableRelativeBook.getRelativesForFilter("zs", false)));
		// Filtering the app's relatives for Bo finds nothing because Bob is only a contact; the
		// contacts query finds Bob by name and finds two rows by the digits 13.
		assertEquals(Arrays.asList(), names(TableRelativeBook.getRelativesForFilter("Bo", false)));
		assertEquals(Arrays.asList("Bob"), names(TableRelativeBook.getRelativesOfContacts("Bo")));
		assertEquals(Arrays.asList("Bob", "张三"), names(TableRelativeBook.getRelativesOfContacts("13")));
		assertEquals(3, TableRelativeBook.getRelativesOfContacts().getCount());
		TableRelativeBook.deleteRelative("13900000000");
		// The delete sends a second notice.
		assertEquals(2, changed.size());
		assertFalse(TableRelativeBook.hasRelative("13900000000"));
	}

	@Test
	public void unreadMissedCalls() {
		// Rows are written straight to the database, so only the reading and updating of the table
		// classes is tested.
		SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase();
		ContentValues record = new ContentValues();
		record.put("relative_qid", "13800000010");
		long id = db.insert("call_record", null, record);
		// One record gets two detail rows in state 0 and one in state 1; the state-0 count and the
		// unread missed list both give 2.
		for (int state : new int[] { 0, 0, 1 }) {
			ContentValues detail = new ContentValues();
			detail.put("call_record_id", id);
			detail.put("state", state);
			db.insert("call_record_detail", null, detail);
		}
		assertEquals(2, TableCallRecordDetail.getCallRecordOfState((int) id, 0));
		assertEquals(2, TableCallRecordDetail.listMissedCallRecordDetailOfNotReaded(0, 0).size());
		// Marking everything read sends one CallRecordDetail notice and brings the state-0 count
		// to 0, so that count covers unread rows only.
		TableCallRecordDetail.updateCallRecordDetailAllReaded();
		assertEquals(Arrays.asList("CallRecordDetail"), changed);
		assertEquals(0, TableCallRecordDetail.getCallRecordOfState((int) id, 0));
		// From here on CallRecord is watched too; deleting by qid (id -1) then notifies CallRecord
		// and then CallRecordDetail.
		DBHelper.getInstance().addListener(listener("CallRecord"));
		TableCallRecord.deleteCallRecord(-1, "13800000010");
		assertEquals(Arrays.asList("CallRecordDetail", "CallRecord", "CallRecordDetail"), changed);
		assertEquals(0, TableCallRecord.listCallRecord().size());
	}

	@Test
	public void replaceCountryTable() {
		Map<String, Object> china = new HashMap<String, Object>();
		china.put("country_code", "+86");
		china.put("country_name", "China");
		china.put("first_letter", "C");
		// Inserting the same country twice and then clearing shows clear empties the table; after
		// one insert the name is found by 86, without the plus sign.
		TableCountryCode.insertCountryCodes(Arrays.asList(china, china));
		TableCountryCode.clear();
		TableCountryCode.insertCountryCodes(Arrays.asList(china));
		assertEquals(1, TableCountryCode.getCountryCodes().size());
		assertEquals("China", TableCountryCode.getCountryName("86"));
	}
}
