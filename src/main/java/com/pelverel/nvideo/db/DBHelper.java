/*
 * Single SQLite helper for the app database: onCreate builds the five tables that the table
 * classes define, and those classes reach the database through getInstance. Listeners register
 * with addListener and name the tables they want. The table classes call notifyTableChanged after
 * writing, and each matching listener is called synchronously on the writer's thread.
 */
package com.pelverel.nvideo.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelverel.nvideo.NVideoApp;
import com.pelverel.nvideo.kit.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地数据库（单例）。各表的数据变化后，以监听者所用的名字通知它们：
 * "TableRelativeBook"、"CallRecord"、"CallRecordDetail"。
 */
public class DBHelper extends SQLiteOpenHelper {
	private static final String TAG = "DBHelper";
	private static final String DB_NAME = "nvideo.db";
	private static final int DB_VERSION = 1;

	/**
	 * 数据表变化的监听者
	 */
	public interface DBTableDataChangedListener {
		/** 要监听的表名 */
		String[] getListeningTables();

		void onDBTableDataChanged(String tableName);
	}

	/**
	 * Created lazily under the class lock, so every caller shares one helper and one open
	 * database.
	 */
	private static DBHelper mInstance;
	private final List<DBTableDataChangedListener> mListeners = new ArrayList<DBTableDataChangedListener>();

	private DBHelper() {
		super(NVideoApp.getContext(), DB_NAME, null, DB_VERSION);
	}

	public static synchronized DBHelper getInstance() {
		if (mInstance == null) {
			mInstance = new DBHelper();
		}
		return mInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(TableRelativeBook.SQL_CREATE);
		db.execSQL(TableCallRecord.SQL_CREATE);
		db.execSQL(TableCallRecordDetail.SQL_CREATE);
		db.execSQL(TableCountryCode.SQL_CREATE);
		db.execSQL(TableImage.SQL_CREATE);
	}

	/**
	 * With DB_VERSION at 1 this is never reached; raising the version without adding steps here
	 * would leave the old tables unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// 只有第一版
	}

	public synchronized void addListener(DBTableDataChangedListener listener) {
		// Duplicate registrations are ignored, so a listener is called at most once per
		// notification.
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public synchronized void removeListener(DBTableDataChangedListener listener) {
		mListeners.remove(listener);
	}

	/**
	 * 通知监听 tableName 的监听者
	 */
	void notifyTableChanged(String tableName) {
		List<DBTableDataChangedListener> listeners;
		// A snapshot is taken under the lock and the callbacks run outside it, so a listener may
		// add or remove listeners while being notified without a ConcurrentModificationException.
		synchronized (this) {
			listeners = new ArrayList<DBTableDataChangedListener>(mListeners);
		}
		Log.d(TAG, "changed: " + tableName);
		for (DBTableDataChangedListener listener : listeners) {
			String[] tables = listener.getListeningTables();
			if (tables == null) {
				continue;
			}
			for (String table : tables) {
				if (tableName.equals(table)) {
					listener.onDBTableDataChanged(tableName);
					// break stops after the first match, so a listener that lists a table twice
					// still gets one call.
					break;
				}
			}
		}
	}
}
