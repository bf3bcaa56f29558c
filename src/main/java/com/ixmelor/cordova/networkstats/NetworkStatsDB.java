/*
 * Stores one JSON snapshot per date string in a SQLite table, through static methods over a shared
 * database handle. createDatabase must run first, because every other method reads the static
 * helper and database it sets. updateOrCreateRecords looks the date up with getJsonByDate, then
 * either rewrites that row's JSON or inserts a new row tagged with version 1.
 */
package com.ixmelor.cordova.networkstats;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkStatsDB {
	private static NetworkStatsDBHelper dbHelper;
	private static SQLiteDatabase database;

	/** Database table name */
	private static final String TABLE_NAME = NetworkStatsDBHelper.TABLE_NAME;
	private final static String TAG = NetworkStatsDB.class.getSimpleName();

	// Other Properties
	private static final String COLUMN_DATE = NetworkStatsDBHelper.COLUMN_DATE;
	private static final String COLUMN_JSON = NetworkStatsDBHelper.COLUMN_JSON;
	private static final String COLUMN_VERSION = NetworkStatsDBHelper.COLUMN_VERSION;

	/**
	 * Written to the version column on insert only; updates leave the stored version as it is.
	 */
	private static final int columnVersion = 1;

	/**
	 * Create new Database
	 * 
	 * @param context
	 */
	public static void createDatabase(Context context) {
		dbHelper = new NetworkStatsDBHelper(context);
		database = dbHelper.getWritableDatabase();

	}

	public static void closeDatabase() {
		dbHelper.close();
	}

	/**
	 * Returns the new row id when the date is new, or the number of rows updated when it exists.
	 * If the stored text for the date does not parse as JSON, the lookup yields null, the insert
	 * collides with the date primary key, and the result is -1.
	 */
	public static long updateOrCreateRecords(String date, JSONObject json) {
		long success = 0;
		JSONObject result = getJsonByDate(date);
		if (result != null) {
			success = updateRecords(date, json);
		} else {
			success = createRecords(date, json);
		}

		return success;
	}

	/**
	 * Save new JSON record
	 * 
	 * @param date
	 * @param json
	 */
	private static long createRecords(String date, JSONObject json) {
		System.out.println("");
		ContentValues values = new ContentValues();
		values.put(COLUMN_DATE, date);
		values.put(COLUMN_JSON, json.toString());
		values.put(COLUMN_VERSION, columnVersion);
		long insertId = database.insert(TABLE_NAME, null, values);

		return insertId;
	}

	/**
	 * Update a JSON record
	 * 
	 * @param date
	 * @param json
	 */
	private static long updateRecords(String date, JSONObject json) {
		System.out.println("");
		ContentValues values = new ContentValues();
		values.put(COLUMN_JSON, json.toString());
		String query = COLUMN_DATE + "=?";
		long updateId = database.update(TABLE_NAME, values, query, new String[] { date });

		return updateId;
	}

	/**
	 * Return all rows, positioned on the first one
	 * 
	 * @return Cursor
	 */
	public static Cursor selectRecords() {
		String[] cols = new String[] { COLUMN_DATE, COLUMN_JSON,
				COLUMN_VERSION };
		// A distinct query with no filter returns every row; the caller owns the cursor and must
		// close it.
		Cursor cursor = database.query(true, TABLE_NAME, cols, null, null,
				null, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor; // iterate to get each value.
	}

	public static JSONObject getJsonByDate(String date) {
		Cursor cursor = null;
		try {
			String selection = "SELECT " + COLUMN_JSON + " FROM " + TABLE_NAME
					+ " WHERE " + COLUMN_DATE + "=?";

			cursor = database.rawQuery(selection, new String[] { date });

			JSONObject jsonReturn = null;
			// The date is the primary key, so at most one row can match.
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				jsonReturn = new JSONObject(cursor.getString(cursor
						.getColumnIndex(COLUMN_JSON)));
			}

			return jsonReturn;
		} catch (JSONException e) {
			// Stored text that does not parse as JSON is logged and falls through to return null,
			// the same result as a missing date.
			Log.e(TAG, e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return null;
	}

}
