/*
 * Thin wrapper that runs each insert, update, delete or raw query against a database opened afresh
 * from DatabaseHelper; close() shuts it between calls.
 */
package com.example.timemarket.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

/**
 * 数据库操作：每次调用都重新取得数据库，因为调用方在两次调用之间会关闭它
 */
public class DBHelper {

	private DatabaseHelper helper;

	public DBHelper(Context context) {
		helper = new DatabaseHelper(context);
	}

	public long insert(String table, ContentValues values) {
		// Returns the new row id, or -1 if the insert fails, as SQLiteDatabase.insert does.
		return helper.getWritableDatabase().insert(table, null, values);
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return helper.getWritableDatabase().update(table, values, whereClause, whereArgs);
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		return helper.getWritableDatabase().delete(table, whereClause, whereArgs);
	}

	public Cursor rawQuery(String sql) {
		// No selection arguments are bound; the returned cursor is not closed here, so the caller
		// closes it.
		return helper.getReadableDatabase().rawQuery(sql, null);
	}

	public void close() {
		helper.close();
	}
}
