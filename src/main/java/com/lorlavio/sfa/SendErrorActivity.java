/*
 * Sends error data on a background thread and reports the outcome in dialogs. onCreate builds a
 * handler on the main thread, creates a one-step horizontal progress dialog and calls sendData.
 * sendData either quits with a no-network message or shows the progress dialog and starts an
 * ErrorSender thread given that handler. The handler turns MSG_PROGRESS and MSG_TEXT into progress
 * dialog updates, and MSG_ERROR and MSG_OK into the failure or success path. Those paths end in
 * RESULT_CANCELED or RESULT_OK and finish(), with a dialog first only while mRunning is set.
 */
package com.lorlavio.sfa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

import com.lorlavio.sfa.data.DataLoader;
import com.lorlavio.sfa.data.ErrorSender;

public class SendErrorActivity extends Activity {

	private ProgressDialog mProgressDialog;
	private Handler mDataSenderProgressHandler;
	private int mOperationsNo;
	private Resources mRes;
	
	/**
	 * True between onResume and onPause; it gates progress display updates and whether result
	 * alerts are shown.
	 */
	private boolean mRunning;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		App.registerExceptionHandler(this);
		
		
		// A single operation, so the bar's maximum is 1 and progress messages read as the sending
		// text followed by "1/1".
		mOperationsNo = 1;
		
		mRes = getResources();

		// Created in onCreate on the main thread, so messages the sender thread posts to it are
		// handled where the dialogs may be touched.
		mDataSenderProgressHandler = new Handler() {
			
			@Override
			public void handleMessage(Message msg) {
				
				// Once finish() has begun, late messages are dropped so no dialog is touched on a
				// closing activity.
				if (SendErrorActivity.this == null || SendErrorActivity.this.isFinishing()) {
					return;
				}
				
				switch (msg.what) {
				
				// progress update
				case DataLoader.MSG_PROGRESS:
					
					// While paused, only display updates are skipped. MSG_ERROR and MSG_OK
					// are still handled.
					if (mRunning) {
						// The payload must be an Integer; a value of 1 gives "1/1" in the text and
						// fills the bar.
						int progress = (Integer) msg.obj;
						
						mProgressDialog.setMessage(mRes.getString(R.string.visit_sending_progress) + " " + progress + "/" + mOperationsNo);
						mProgressDialog.setProgress(progress);
					}
					
					break;
					
				// sending interrupted
				case DataLoader.MSG_ERROR:
					
					// Both the failure and the success path close the progress dialog first, so
					// the result alert is the only dialog left.
					mProgressDialog.cancel();
					sendingUnsuccessful();
					
					break;
					
				// sending finished
				case DataLoader.MSG_OK:
					mProgressDialog.cancel();
					sendingSuccessful();
					break;
					
				// status message
				case DataLoader.MSG_TEXT:
					
					if (mRunning) {
						mProgressDialog.setMessage((String) msg.obj);
					}
					
					break;
				}
				
				super.handleMessage(msg);
			}
		};
		
		
		createProgressDialog();
		sendData();
	}
	
	@Override
	public void onPause() {
		
		super.onPause();
		mRunning = false;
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
	 * Used when there is no network; the OK button ends the activity with RESULT_CANCELED.
	 */
	private void messageDialogQuit(int messageId) {
		
		AlertDialog alertDialog = new AlertDialog.Builder(SendErrorActivity.this)
			.setMessage(messageId)
			.setCancelable(true)
			.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						SendErrorActivity.this.setResult(RESULT_CANCELED);
						SendErrorActivity.this.finish();
					}
				})
			.create();
		
		alertDialog.show();
	}
	
	private void sendData() {
		
		// The network is checked before the progress dialog is shown, so without a connection
		// nothing is shown or started.
		if (!App.isOnline()) {
			messageDialogQuit(R.string.network_not_available);
			return;
		}
		
		mProgressDialog.show();
		new Thread(new ErrorSender(this, mDataSenderProgressHandler)).start();
	}
	
	/**
	 * In the foreground the user acknowledges the failure first; while paused no alert is shown
	 * and the activity ends at once, with RESULT_CANCELED either way.
	 */
	private void sendingUnsuccessful() {
		
		if (mRunning) {
			AlertDialog alertDialog = new AlertDialog.Builder(SendErrorActivity.this)
				.setMessage(R.string.error_not_sent)
				.setCancelable(false)
				.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							SendErrorActivity.this.setResult(RESULT_CANCELED);
							SendErrorActivity.this.finish();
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
			AlertDialog alertDialog = new AlertDialog.Builder(SendErrorActivity.this)
				.setMessage(R.string.error_sent)
				.setCancelable(false)
				.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							SendErrorActivity.this.setResult(RESULT_OK);
							SendErrorActivity.this.finish();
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
