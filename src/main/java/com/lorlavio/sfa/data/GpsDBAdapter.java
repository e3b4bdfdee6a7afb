/*
 * Stores location fixes in a separate SQLite file holding one positions table. open() must run
 * before insertPosition, because mDb is assigned only there. Both methods are synchronized on the
 * adapter, so inserts from several threads run one at a time.
 */
package com.lorlavio.sfa.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorlavio.sfa.datadefs.Position;

/**
 * GPS fixes collected while the app runs, in a database of their own so that the location
 * listener never waits for the main one.
 */
public class GpsDBAdapter {

	private static final String DB_NAME = "sfa_gps.db";
	private static final int DB_VERSION = 1;

	private final SQLiteOpenHelper mHelper;
	private SQLiteDatabase mDb;

	public GpsDBAdapter(Context context) {
		mHelper = new SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE positions (_id INTEGER PRIMARY KEY AUTOINCREMENT, pos_lat TEXT, pos_lon TEXT,"
						+ " timestamp INTEGER, from_gps INTEGER, pos_acc REAL)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				// Any version change discards every stored position rather than migrating it.
				db.execSQL("DROP TABLE IF EXISTS positions");
				onCreate(db);
			}
		};
	}

	public synchronized GpsDBAdapter open() {
		mDb = mHelper.getWritableDatabase();
		return this;
	}

	public synchronized long insertPosition(Position pos) {
		ContentValues cv = new ContentValues();
		cv.put("pos_lat", pos.pos_lat);
		cv.put("pos_lon", pos.pos_lon);
		cv.put("timestamp", pos.timestamp);
		// SQLite has no boolean type, so the flag is stored as 1 or 0.
		cv.put("from_gps", pos.from_gps ? 1 : 0);
		cv.put("pos_acc", pos.pos_acc);
		// Returns the new row id, or -1 if the insert fails.
		return mDb.insert("positions", null, cv);
	}
}
