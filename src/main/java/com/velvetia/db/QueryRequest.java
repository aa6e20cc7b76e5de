/*
 * Carries a month query's user, year and 1-based month to HistoryQueryThread, which fills records.
 */
package com.velvetia.db;

import com.velvetia.ble.PulseRecorder;

import java.util.List;

public class QueryRequest {
	public int year = 0;
	public int month = 0;
	public int flag = 0;
	public int user = 0;
	public List<PulseRecorder> records = null;
}
