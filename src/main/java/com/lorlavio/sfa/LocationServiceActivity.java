/*
 * Makes sure location services are on and, when asked, waits for one position fix that it returns
 * to the caller as an activity result. onResume rechecks provider and connectivity state each time
 * the activity comes back, so returning from the system location settings runs the decision again.
 * Waiting shows a progress dialog and listens to the network and GPS providers. Unless the counter
 * is turned off, a countdown on a Handler must run out before the user may continue without a
 * location. The first fix, the user's choice to skip, or a cancel each remove the listener, stop
 * the countdown and finish.
 */
package com.lorlavio.sfa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.widget.Button;

import java.util.List;

public class LocationServiceActivity extends Activity {
	/**
	 * Result extras: EXTRA_LOCATION holds the Location fix; EXTRA_CANCELLED_BY_USER is true when
	 * the user skipped waiting and false when a fix arrived.
	 */
	public static final String EXTRA_LOCATION = "location";
	public static final String EXTRA_CANCELLED_BY_USER = "cancelled_by_user";
	public static final String EXTRA_FORCE_LOCATION_SETTING = "force_lccation_setting";
	public static final String EXTRA_WAIT_FOR_POSITION = "wait_for_position";
	public static final String EXTRA_DONT_SHOW_COUNTER = "dont_show_counter";

	/**
	 * Message codes for timerHandler: a tick advances the countdown by one second, a cancel drops
	 * pending ticks.
	 */
	public static final int TIMER_TICK = 1;
	public static final int TIMER_CANCEL = 2;
	
	// how long should we wait for a position
	private final int positionWaitingTime = 180; // seconds

	private LocationManager locationManager;
	private ConnectivityManager connectManager;
	private LocationListener locationListener;

	/**
	 * Set while a wait is in progress, so a later onResume neither opens a second dialog nor
	 * registers the listener twice.
	 */
	private boolean waitingForPosition = false;
	private boolean gpsEnabled = false;
	private boolean networkEnabled = false;
	private boolean wifiEnabled = false;
	private boolean mobileEnabled = false;
	
	private boolean dontShowCounter = false;
	
	private boolean forceLocationSetting = true;
	private boolean shouldWaitForPosition = true;

	/**
	 * Stays null when dontShowCounter is set, so every use checks for null first.
	 */
	private Handler timerHandler = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.registerExceptionHandler(this);

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		connectManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		forceLocationSetting = getIntent().getBooleanExtra(EXTRA_FORCE_LOCATION_SETTING, false);
		shouldWaitForPosition = getIntent().getBooleanExtra(EXTRA_WAIT_FOR_POSITION, false);
		dontShowCounter = getIntent().getBooleanExtra(EXTRA_DONT_SHOW_COUNTER, false);
		
		// Waiting for a position implies the settings prompt keeps the activity open, so the user
		// comes back here after enabling location.
		if (shouldWaitForPosition) {
			forceLocationSetting = true;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateLocationStatus();
		updateInternetStatus();
		boolean internet = mobileEnabled || wifiEnabled;

		// Decision order: the network location provider must be enabled first; then, when waiting,
		// GPS or an internet connection is needed; without the wait flag the activity finishes
		// with no result set, so the caller gets RESULT_CANCELED.
		if (!networkEnabled) {
			showLocationInfoDialog();
		} else if (shouldWaitForPosition) {
			if (!gpsEnabled && !internet) {
				showInternetInfoDialog();
			} else if (!waitingForPosition) {

				waitForPosition();
			}
		} else {
			finish();
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	private void updateLocationStatus() {
		// Flags are cleared first so a provider whose query throws counts as disabled.
		gpsEnabled = false;
		networkEnabled = false;

		locationManager.getProviders(true);

		try {
			networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex) {
		}
		try {
			gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {
		}
	}

	private void updateInternetStatus() {
		wifiEnabled = false;
		mobileEnabled = false;
		
		try {
			NetworkInfo wifiNet = connectManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo mobileNet = connectManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

			// A connection still coming up also counts, so it does not trigger the no-internet
			// dialog.
			wifiEnabled = wifiNet != null && wifiNet.isConnectedOrConnecting();
			mobileEnabled = mobileNet != null && mobileNet.isConnectedOrConnecting();
		} catch (Exception ex) {
		}
	}

	private void showInternetInfoDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.enable_internet_or_gps)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Finishes with no result set, so the caller sees RESULT_CANCELED.
				finish();
			}
		})
		.setCancelable(true);

		builder.show();
	}

	private void showLocationInfoDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.application_needs_location_service)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				LocationServiceActivity.this.startActivity(i);
				// With forceLocationSetting the activity stays alive under the settings screen and
				// onResume checks the providers again when the user returns; otherwise it finishes
				// at once with no result.
				if (!forceLocationSetting) {
					finish();
				}
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		builder.show();
	}

	private void waitForPosition() {
		waitingForPosition = true;

		final Resources res = getResources();

		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setTitle(R.string.obtaining_location);
		dialog.setMessage(res.getString(R.string.please_wait));
		
		// With dontShowCounter the negative button is a plain cancel that is usable at once and
		// reports EXTRA_CANCELLED_BY_USER true with RESULT_OK.
		if (dontShowCounter) {
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				res.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				locationManager.removeUpdates(locationListener);

				dialog.dismiss();

				if (timerHandler != null)
					timerHandler.sendEmptyMessage(TIMER_CANCEL);

				Intent i = new Intent();
				i.putExtra(EXTRA_CANCELLED_BY_USER, true);
				setResult(RESULT_OK, i);
				finish();
			}
		});
		} else {
			// the real handler is set once the countdown ends
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
					res.getString(R.string.save_visit_without_location), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});
		}
		
		// Back cancels with no result set, so the caller gets RESULT_CANCELED. Updates and the
		// timer stop as with the cancel button.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				locationManager.removeUpdates(locationListener);
				if (timerHandler != null)
					timerHandler.sendEmptyMessage(TIMER_CANCEL);
				finish();
			}
		});

		dialog.show();
		
		// Dialog buttons can be fetched only once the dialog is shown, so the placeholder button
		// is looked up here and disabled until the countdown ends.
		Button buttonCancel = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		if (buttonCancel != null && !dontShowCounter) {
			buttonCancel.setEnabled(false);
		}

		locationListener = new LocationListener() {
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}

			@Override
			public void onLocationChanged(Location location) {
				// A fix from either provider ends the wait; updates are removed before anything
				// else, so only the first fix is returned.
				waitingForPosition = false;
				locationManager.removeUpdates(this);

				dialog.dismiss();

				if (timerHandler != null)
					timerHandler.sendEmptyMessage(TIMER_CANCEL);

				Intent i = new Intent();
				i.putExtra(EXTRA_LOCATION, location);
				i.putExtra(EXTRA_CANCELLED_BY_USER, false);
				setResult(RESULT_OK, i);
				finish();
			}
		};

		// Checks the full provider list, not only enabled ones, and registers the same listener
		// with each present provider for updates at most every 5000 ms and 5 m.
		List<String> providers = locationManager.getAllProviders();

		if (providers.indexOf(LocationManager.NETWORK_PROVIDER) >= 0) {
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 5, locationListener);
		}

		if (providers.indexOf(LocationManager.GPS_PROVIDER) >= 0) {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 5, locationListener);
		}

		// run timer
		if (!dontShowCounter) {
			// Created with no looper argument, so messages run on the thread that called
			// waitForPosition, the UI thread via onResume, which lets the handler touch the
			// dialog.
			timerHandler = new Handler() {
				private int secondsLeft = positionWaitingTime;

				@Override
				public void handleMessage(Message msg) {
					if (TIMER_TICK == msg.what) {
						onTimerTick();
					}
					else if (TIMER_CANCEL == msg.what) {
						onTimerCancel();
					}
				}

				private void onTimerTick() {
					Button buttonCancel = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);

					// Each tick shows the remaining seconds and reschedules itself one second
					// later: starting at 180 the label reads 180, 179 and on down to 1, and the
					// tick after that, about 180 seconds in, reaches the else branch.
					if (secondsLeft > 0) {
						if (buttonCancel != null) 
							buttonCancel.setText(res.getString(R.string.save_visit_without_location) +
								" (" + secondsLeft + ")");

						--secondsLeft;
						sendEmptyMessageDelayed(LocationServiceActivity.TIMER_TICK, 1000);
					} else {
						// Replaces the placeholder's empty listener, so from now on the button
						// reports EXTRA_CANCELLED_BY_USER true with RESULT_OK. No tick is pending
						// at this point, so no cancel message is sent.
						dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
								res.getString(R.string.save_visit_without_location), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								waitingForPosition = false;
								locationManager.removeUpdates(locationListener);
								dialog.dismiss();

								Intent i = new Intent();
								i.putExtra(EXTRA_CANCELLED_BY_USER, true);
								setResult(RESULT_OK, i);
								finish();
							}
						});

						if (buttonCancel != null) {
							buttonCancel.setText(res.getString(R.string.save_visit_without_location));
							buttonCancel.setEnabled(true);
						}
					}
				}

				private void onTimerCancel() {
					// Drops queued ticks so the countdown stops once the dialog is gone.
					removeMessages(LocationServiceActivity.TIMER_TICK);
				}
			};

			timerHandler.sendEmptyMessage(LocationServiceActivity.TIMER_TICK);
		}
	}
}
