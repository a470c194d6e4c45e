/*
 * Keeps the local cart in a SQLite file with one table, shopping, whose rows hold a goods id,
 * name, picture, price text and count. A caller builds it, calls open() before any query or write,
 * and calls closeConnection() when done; until open() runs, the db field is null. Reads hand back
 * raw cursors that the caller must close.
 */
package com.milatec.wcg.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** 本地购物车数据库 */
public class DBHelper {
	private static final String DB_NAME = "wcg.db";
	private static final int DB_VERSION = 1;

	private final SQLiteOpenHelper helper;
	private SQLiteDatabase db;

	public DBHelper(Context context) {
		helper = new SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// Runs only when the file is first created. _id is the local key, while id holds
				// the goods id that ShoppingCheckAty sends as g_id.
				db.execSQL("CREATE TABLE shopping (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ " id TEXT, g_name TEXT, g_pic TEXT, price TEXT, number INTEGER)");
			}

			// Left empty, so raising DB_VERSION keeps the existing table exactly as it is.
			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public DBHelper open() {
		// The first call creates the file and the table through onCreate; returning this lets
		// construction and opening chain in one expression.
		db = helper.getWritableDatabase();
		return this;
	}

	public Cursor findList(boolean distinct, String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
		return db.query(distinct, table, columns, selection, selectionArgs, groupBy, having,
				orderBy, limit);
	}

	/** 返回已移到第一行的游标 */
	public Cursor findOne(boolean distinct, String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
		Cursor c = findList(distinct, table, columns, selection, selectionArgs, groupBy, having,
				orderBy, limit);
		// The result of moveToFirst is not checked, so on no match the cursor has no current row;
		// check getCount before reading columns.
		c.moveToFirst();
		return c;
	}

	public boolean insert(String table, ContentValues values) {
		// SQLiteDatabase.insert returns -1 on error, so false means no row was written.
		return db.insert(table, null, values) != -1;
	}

	public boolean update(String table, ContentValues values, String where, String[] args) {
		// True only when at least one row matched, so zero matches also reads as false.
		return db.update(table, values, where, args) > 0;
	}

	public int delete(String table, String where, String[] args) {
		// A null where removes every row and returns how many went; ShoppingCheckAty empties the
		// cart this way.
		return db.delete(table, where, args);
	}

	public void closeConnection() {
		helper.close();
	}
}
