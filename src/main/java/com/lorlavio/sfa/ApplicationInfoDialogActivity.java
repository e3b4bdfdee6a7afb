/*
 * Shows app information in a dialog hosted by an activity with no content view of its own: title,
 * version, helpdesk email and phone, a call button, a send-log button, a database-wipe button and
 * four advanced checkboxes that write straight to App settings. A long press on the layout reveals
 * the advanced section. Clearing the database first asks for confirmation, then resets user,
 * project and visit state in App and runs ClearDatabaseTask off the UI thread. When that task
 * finishes it sets mDbIsCleared, and the dialog's cancel listener turns that flag into the
 * activity result before finishing.
 */
package com.lorlavio.sfa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlavio.sfa.data.DBAdapter;
import com.lorlavio.sfa.datadefs.LogEntry;
import com.lorlavio.sfa.env.EnvParams;

public class ApplicationInfoDialogActivity extends Activity {
	private DBAdapter mDb;
	private Resources mRes;
	private AlertDialog mDialog;
	/**
	 * Set only by databaseIsCleared after the background wipe has returned, and read when the
	 * dialog is cancelled.
	 */
	private boolean mDbIsCleared;

	private TextView mEmailTV;
	private TextView mPhoneTV;

	private LinearLayout mAdvancedLL;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mRes = getResources();
		App.registerExceptionHandler(this);
		mDb = App.getInstance().getDb();

		// The inflated tree becomes the dialog's content through setView below. layout is the
		// inner view that holds the buttons and checkboxes and receives the long press.
		View v = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.activity_application_info_dialog, (ViewGroup) findViewById(R.id.appInfoDialogScroll));
		View layout = v.findViewById(R.id.appInfoDialogLayout);

		mDialog = new AlertDialog.Builder(this)
				.setView(v)
				.create();
		// Cancel is the only exit. RESULT_DATABASE_CLEARED is set only after ClearDatabaseTask has
		// finished, so the caller sees it only when the wipe completed.
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (mDbIsCleared) {
					setResult(MainActivity.RESULT_DATABASE_CLEARED);
				}
				ApplicationInfoDialogActivity.this.finish();
			}
		});

		TextView tv;
		tv = (TextView) layout.findViewById(R.id.appInfoDialogTVTitle);
		tv.setText(mRes.getString(R.string.application) + " " + mRes.getString(R.string.app_name));

		String ver = null;
		try {
			// Version text is the package versionName followed by a space and
			// EnvParams.CLIENT_STR. If the package lookup throws, ver stays null and the version
			// TextView is given null.
			ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName + " " + EnvParams.CLIENT_STR;
		} catch (PackageManager.NameNotFoundException e) {
		}
		tv = (TextView) layout.findViewById(R.id.appInfoDialogTVVersion);
		tv.setText(ver);

		mEmailTV = (TextView) layout.findViewById(R.id.appInfoTVEmail);
		// Both helpdesk values come from the logged-in user. callPhoneNo later reads the number
		// back from mPhoneTV, so the displayed text is exactly what gets dialled.
		mEmailTV.setText(App.getLoginUser().helpdesk_email);

		mPhoneTV = (TextView) layout.findViewById(R.id.appInfoTVPhone);
		mPhoneTV.setText(App.getLoginUser().helpdesk_phone);

		Button bt;
		bt = (Button) layout.findViewById(R.id.appInfoBTCall);
		bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				callPhoneNo();
			}
		});

		bt = (Button) layout.findViewById(R.id.appInfoBTSendLog);
		bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sendLog();
			}
		});

		bt = (Button) layout.findViewById(R.id.appInfoBTClearDatabase);
		bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				clearDatabase();
			}
		});

		mAdvancedLL = (LinearLayout) layout.findViewById(R.id.advancedSettingsLL);

		layout.setLongClickable(true);
		// A long press is the only shown way to make the advanced settings visible, and nothing
		// here hides them again while the dialog is open.
		layout.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				mAdvancedLL.setVisibility(View.VISIBLE);
				return true;
			}
		});

		CheckBox cb;

		// Each checkbox starts from the stored App value and writes every change back at once,
		// with no save or undo step.
		cb = (CheckBox) layout.findViewById(R.id.sendUncompressedCB);
		cb.setChecked(App.getSendUncompressedPhotos());
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				App.setSendUncompressedPhotos(isChecked);
			}
		});

		cb = (CheckBox) layout.findViewById(R.id.disableForceLocCB);
		cb.setChecked(App.getDisableForceLoc());
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				App.setDisableForceLoc(isChecked);
			}
		});

		cb = (CheckBox) layout.findViewById(R.id.disableSslCB);
		cb.setChecked(App.getDisableSsl());
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				App.setDisableSsl(isChecked);
			}
		});

		cb = (CheckBox) layout.findViewById(R.id.enableCameraTilt);
		cb.setChecked(App.getCameraTilt());
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				App.setCameraTilt(isChecked);
			}
		});

		mDialog.show();
	}

	private void sendLog() {
		Intent i = new Intent(ApplicationInfoDialogActivity.this, SendLogActivity.class);
		startActivity(i);
	}

	private void callPhoneNo() {
		String phoneNo = mPhoneTV.getText().toString();
		// An empty number does nothing. ACTION_CALL places the call directly instead of opening
		// the dialer, and the platform requires the call-phone permission for it.
		if (phoneNo != null && phoneNo.length() > 0) {
			Intent callIntent = new Intent(Intent.ACTION_CALL);
			callIntent.setData(Uri.parse("tel:" + phoneNo));
			startActivity(callIntent);
		}
	}

	private void sendEmail() {
		String email = mEmailTV.getText().toString();
		if (email != null && email.length() > 0) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
			startActivity(intent);
		}
	}

	private void clearDatabase() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.warning_upcase);
		builder.setMessage(R.string.are_you_sure_clear_db);
		// Not cancelable, so the user has to answer yes or no.
		builder.setCancelable(false);
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// On yes, the clear is logged and the App state (shared visit open times, user,
				// projects, km flag) is reset on the UI thread before the database itself is wiped
				// in the background.
				mDb.log(LogEntry.TYPE_CLEAR_DATABASE);
				App.clearAllSharedVisitsOpenTime();
				App.clearUser();
				App.clearProjects();
				App.setShouldSendKm(false);
				new ClearDatabaseTask().execute(mDb);
			}
		});
		builder.create().show();
	}

	private void databaseIsCleared() {
		mDbIsCleared = true;
	}

	/**
	 * Shows an indeterminate, non-cancelable spinner while DBAdapter.clearDatabase runs on a
	 * worker thread, then records completion back on the UI thread.
	 */
	private class ClearDatabaseTask extends AsyncTask<DBAdapter, Void, Void> {
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(ApplicationInfoDialogActivity.this);
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setMessage(mRes.getString(R.string.clearing_database));
			// Keeps the screen on while the spinner is up, so the device does not sleep during a
			// long wipe.
			dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			dialog.show();
		}

		@Override
		protected Void doInBackground(DBAdapter... params) {
			// Only the first adapter passed to execute is cleared. clearDatabase always passes
			// mDb.
			params[0].clearDatabase();
			return null;
		}

		@Override
		protected void onPostExecute(Void empty) {
			// Dismisses only if the dialog still exists and is showing, then marks the wipe as
			// done either way.
			if (dialog != null && dialog.isShowing())
				dialog.dismiss();

			databaseIsCleared();
		}
	}

}
