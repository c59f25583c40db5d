/*
 * Creates both tables and their seed rows the first time the database is opened, and gives the
 * rest of the app thin wrappers around query, insert-or-replace and update. Writers pass parallel
 * arrays of fields and values, which toValues turns into ContentValues. Every value goes in as
 * text, and SQLite's column affinity stores the numeric ones of INTEGER columns as integers.
 */
package com.velsaro.btmp.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import com.velsaro.btmp.AppSetting.AppSetting;

/**
 * The app's database: the Image table of copied images and the DeviceCat table of headset
 * categories. A new database holds the two categories the device page has code for, 0 and 1,
 * both listed (state 1).
 */
public class MySQLiteOpenHelper extends SQLiteOpenHelper {

	/**
	 * Every caller passes null for the last three arguments, which are not used.
	 */
	public MySQLiteOpenHelper(Context context, String name, CursorFactory factory, int version,
			Object unused1, Object unused2, Object unused3) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE Image (Image_id INTEGER PRIMARY KEY, Image_path TEXT)");
		db.execSQL("CREATE TABLE DeviceCat (DeviceCat_id INTEGER PRIMARY KEY, DeviceCat_type INTEGER, "
				+ "DeviceCat_name TEXT, DeviceCat_html_name TEXT, DeviceCat_Web TEXT, DeviceCat_image INTEGER, "
				+ "DeviceCat_list_image INTEGER, DeviceCat_state INTEGER)");
		String[] fields = {"DeviceCat_id", "DeviceCat_type", "DeviceCat_name", "DeviceCat_html_name",
				"DeviceCat_Web", "DeviceCat_image", "DeviceCat_list_image", "DeviceCat_state"};
		// These inserts use the database handed to onCreate, because the helper is still opening
		// it and a call to getWritableDatabase here would fail.
		insert(db, "DeviceCat", fields, new String[]{"0", "0", AppSetting.DeviceName_FREQ9, "F.R.E.Q.<b>9</b>", "freq9", "1", "2", "1"});
		insert(db, "DeviceCat", fields, new String[]{"1", "1", AppSetting.DeviceName_FREQM, "F.R.E.Q.<b>M</b>", "freqm", "3", "4", "1"});
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Version 10 is the only schema so far.
	}

	/**
	 * table may be a join, such as "DeviceCat a Left Join Image b on ...".
	 */
	public Cursor select(String table, String[] columns, String where, String[] whereArgs,
			String groupBy, String having, String orderBy) {
		return getReadableDatabase().query(table, columns, where, whereArgs, groupBy, having, orderBy);
	}

	/**
	 * Stores values[i] in fields[i]; values past the last field are left out. A row with the same
	 * key is replaced.
	 */
	public long insert(String table, String[] fields, String[] values) {
		return insert(getWritableDatabase(), table, fields, values);
	}

	private long insert(SQLiteDatabase db, String table, String[] fields, String[] values) {
		// CONFLICT_REPLACE deletes the row holding the same Image_id or DeviceCat_id before
		// inserting, so inserting a known id overwrites that row. The result is the new row id, or
		// -1 on failure.
		return db.insertWithOnConflict(table, null, toValues(fields, values), SQLiteDatabase.CONFLICT_REPLACE);
	}

	public int update(String table, String[] fields, String[] values, String where, String[] whereArgs) {
		return getWritableDatabase().update(table, toValues(fields, values), where, whereArgs);
	}

	private ContentValues toValues(String[] fields, String[] values) {
		ContentValues cv = new ContentValues();
		// The loop is driven by fields, so values must be at least as long as fields, or values[i]
		// throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < fields.length; i++) {
			cv.put(fields[i], values[i]);
		}
		return cv;
	}
}
