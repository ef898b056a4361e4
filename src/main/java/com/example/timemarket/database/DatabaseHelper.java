/*
 * Opens the app's local SQLite file and, when the file is first created, builds the USER and
 * PRODUCT tables from the SQL held in MyApp.
 */
package com.example.timemarket.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 
 * 数据库文件连接工具
 *
 */
public class DatabaseHelper extends SQLiteOpenHelper{
	private static final String DBNAME = MyApp.DB.DATABASE_NAME;
	private static final int VERSION = 1;

	public DatabaseHelper(Context context) {
		super(context, DBNAME, null, VERSION);
	}

	public void onCreate(SQLiteDatabase db) {
		createTable(db);
		initDataBase(db);
	}
	
	private void initDataBase(SQLiteDatabase db) {
		
	}

	private void createTable(SQLiteDatabase db) {
		String sql = MyApp.DB.TABLES.USER.SQL.CREATE;
		db.execSQL(sql);
		db.execSQL(MyApp.DB.TABLES.PRODUCT.SQL.CREATE);
	}

	/**
	 * Runs when VERSION rises above the stored version. Only USER is dropped, and because both
	 * CREATE statements use "if not exists", PRODUCT keeps its rows and schema.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		dropProductTable(db);
		onCreate(db);
	}

	private void dropProductTable(SQLiteDatabase db) {
		String sql = MyApp.DB.TABLES.USER.SQL.DROP;
		db.execSQL(sql);
	}

}
