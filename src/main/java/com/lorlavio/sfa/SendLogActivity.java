/*
 * Sends the log entries of the last LOG_FOR_LAST_DAYS days on a background thread and reports the
 * result. onCreate counts those entries and quits with a message when there are none. Otherwise it
 * builds a main-thread handler and a progress dialog whose maximum is that count, then starts a
 * LogSender thread through sendData(true). The handler updates the bar on MSG_PROGRESS and the
 * text on MSG_TEXT. On MSG_ERROR it offers a retry that calls sendData(false), or gives up through
 * sendingUnsuccessful. mRunning, toggled by onResume and onPause, decides whether result alerts
 * are shown or the activity finishes directly.
 */
package com.lorlavio.sfa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

import com.lorlavio.sfa.data.DBAdapter;
import com.lorlavio.sfa.data.DataLoader;
import com.lorlavio.sfa.data.LogSender;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class SendLogActivity extends Activity {

	public final static int LOG_ENTRIES_IN_PAGE = 500;
	public final static int LOG_FOR_LAST_DAYS = 7;
	
	private ProgressDialog mProgressDialog;
	private Handler mDataSenderProgressHandler;
	private DBAdapter mDb;
	private int mOperationsNo;
	
	/**
	 * True between onResume and onPause; it gates progress updates and whether result alerts are
	 * shown.
	 */
	private boolean mRunning;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		App.registerExceptionHandler(this);
		
		mDb = App.getInstance().getDb();
		
		// The cutoff is now minus seven calendar days, in whole seconds: 1,700,000,000 gives
		// 1,699,395,200, which is 604,800 less, or an hour more or less across a daylight-saving
		// change.
		GregorianCalendar cal = new GregorianCalendar();
		cal.add(Calendar.DAY_OF_YEAR, -LOG_FOR_LAST_DAYS);
		
		Cursor cursor = mDb.getLogEntriesSince((int) (cal.getTimeInMillis() / 1000));
		// The count serves only as the progress maximum, so the cursor is closed at once.
		mOperationsNo = cursor.getCount();
		cursor.close();
		
		// With no entries, onCreate returns before the handler and progress dialog exist.
		if (mOperationsNo == 0) {
			messageDialogQuit(R.string.data_non_existing);
			return;
		}

		mDataSenderProgressHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				
				if (SendLogActivity.this == null || SendLogActivity.this.isFinishing()) {
					return;
				}
				
				switch (msg.what) {
				
				// progress update
				case DataLoader.MSG_PROGRESS:
					
					// While paused, the progress bar is not updated. MSG_ERROR and MSG_OK are
					// still handled.
					if (mRunning) {
						// The Integer payload is measured against the maximum mOperationsNo, so
						// 250 with 500 entries fills half the bar.
						int progress = (Integer) msg.obj;
						mProgressDialog.setProgress(progress);
					}	
					
					break;
				
				// sending interrupted
				case DataLoader.MSG_ERROR:
					
					// On failure the progress dialog closes and the user chooses whether to retry.
					mProgressDialog.cancel();
					showReconnectDialog();
						
					break;
				
				// sending finished
				case DataLoader.MSG_OK:
					
					mProgressDialog.cancel();
					sendingSuccessful();
					
					break;
					
				// status message
				case DataLoader.MSG_TEXT:
					
					if (mRunning)
					{
						mProgressDialog.setMessage((String) msg.obj);
					}
					break;
				}

				super.handleMessage(msg);
			}
		};
		
		
		createProgressDialog();
		sendData(true);
	}
	
	@Override
	public void onPause() {
		
		mRunning = false;
		super.onPause();
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		mRunning = true;
	}
	
	private void createProgressDialog() {
		
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setMax(mOperationsNo);
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setTitle(R.string.data_sending);
		mProgressDialog.setMessage("");
		mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	/**
	 * Non-cancelable, so the user must choose. Yes calls sendData(false), which rechecks the
	 * network and starts a new LogSender with the same handler. No goes to sendingUnsuccessful.
	 */
	private void showReconnectDialog() {
		
		AlertDialog alertDialog = new AlertDialog.Builder(SendLogActivity.this)
			.setMessage(getResources().getText(R.string.connection_error))
        	.setCancelable(false)
        	.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
   		 
        		public void onClick(DialogInterface dialog, int id) {
        			dialog.dismiss();
        			sendData(false);
            }
        })
        .setNegativeButton(R.string.no,new DialogInterface.OnClickListener() {
            
        	public void onClick(DialogInterface dialog, int id) {
        		dialog.dismiss();
        		SendLogActivity.this.sendingUnsuccessful();
            }
        })
        .create();
		
		alertDialog.show();
	}
	
	private void messageDialogQuit(int messageId) {
		
		AlertDialog alertDialog = new AlertDialog.Builder(SendLogActivity.this)
			.setMessage(messageId)
			.setCancelable(true)
			.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						SendLogActivity.this.setResult(RESULT_CANCELED);
						SendLogActivity.this.finish();
					}
				})
			.create();
		
		alertDialog.show();
	}
	
	/**
	 * loginNeeded reaches LogSender unchanged: true on the first run from onCreate, false on each
	 * retry. The same progress dialog is shown again for a retry.
	 */
	private void sendData(boolean loginNeeded) {
		
		if (!App.isOnline()) {
			messageDialogQuit(R.string.network_not_available);
			return;
		}
		
		mProgressDialog.show();
		new Thread(new LogSender(this, mDataSenderProgressHandler, loginNeeded)).start();
	}
	
	/**
	 * In the foreground the user acknowledges the failure first; while paused the activity ends at
	 * once, with RESULT_CANCELED either way.
	 */
	private void sendingUnsuccessful() {
		
		if (mRunning) {
			AlertDialog alertDialog = new AlertDialog.Builder(SendLogActivity.this)
				.setMessage(R.string.log_not_sent)
				.setCancelable(false)
				.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							SendLogActivity.this.setResult(RESULT_CANCELED);
							SendLogActivity.this.finish();
						}
					})
				.create();
			
			alertDialog.show();
		} else {
			
			setResult(RESULT_CANCELED);
			finish();
		}
	}
	
	/**
	 * Follows the same pattern as the failure path, ending with RESULT_OK.
	 */
	private void sendingSuccessful() {
		
		if (mRunning) {
			AlertDialog alertDialog = new AlertDialog.Builder(SendLogActivity.this)
				.setMessage(R.string.log_sent)
				.setCancelable(false)
				.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							SendLogActivity.this.setResult(RESULT_OK);
							SendLogActivity.this.finish();
						}
					})
				.create();
			
			alertDialog.show();
		} else {
			setResult(RESULT_OK);
			finish();
		}
	}
}
