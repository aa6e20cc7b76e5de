/*
 * Stores PulseRecorder measurements in the BLE_BPM table of the shared database and reads them
 * back. insert maps each getter to a column. readRecord rebuilds a record from a full-row cursor
 * by column position. queryMonth returns one user's records in one calendar month, oldest first,
 * and deleteUser removes all of one user's rows.
 */
package com.velvetia.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velvetia.ble.CommonUtils;
import com.velvetia.ble.PulseRecorder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class BpmRecordDao {
	public static final String TABLE_NAME = "BLE_BPM";
	private static final String KEY_ID = "_id";
	private static final String KEY_USER = "user";
	private static final String KEY_RECORD_TIME = "recordLocaleTime";
	private static final String KEY_REC_AVG_PULSE = "RRAverage";
	private static final String KEY_REC_MAX_PULSE = "maxRR";
	private static final String KEY_REC_MIN_PULSE = "minRR";
	private static final String KEY_REC_AVG_TEMPO = "SRAverage";
	private static final String KEY_REC_MAX_TEMPO = "maxSR";
	private static final String KEY_REC_MIN_TEMPO = "minSR";
	private static final String KEY_REC_AVG_INTERVAL = "STAverage";
	private static final String KEY_REC_MAX_INTERVAL = "maxST";
	private static final String KEY_REC_MIN_INTERVAL = "minST";
	private static final String KEY_REC_AVG_SPEED = "ASAverage";
	private static final String KEY_REC_MAX_SPEED = "maxAS";
	private static final String KEY_REC_MIN_SPEED = "minAS";
	private static final String KEY_REC_VARIATION = "variance";
	private static final String KEY_REC_RAW_DATA = "rawData";
	private static final String KEY_REC_SYS_PRESSURE = "systolic";
	private static final String KEY_REC_DIA_PRESSURE = "diastolic";
	private static final String KEY_REC_HEART_RATE = "heartrate";
	private SQLiteDatabase database;
	/**
	 * Column order here fixes the cursor indexes readRecord uses. _id is 0, user 1, time 2 and
	 * rawData 3; the 13 real columns follow at 4 to 16, and systolic, diastolic and heartrate are
	 * 17 to 19.
	 */
	public static final String createTableSql = String
			.format("create table if not exists %s ( %s integer primary key autoincrement "
					+ ",%s integer ,%s integer,%s blob " + ",%s real ,%s real ,%s real "
					+ ",%s real ,%s real ,%s real " + ",%s real ,%s real ,%s real "
					+ ",%s real ,%s real ,%s real " + ",%s real " + ",%s integer" + ",%s integer" + ",%s integer" + ");",
					TABLE_NAME, KEY_ID, KEY_USER, KEY_RECORD_TIME,
					KEY_REC_RAW_DATA, KEY_REC_AVG_PULSE, KEY_REC_MAX_PULSE,
					KEY_REC_MIN_PULSE, KEY_REC_AVG_TEMPO, KEY_REC_MAX_TEMPO, KEY_REC_MIN_TEMPO,
					KEY_REC_AVG_INTERVAL,
					KEY_REC_MAX_INTERVAL, KEY_REC_MIN_INTERVAL,
					KEY_REC_AVG_SPEED, KEY_REC_MAX_SPEED, KEY_REC_MIN_SPEED,
					KEY_REC_VARIATION, 
					KEY_REC_SYS_PRESSURE, KEY_REC_DIA_PRESSURE, KEY_REC_HEART_RATE);

	public BpmRecordDao(Context context) {
		// Uses the shared connection from BleDbHelper, so every instance writes to the same
		// database.
		this.database = BleDbHelper.getDatabase(context);
	}

	// insert a new record to database
	public long insert(PulseRecorder r) {
		CommonUtils.logDebug(CommonUtils.TAG, "add record to DB. Time tick:" + r.getTimestamp());
		
		ContentValues cv = new ContentValues();
		
		// 記錄 localtime
		cv.put(KEY_RECORD_TIME, r.getTimestamp());
		cv.put(KEY_USER, r.getUserId());
		// save raw date
		cv.put(KEY_REC_RAW_DATA, r.toBytes());
		// save record attribute to database
		cv.put(KEY_REC_AVG_PULSE, r.getAvgPulse());
		cv.put(KEY_REC_MAX_PULSE, r.getMaxPulse());
		cv.put(KEY_REC_MIN_PULSE, r.getMinPulse());
		cv.put(KEY_REC_VARIATION, r.getVariation());
		// Interval values go into the SR columns and tempo values into the ST columns. readRecord
		// reads SR positions back as interval and ST positions as tempo, so the pairing survives a
		// round trip.
		cv.put(KEY_REC_AVG_TEMPO, r.getAvgInterval());
		cv.put(KEY_REC_AVG_INTERVAL, r.getAvgTempo());
		cv.put(KEY_REC_AVG_SPEED, r.getAvgSpeed());
		cv.put(KEY_REC_MAX_INTERVAL, r.getMaxTempo());
		cv.put(KEY_REC_MIN_INTERVAL, r.getMinTempo());
		cv.put(KEY_REC_MAX_TEMPO, r.getMaxInterval());
		cv.put(KEY_REC_MIN_TEMPO, r.getMinInterval());
		cv.put(KEY_REC_MAX_SPEED, r.getMaxSpeed());
		cv.put(KEY_REC_MIN_SPEED, r.getMinSpeed());
		cv.put(KEY_REC_SYS_PRESSURE, r.getSystolic());
		cv.put(KEY_REC_DIA_PRESSURE, r.getDiastolic());
		cv.put(KEY_REC_HEART_RATE, r.getPulseRate());
		// Returns the new row id, or -1 if SQLite rejects the insert.
		return database.insert(TABLE_NAME, null, cv);
	}

	/**
	 * The cursor must contain every column in table order, as from a query with a null column
	 * list; index 0, the row id, is not read.
	 */
	public PulseRecorder readRecord(Cursor cursor) {
		PulseRecorder record = new PulseRecorder();
		record.setUserId( cursor.getInt(1));
		record.setTimestamp(cursor.getLong(2));
		// The raw bytes written by toBytes are passed to loadRecord, and the summary columns below
		// then overwrite the individual fields.
		record.loadRecord(cursor.getBlob(3));
		record.setAvgPulse(cursor.getDouble(4));
		record.setMaxPulse(cursor.getDouble(5));
		record.setMinPulse(cursor.getDouble(6));
		record.setAvgInterval(cursor.getDouble(7));
		record.setMaxInterval(cursor.getDouble(8));
		record.setMinInterval(cursor.getDouble(9));
		record.setAvgTempo(cursor.getDouble(10));
		record.setMaxTempo(cursor.getDouble(11));
		record.setMinTempo(cursor.getDouble(12));
		record.setAvgSpeed(cursor.getDouble(13));
		record.setMaxSpeed(cursor.getDouble(14));
		record.setMinSpeed(cursor.getDouble(15));
		record.setVariation(cursor.getDouble(16));
		record.setSystolic(cursor.getInt(17));
		record.setDiastolic(cursor.getInt(18));
		record.setPulseRate(cursor.getInt(19));		
		return record;
	}
	
	public List<PulseRecorder> queryMonth(int user, int year, int month) {
	    Calendar calendar = Calendar.getInstance();
	    // month is 1-based; Calendar months start at 0, hence month-1.
	    calendar.set(year, month-1, 1, 0, 0, 0);
	    calendar.set(Calendar.MILLISECOND, 0);
		long start = calendar.getTimeInMillis();
	    // Passing month unchanged gives the first moment of the next month. For month 12 the
	    // lenient Calendar rolls index 12 into January of year+1, and the milliseconds stay 0 from
	    // the earlier set.
	    calendar.set(year, month, 1, 0, 0, 0);
		long end = calendar.getTimeInMillis(); // the next month's first moment
		List<PulseRecorder> result = new ArrayList<>();

		CommonUtils.logDebug(CommonUtils.TAG,"Query month start:" + start);
		String args[] = { String.valueOf(start), String.valueOf(end), String.valueOf(user) };
		// The range is half-open: start is included and end is excluded, so a record at the first
		// moment of the next month falls in that month.
		Cursor cursor = database.query(TABLE_NAME, null,
				KEY_RECORD_TIME + " >= ? AND " + KEY_RECORD_TIME + " < ? AND " + KEY_USER + " = ?", args, null, null,
					KEY_RECORD_TIME + " ASC", null);

			while (cursor.moveToNext()) {
				PulseRecorder r = readRecord(cursor);
				result.add(r);
			}

			cursor.close();
			return result;
		}


	public boolean deleteUser(int user) {
		String where = KEY_USER + " = " + user;
		// True only if at least one row was deleted.
		return database.delete(TABLE_NAME, where, null) > 0;		
	}
}
