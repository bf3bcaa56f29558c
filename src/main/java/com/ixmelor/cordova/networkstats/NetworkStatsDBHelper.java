/*
 * Creates and opens the SQLite file that holds the per-date JSON table NetworkStatsDB reads and
 * writes. SQLiteOpenHelper calls onCreate when the file is new and onUpgrade when DATABASE_VERSION
 * rises above the stored version.
 */
package com.ixmelor.cordova.networkstats;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class NetworkStatsDBHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "Ixmelor.db";
	private static final int DATABASE_VERSION = 1;

	/** Database table name */
	public static final String TABLE_NAME = "Reporters";

	public static final String COLUMN_DATE = "stored_date";
	public static final String COLUMN_JSON = "store";
	public static final String COLUMN_VERSION = "version";

	/**
	 * The date text is the primary key, so each date string can hold only one row.
	 */
	private static final String DATABASE_CREATE = "create table " + TABLE_NAME
			+ " (" + COLUMN_DATE + " text primary key not null,"
			+ COLUMN_JSON + " text not null," + COLUMN_VERSION
			+ " integer not null)";

	private final static String TAG = NetworkStatsDBHelper.class
			.getSimpleName();

	public NetworkStatsDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {

		database.execSQL(DATABASE_CREATE);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
				+ newVersion + ", which will destroy all old data");
		// An upgrade discards every stored row and recreates an empty table.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);

	}

}
