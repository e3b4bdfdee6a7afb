/*
 * Gathers the current sync operation, the installed version name, the recently used login and the
 * error-type log rows of the last LOG_FOR_LAST_DAYS days into one report. It serialises the report
 * to JSON and posts it through ServerConnection. The handler hears a starting progress message,
 * then either the final progress and OK messages or a single error message. Any exception, from
 * the package lookup, the cursor or the post, ends in the catch block.
 */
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
 * Sends an error report after a failed synchronisation to set.php (SaveError): the last
 * operation of the sync, the app version, the recently used login and the error entries of the
 * log. Reports through the handler: 3 progress 0..1, 1 sent, 0 not sent.
 */
public class ErrorSender implements Runnable {

	public static final String SEND_METHOD_NAME = "SaveError";

	private final Context mContext;
	private final Handler mHandler;
	private final DBAdapter mDb;

	public ErrorSender(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
		mDb = App.getInstance().getDb();
	}

	/**
	 * Gson serialises these fields by name, so renaming them changes the JSON keys the server
	 * receives.
	 */
	private static class ErrorReport {
		String operation;
		String version;
		String login;
		List<LogEntry> errors = new ArrayList<LogEntry>();
	}

	@Override
	public void run() {
		try {
			mHandler.sendMessage(Message.obtain(mHandler, DataLoader.MSG_PROGRESS, 0));
			ErrorReport report = new ErrorReport();
			report.operation = DataLoader.getCurrOpp();
			report.version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
			report.login = App.getRecentlyUsedLogin();
			// The cutoff is in epoch seconds: with a LOG_FOR_LAST_DAYS of 7 it is now minus
			// 604800.
			Cursor c = mDb.getLogEntriesSince((int) (System.currentTimeMillis() / 1000) - SendLogActivity.LOG_FOR_LAST_DAYS * 24 * 3600);
			while (c.moveToNext()) {
				// Rows of any other type are skipped, so only errors reach the report.
				if (c.getInt(c.getColumnIndex("type")) != LogEntry.TYPE_ERROR)
					continue;
				LogEntry e = new LogEntry();
				e.type = LogEntry.TYPE_ERROR;
				e.time = c.getInt(c.getColumnIndex("time"));
				e.text = c.getString(c.getColumnIndex("text"));
				report.errors.add(e);
			}
			c.close();
			// Credentials come first, then the whole report as one URL-encoded data parameter.
			ServerConnection.post(SEND_METHOD_NAME, ServerConnection.credentials() + "&data="
					+ ServerConnection.encode(new Gson().toJson(report)));
			mHandler.sendMessage(Message.obtain(mHandler, DataLoader.MSG_PROGRESS, 1));
			mHandler.sendMessage(Message.obtain(mHandler, DataLoader.MSG_OK));
		} catch (Exception e) {
			// A failure to send is recorded in the same log this class reads from.
			mDb.logErr("Wysylanie raportu bledu: " + e.getMessage());
			mHandler.sendMessage(Message.obtain(mHandler, DataLoader.MSG_ERROR, DataLoader.CONNECTION_ERROR));
		}
	}
}
