/*
 * Fetches one shop's history for one project from the GetHistory call and parses the JSON into
 * LocalizationHistory. It stamps the requested ids on the result and writes it through
 * DBAdapter.updateHistory. The handler gets a status text first, then either OK or an error. Any
 * failure along the way is logged with its stack trace.
 */
package com.lorlavio.sfa.data;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.lorlavio.sfa.R;
import com.lorlavio.sfa.datadefs.LocalizationHistory;
import com.lorlavio.util.ExceptionHelper;
import com.google.gson.Gson;

/**
 * Downloads the history (past orders and documents) of one shop in one project into the
 * database. Reports through the handler: 2 progress text, 1 done, 0 failed.
 */
public class HistoryLoader implements Runnable {

	private final Context mContext;
	private final Handler mHandler;
	private final int mProjectId;
	private final int mLocalizationId;
	private final DBAdapter mDb;

	public HistoryLoader(Context context, Handler handler, int projectId, int localizationId) {
		mContext = context;
		mHandler = handler;
		mProjectId = projectId;
		mLocalizationId = localizationId;
		mDb = com.lorlavio.sfa.App.getInstance().getDb();
	}

	@Override
	public void run() {
		try {
			mHandler.sendMessage(Message.obtain(mHandler, DataLoader.MSG_TEXT, mContext.getString(R.string.history_syncing)));
			String page = ServerConnection.get("GetHistory", "&localization=" + mLocalizationId + "&project=" + mProjectId);
			// If the body is empty, Gson returns null and the next line throws, which lands in the
			// catch.
			LocalizationHistory history = new Gson().fromJson(page, LocalizationHistory.class);
			// The ids come from the constructor arguments, overriding any values the server sent.
			history.localization_id = mLocalizationId;
			history.project_id = mProjectId;
			mDb.updateHistory(history);
			mHandler.sendMessage(Message.obtain(mHandler, DataLoader.MSG_OK));
		} catch (Exception e) {
			mDb.logErr("Historia lokalizacji " + mLocalizationId + ": " + e.getMessage() + " - " + ExceptionHelper.stackTraceText(e));
			// Parse and database failures are reported with the same CONNECTION_ERROR code as
			// network ones.
			mHandler.sendMessage(Message.obtain(mHandler, DataLoader.MSG_ERROR, DataLoader.CONNECTION_ERROR));
		}
	}
}
