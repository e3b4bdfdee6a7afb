package com.lorlavio.sfa.data;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import com.lorlavio.sfa.App;
import com.lorlavio.sfa.SendLogActivity;
import com.lorlavio.sfa.datadefs.LogEntry;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends the log entries of the last SendLogActivity.LOG_FOR_LAST_DAYS days to set.php (SaveLog),
 * in pages of SendLogActivity.LOG_ENTRIES_IN_PAGE. Every page also carries the recently used
 * login, so that the server can tell whose log it is without a session. loginNeeded starts a new
 * transfer; a retry goes on from the first page the server has not taken. Reports through the
 * handler: 3 entries sent so far, 2 text, 1 done, 0 broken off.
 */
public class LogSender implements Runnable {

	public static final String SEND_METHOD_NAME = "SaveLog";

	/** Entries the server has taken in the current transfer. */
	private static int sEntriesSent;

	private final Handler mHandler;
	private final DBAdapter mDb;

	public LogSender(Context context, Handler handler, boolean loginNeeded) {
		mHandler = handler;
		mDb = App.getInstance().getDb();
		if (loginNeeded)
			sEntriesSent = 0;
	}

	@Override
	public void run() {
		try {
			int since = (int) (System.currentTimeMillis() / 1000) - SendLogActivity.LOG_FOR_LAST_DAYS * 24 * 3600;
			List<LogEntry> entries = new ArrayList<LogEntry>();
			Cursor c = mDb.getLogEntriesSince(since);
			while (c.moveToNext()) {
				LogEntry e = new LogEntry();
				e.type = c.getInt(c.getColumnIndex("type"));
				e.time = c.getInt(c.getColumnIndex("time"));
				e.text = c.getString(c.getColumnIndex("text"));
				entries.add(e);
			}
			c.close();

			Gson gson = new Gson();
			while (sEntriesSent < entries.size()) {
				List<LogEntry> page = entries.subList(sEntriesSent,
						Math.min(entries.size(), sEntriesSent + SendLogActivity.LOG_ENTRIES_IN_PAGE));
				ServerConnection.post(SEND_METHOD_NAME, ServerConnection.credentials() + "&data="
						+ ServerConnection.encode(gson.toJson(page)) + "&login=" + ServerConnection.encode(App.getRecentlyUsedLogin()));
				sEntriesSent += page.size();
				mHandler.sendMessage(Message.obtain(mHandler, DataLoader.MSG_PROGRESS, sEntriesSent));
			}
			sEntriesSent = 0;
			mHandler.sendMessage(Message.obtain(mHandler, DataLoader.MSG_OK));
		} catch (Exception e) {
			mDb.logErr("Wysylanie logu: " + e.getMessage());
			mHandler.sendMessage(Message.obtain(mHandler, DataLoader.MSG_ERROR, DataLoader.CONNECTION_ERROR));
		}
	}
}
