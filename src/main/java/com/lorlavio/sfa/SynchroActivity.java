/*
 * Runs the logon and data synchronization screen. On creation it checks the local database for
 * finished or unsent reports, and then either blocks, offers to discard the unsent ones, or shows
 * the logon dialog. Pressing logon checks the fields and the network, then starts a DataLoader on
 * a background thread that reports back through a Handler with text, progress, error or success
 * messages. The handler updates the shared progress dialog or sends each error to its own dialog,
 * whose buttons retry loadData, open the error report screen, or finish with a result code.
 * mRunning, toggled in onPause and onResume, decides whether those dialogs are shown or the
 * activity just finishes.
 */
package com.lorlavio.sfa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlavio.sfa.data.DBAdapter;
import com.lorlavio.sfa.data.DataLoader;
import com.lorlavio.sfa.datadefs.LogEntry;
import com.lorlavio.sfa.datadefs.LoginUser;
import com.lorlavio.sfa.env.EnvParams;

import java.io.FileInputStream;

public class SynchroActivity extends Activity {

	/**
	 * Intent extra key read in onCreate with default 0, so a missing extra matches neither cause
	 * constant and gets no extra message prefix.
	 */
	public final static String EXTRA_CAUSE = "cause";
	public final static int CAUSE_USER_BUTTON = 1;
	public final static int CAUSE_NEW_DAY = 2;
	
	
	/**
	 * Request code for SendErrorActivity; onActivityResult retries synchronization when it
	 * returns, whatever its result code.
	 */
	public final static int REQUEST_CODE_SEND_ERROR = 1;
	
	private int mCause;

	/**
	 * Cached by messageDialog: built on the first call, after which only its message is replaced.
	 */
	private AlertDialog.Builder mDialogBuilder;
	private EditText mLoginET, mPasswordET;
	private AlertDialog mLogonDialog;
	
	private ProgressDialog mProgressDialog;
	private Handler mDataLoaderProgressHandler;
	/**
	 * True only between onResume and onPause; while false, loader messages skip dialogs and the
	 * activity finishes instead.
	 */
	private boolean mRunning;
	private ImageView mIMGCompanyLogo;
	
	private DBAdapter mDb;
	private Resources mRes;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.registerExceptionHandler(this);
		
		mRes = getResources();
        
		mDb = App.getInstance().getDb();
		mCause = getIntent().getIntExtra(EXTRA_CAUSE, 0);
		
		createProgressDialog();
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogLayout = inflater.inflate(R.layout.dialog_logon, (ViewGroup) findViewById(R.id.logonDialogLayout));
        
        mLogonDialog = new AlertDialog.Builder(this).setView(dialogLayout).create();
        // Dismissing the logon dialog with back or an outside touch takes the same path as the
        // cancel link, ending with RESULT_CANCELED.
        mLogonDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				onCancelClicked(null);
			}
		});
        
        mLoginET = (EditText) dialogLayout.findViewById(R.id.logonDialogETLogin);
        mPasswordET = (EditText) dialogLayout.findViewById(R.id.logonDialogETPassword);
        mLoginET.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        
        String recentLogin = App.getRecentlyUsedLogin();
        // A remembered login fills the first field and moves focus to the password, so only the
        // password needs typing.
        if(recentLogin != null && !recentLogin.equals("")) {
        	mLoginET.setText(recentLogin);
        	mPasswordET.requestFocus();
        }
        
        
        
        // Runs after the remembered login, so a non-empty AUTO_USER overrides it; empty auto
        // values leave the fields as they are.
        if (EnvParams.AUTO_LOGIN_ENABLED) {
        	if(!EnvParams.AUTO_USER.equals("")) mLoginET.setText(EnvParams.AUTO_USER);
        	if(!EnvParams.AUTO_PASS.equals("")) mPasswordET.setText(EnvParams.AUTO_PASS);
        }
        
        TextView cancelTV = (TextView) dialogLayout.findViewById(R.id.logonDialogTVCancel);
        cancelTV.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onCancelClicked(v);
			}
		});
        
        Button loginButton = (Button) dialogLayout.findViewById(R.id.logonDialogBTLogon);
        loginButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only the logon button passes true, which makes loadData write a synchronization
				// log entry; retries pass false.
				loadData(true);
			}
		});
        
        mIMGCompanyLogo = (ImageView) dialogLayout.findViewById(R.id.logonIMGCompanyLogo);
        tryToLoadCompanyLogoFromFile();
        
        // Created on the main thread, so messages posted by the DataLoader worker thread are
        // handled on the UI thread and may touch views.
        mDataLoaderProgressHandler = new Handler () {
			@Override
			public void handleMessage(Message msg) {
				if(SynchroActivity.this!=null && !SynchroActivity.this.isFinishing()){
					switch(msg.what) {
					// On MSG_ERROR msg.obj must be an Integer error code. A logon error, no
					// projects, a new version and a connection error each get their own dialog;
					// any other code falls through to the dialog that offers to send an error report.
					case DataLoader.MSG_ERROR:
						mProgressDialog.cancel();
						
						// msg.obj holds the DataLoader error code
						if(((Integer) msg.obj).intValue() == DataLoader.LOGON_ERROR) {
							showBadLogonDialog();
							
						}else if (((Integer) msg.obj).intValue() == DataLoader.NO_PROJECTS_ERROR) {
							showTextDialog(getResources().getText(R.string.no_projects_available).toString());
							
								
						}else if (((Integer) msg.obj).intValue() == DataLoader.NEW_VERSION) {
							loadNewApplicationVersion();
						
						}else if (((Integer) msg.obj).intValue() == DataLoader.CONNECTION_ERROR) {
							// Connection and other errors append DataLoader.getCurrOpp() so the
							// message names the last operation the loader reached.
							showReconnectDialog(getResources().getText(R.string.connection_error)
									+" Ostatnia operacja: "+DataLoader.getCurrOpp()+".");
							
						}else {
							
							showReconnectSendErrorDialog(getResources().getText(R.string.data_error_contact_admin)
									+" Ostatnia operacja: "+DataLoader.getCurrOpp()+".");
						}
						break;
					case DataLoader.MSG_OK:
						
						mProgressDialog.cancel();
						synchronizationSuccessful();
						break;
					case DataLoader.MSG_TEXT:
						// Text and progress updates are dropped while paused; MSG_ERROR and MSG_OK
						// are still handled, and their dialog methods check mRunning themselves.
						if(mRunning) mProgressDialog.setMessage((String)msg.obj);
						break;
					case DataLoader.MSG_PROGRESS:
						if(mRunning) {
							// The progress value is an index into OPERATIONS and must lie in
							// 0..OPERATIONS.length-1. With five operations, progress 2 shows
							// OPERATIONS[2] and sets the bar to 2 of 5.
							int progress = (Integer) msg.obj;
							if(progress == 0) {
								mProgressDialog.setMessage(DataLoader.OPERATIONS[0]+"...");
							}else {
								mProgressDialog.setMessage("Ładuję "+DataLoader.OPERATIONS[progress]+"...");
							}
							mProgressDialog.setProgress(progress);
						}
						break;
					}
				}
				super.handleMessage(msg);
			}
        	
        };
        
        // Finished but unsent reports block synchronization: the only button finishes without
        // calling setResult, so the caller gets the default RESULT_CANCELED.
        int numberOfFinishedVisits = mDb.getNumberOfDoneReportsAll();
        if(numberOfFinishedVisits > 0) {
        	String messageToShow = mRes.getString(R.string.please_first_send_data);
        	// A new-day start adds a prefix explaining that synchronization is required before
        	// work can continue.
        	if(CAUSE_NEW_DAY == mCause) {
        		messageToShow = mRes.getString(R.string.synchronize_data_to_continue)+" "+messageToShow;
        	}
        	
        	new AlertDialog.Builder(this).setMessage(messageToShow).setCancelable(false)
    		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
    			
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				dialog.dismiss();
    				finish();
    			}
    		}).create().show();
        	
        }else {
        	
        	int numberOfNotSendVisits = mDb.getNumberOfErrorSendingReportsAll();
			if(numberOfNotSendVisits > 0) {
				String messageToShow = mRes.getString(R.string.not_sent_data_exist);
				if(CAUSE_NEW_DAY == mCause) {
	        		messageToShow = mRes.getString(R.string.synchronize_data_to_continue)+" "+messageToShow;
	        	}
				
				// The prompt is logged, and the user's answer is logged under the same entry type.
				mDb.log(LogEntry.TYPE_NOT_SEND_VISITS_EXIST, messageToShow);
				
				new AlertDialog.Builder(this).setMessage(messageToShow).setCancelable(false)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {   
						mDb.log(LogEntry.TYPE_NOT_SEND_VISITS_EXIST, "Tak");
			        	
						dialog.dismiss();
						// Yes deletes every report that failed to send before logon is offered;
						// nothing here keeps a copy.
						mDb.deleteErrorSendingReportsAll();
						mLogonDialog.show();
					}
				}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mDb.log(LogEntry.TYPE_NOT_SEND_VISITS_EXIST, "Nie");
			        	
						dialog.dismiss();
						finish();
					}
				}).create().show();
			}else {	
			
				mLogonDialog.show();
			}
        }
		
		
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

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only the error-report request is handled; when that screen returns, synchronization
		// restarts with the current fields and fromButton false.
		switch(requestCode) {
		case REQUEST_CODE_SEND_ERROR:
			loadData(false);
			break;
		}
	}


	/**
	 * The view argument is unused; the cancel listener passes null.
	 */
	public void onCancelClicked(View view) {
		mLogonDialog.dismiss();
    	setResult(RESULT_CANCELED);
		finish();
	}
	
	private void sendError() {
		Intent i = new Intent(this, SendErrorActivity.class);
		startActivityForResult(i, REQUEST_CODE_SEND_ERROR);
		
	}
	
	private void loadNewApplicationVersion() {
		new AlertDialog.Builder(this).setTitle(R.string.warning_upcase).setMessage(R.string.new_app_version_exists).setCancelable(false)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// RESULT_FIRST_USER tells the caller that a newer application version must be
					// installed.
					setResult(RESULT_FIRST_USER);
					finish();
					
				}
			}).create().show();
		
	}

	private void createProgressDialog() {
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setCancelable(false);
		// The bar's maximum is the number of loader operations, matching the index sent with
		// MSG_PROGRESS.
		mProgressDialog.setMax(DataLoader.OPERATIONS.length);
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setTitle(R.string.synchronization);
		mProgressDialog.setMessage("");
		// Keeps the screen on while the dialog is up so the device does not sleep during a long
		// synchronization.
		mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	private void showBadLogonDialog() {
		// When paused, a bad logon finishes with the failure code instead of showing a dialog on a
		// hidden activity.
		if(mRunning) {
			
			new AlertDialog.Builder(this).setMessage(R.string.logon_error).setCancelable(false)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// OK reopens the same logon dialog, so the typed login and password are kept
					// for correction.
					mLogonDialog.show();
				}
			}).create().show();
		}else {
			finishUnsuccessful();
		}
	}

	private void showTextDialog(final String message) {
		if(mRunning) {
			new AlertDialog.Builder(this).setMessage(message)
				.setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finishUnsuccessful();
					}
				}).create().show();
			
		}else {
			finishUnsuccessful();
		}
	}
	
	private void showReconnectDialog(final String message) {
		if(mRunning) {
			new AlertDialog.Builder(this).setMessage(message)
				.setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						loadData(false);
					}
				}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finishUnsuccessful();
					}
				}).create().show();
			
		}else {
			finishUnsuccessful();
		}
	}
	
	
	private void showReconnectSendErrorDialog(final String message) {
		if(mRunning) {
			new AlertDialog.Builder(this).setMessage(message)
				.setCancelable(false).setPositiveButton(R.string.reconnect, new DialogInterface.OnClickListener() {
					
					// Reconnect calls loadData again with the values still in the logon fields.
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						loadData(false);
					}
				}).setNeutralButton(R.string.send_error, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						sendError();
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finishUnsuccessful();
					}
				}).create().show();
			
		}else {
			finishUnsuccessful();
		}
	}
	
	
	
	
	
	private void messageDialog(String message) {
		// The OK listener and cancelable flag are set only when the builder is first made; later
		// calls just swap the message and show a new dialog.
		if(mDialogBuilder==null) mDialogBuilder = new AlertDialog.Builder(this).setMessage(message)
			.setCancelable(true).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		else mDialogBuilder.setMessage(message);
		mDialogBuilder.create().show();
		
	}
	
	
	
	private void synchronizationSuccessful() {
		// Projects, user and session id are stored in App before any dialog, so they are set even
		// when a paused activity finishes at once; getLoginUser must return non-null here.
		App.setProjects(DataLoader.getProjects());
		LoginUser loginUser = DataLoader.getLoginUser();
		App.setUser(loginUser);
		App.setSessionId(loginUser.session_id);
		
		if(mRunning) {
			
			new AlertDialog.Builder(this).setMessage(R.string.after_work_remember).setCancelable(false)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					setResult(RESULT_OK);
					finish();
				}
			}).create().show();
		}else {
			setResult(RESULT_OK);
			finish();
		}
		
	}
	
	
	
	private void loadData(boolean fromButton) {
		String username = mLoginET.getText().toString();
		String password = mPasswordET.getText().toString();
		
		
		// EditText text converted with toString is not null in practice, so the empty-length
		// checks decide; either field empty stops here with the logon dialog still open.
		if(username==null || username.length()==0 || password==null || password.length() == 0) {
			
			messageDialog(mRes.getString(R.string.enter_login_password));
			return;
		}
		
		
		
		// The offline check also leaves the logon dialog open, so the user can retry after
		// reconnecting.
		if(!App.isOnline()) {
			
			messageDialog(mRes.getString(R.string.network_not_available));
			return;
		}
		
		// log - synchronizacja
		if(fromButton && mDb!=null) {
			mDb.log(LogEntry.TYPE_SYNCHRONIZATION);
		}
		
		// The logon dialog closes and the progress dialog opens before the thread starts; from
		// then on only handler messages close the progress dialog.
		mLogonDialog.dismiss();
		mProgressDialog.show();
		
		Thread t = new Thread(new DataLoader(this, mDataLoaderProgressHandler, username, password, fromButton));
		t.start();
		
	}
	
	
	private void finishUnsuccessful() {
		// Result code 2 marks a failed synchronization and differs from RESULT_OK, RESULT_CANCELED
		// and RESULT_FIRST_USER used elsewhere in this activity.
		setResult(2);
		finish();
		
	}
	
	private void tryToLoadCompanyLogoFromFile() {
		FileInputStream fis = null;
		try {
        	// Reads the logo from app-private storage. If the file is absent, the exception is
        	// printed, the image view keeps its layout state and App is not told a logo is set.
        	fis = openFileInput("company_logo.png");
        	
			Drawable d = Drawable.createFromStream(fis, "src");
			
			mIMGCompanyLogo.setImageDrawable(d);
        	mIMGCompanyLogo.setVisibility(View.VISIBLE);
			// The stream is closed here on success and again in finally; the second close has its
			// own try so its failure is only printed.
			fis.close();
			App.companyLogoIsSet(true);
        } catch (Exception ex) {
        	ex.printStackTrace();
        } finally {
        	try {
        		if(fis!=null)fis.close();
        	}catch(Exception ex) {
        		ex.printStackTrace();
        	}
        }
	}
	
}
