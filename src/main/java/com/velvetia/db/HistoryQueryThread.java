/*
 * Runs month queries off the calling thread. requestQuery posts a QueryRequest to this thread's
 * looper, and handleMessage fills its records from BpmRecordDao.queryMonth. The same object is
 * then sent back to the reply handler, with both messages using what 100.
 */
package com.velvetia.db;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.velvetia.ble.CommonUtils;

// the async thread to query history data
public class HistoryQueryThread extends HandlerThread implements Handler.Callback {
	private static final String TAG = HistoryQueryThread.class.getSimpleName();
	private BpmRecordDao dao = null;
	private Handler workerHandler;
	private Handler replyHandler;
	public HistoryQueryThread(String name, BpmRecordDao d) {
		super(name);
		this.dao  = d;
	}
	@Override
	protected void onLooperPrepared() {
		// workerHandler exists only once the looper is prepared, so start() must run before
		// requestQuery.
		workerHandler = new Handler(getLooper(), this);
	}
	/**
	 * Must be set before the first query is handled, because handleMessage sends the result to it.
	 */
	public void setReplyHandler(Handler h)
	{
		this.replyHandler = h;
	}

	public void requestQuery(QueryRequest req)
	{
		Message msg = Message.obtain(null, 100);
		msg.obj = req;
		workerHandler.sendMessage(msg);
	}
	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == 100) {
			QueryRequest req = (QueryRequest) msg.obj;
			if (req != null) {
				req.records = dao.queryMonth(req.user, req.year, req.month);
				CommonUtils.logDebug(TAG, "Query history month: " + req.records.size());
				msg = Message.obtain(null, 100);
				msg.obj = req;
				replyHandler.sendMessage(msg);
			}
		}
		// Returns true for every message, including unknown codes, so none fall through to another
		// handler.
		return true;
	}
}
