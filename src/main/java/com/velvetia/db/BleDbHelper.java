/*
 * Opens BLEBpm.db at schema version 2 and keeps one writable connection in a static field, which
 * all callers share.
 */
package com.velvetia.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BleDbHelper extends SQLiteOpenHelper {
	private static SQLiteDatabase sharedDb = null;
	
	public BleDbHelper(Context context) {
		super(context, "BLEBpm.db", null, 2);
	}

	public static SQLiteDatabase getDatabase(Context context) {
		// A new helper and connection are made only when none exists or the cached one has been
		// closed.
		if (sharedDb == null || (!sharedDb.isOpen()) ) {
			BleDbHelper helper = new BleDbHelper(context);
			sharedDb = helper.getWritableDatabase();
		}
		return sharedDb;
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(BpmRecordDao.createTableSql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int arg1, int arg2) {
		db.execSQL("DROP TABLE IF EXISTS " + BpmRecordDao.TABLE_NAME);
		onCreate(db);
	}
}
