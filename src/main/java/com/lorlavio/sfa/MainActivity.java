/*
 * Shows the main list and starts every other screen: today's planned visits or, after a submitted
 * search, the matching shops, for one project or for all of them. onCreate wires the views and
 * listeners, then either starts SynchroActivity right away (no logged-in user or no projects) or
 * shows the data and starts one extra synchronisation on the first launch of a new day.
 * Sub-screens report back through onActivityResult, which refreshes the list and buttons through
 * setScreenProjectRelatedViews and populateListView. Sending runs VisitSender on a worker thread,
 * which posts its progress to mVisitSenderHandler on the main thread.
 */
package com.lorlavio.sfa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorlavio.sfa.data.DBAdapter;
import com.lorlavio.sfa.data.DataLoader;
import com.lorlavio.sfa.data.VisitSender;
import com.lorlavio.sfa.datadefs.LogEntry;
import com.lorlavio.sfa.datadefs.Project;
import com.lorlavio.sfa.datadefs.ProjectOptions;
import com.lorlavio.sfa.env.EnvParams;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * The main screen: project selection, today's planned visits (or, with a search text, the shops
 * that match it), logon and synchronisation, sending finished visits, and the other screens.
 */
public class MainActivity extends Activity {

	// Request codes for starting other activities
	public static final int
		REQUEST_CODE_SYNCHRO		= 1,
		REQUEST_CODE_VISIT			= 2,
		REQUEST_CODE_APP_INFO		= 3,
		REQUEST_CODE_NEW_SHOP		= 4,
		REQUEST_CODE_KILOMETERS		= 5;

	/** Result of ApplicationInfoDialogActivity after the database was cleared. */
	public static final int RESULT_DATABASE_CLEARED = 3;

	/** Day (yyyyMMdd) of the last successful synchronisation. */
	public static final String PREF_LAST_SYNC_DAY = "pref_last_sync_day";

	private Resources mRes;
	private DBAdapter mDb; // Database adapter
	/**
	 * Holds the projects behind a synthetic 'all' entry, so spinner position p maps to App project
	 * index p - 1.
	 */
	private ArrayAdapter<Project> mProjectsAdapter; // Array adapter for projects spinner
	/**
	 * Owned by this activity: populateListView closes it before replacing it, and onDestroy and
	 * the database-cleared result close it too.
	 */
	private Cursor mCursorVisits;
	/**
	 * Lets the spinner listener ignore selection callbacks that do not change the position, such
	 * as the one after setSelection in setProjectsSpinner.
	 */
	private int mProjSpinnerPreviousPos; // Previous item selected in project selector spinner
	/**
	 * True alone does not give a cross-project list: populateListView and the document buttons
	 * also need more than one project.
	 */
	private boolean mAllProjects = true; // Should data for all projects be displayed
	private ProgressDialog mProgressDialog;
	private Handler mVisitSenderHandler;
	/**
	 * Number of done reports when sending starts; it is the denominator of the "n/total" progress
	 * text.
	 */
	private int mVisitsToSend;

	// Layout components
	private Spinner mProjectSelSpinner;
	/**
	 * Its text switches between the planned-visits and found-shops captions in populateListView.
	 */
	private TextView	mMainListAreaTVPlannedVisits,
						mMainProjSelectBarTVProject;
	private EditText mMainETSearch;
	private ImageView mMainSearchImg, mMainClearImg;
	private ListView mListViewVisits;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.registerExceptionHandler(this);

		// Get resources
		mRes = getResources();

		// Layout settings
		setContentView(R.layout.activity_main);

		mMainListAreaTVPlannedVisits = (TextView) findViewById(R.id.mainListAreaTVPlannedVisits);
		mListViewVisits = (ListView) findViewById(R.id.mainListViewPlannedVisits);

		// Set header bar background
		if (EnvParams.IS_DEV) {
			RelativeLayout mainHeader = (RelativeLayout) findViewById(R.id.mainHeader);
			mainHeader.setBackgroundColor(getResources().getColor(R.color.color_header_bar_background_dev));
		}

		// Get DB adapter
		mDb = App.getInstance().getDb();

		TextView tvHeader = (TextView) findViewById(R.id.headerBarTVScreenName);
		tvHeader.setText(R.string.app_name);

		// Get views
		mMainETSearch = (EditText) findViewById(R.id.mainETSearch);

		// Setting listener so that pressing done on keyboard makes search
		mMainETSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			// A hardware Enter key delivers both a down and an up event. Rejecting everything but
			// ACTION_DOWN runs the search once per press, while soft-keyboard actions come with a
			// null event and go through.
			@Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if ((event != null) && (event.getAction() != KeyEvent.ACTION_DOWN)) {
					return false;
				}
				// IME_ACTION_UNSPECIFIED has the value 0, which is also the action id reported for
				// an Enter key press, so both the Go key and Enter start the search.
				if ((actionId == EditorInfo.IME_ACTION_GO) || (actionId == EditorInfo.IME_ACTION_UNSPECIFIED)) {
					onSearchClicked(null);
					return true;
				}
				return false;
			}
		});

		mMainSearchImg = (ImageView) findViewById(R.id.mainIMGSearch);
		mMainClearImg = (ImageView) findViewById(R.id.mainIMGClear);
		mMainProjSelectBarTVProject = (TextView) findViewById(R.id.mainProjSelectBarTVProject);
		mProjectSelSpinner = (Spinner) findViewById(R.id.mainProjSelectBarSPSelectProject);

		mProjectSelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Example: position 0 selects all projects; position 2 selects App project index
				// 1.
				if (position != mProjSpinnerPreviousPos) {
					// Position 0 is 'all projects'. Other items start from pos=1.
					if (position == 0) {
						mAllProjects = true;
					} else {
						mAllProjects = false;
						App.setSelectedProjectIndex(position - 1);
					}
					setScreenProjectRelatedViews();
				}
				// Updated even when nothing changed, so the next callback is compared against the
				// current position.
				mProjSpinnerPreviousPos = position;
			}

			@Override public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		mListViewVisits.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The row's _id is the adapter's id and serves as the localization id passed on
				// below.
				Cursor cursor = (Cursor) mListViewVisits.getItemAtPosition(position);
				if (mAllProjects) {
					// In all-projects mode the row's proj_id column becomes the selected project,
					// because VisitActivity opens the visit for App's selected project.
					int projId = cursor.getInt(cursor.getColumnIndex("proj_id"));
					if (projId > 0) {
						App.setSelectedProject(projId);
					} else {
						dataError("nie mozna pobrac projektu z listy!");
						return;
					}
				}
				// A planned visit (with a date) is logged; a shop found by the search is not.
				if (cursor.getLong(cursor.getColumnIndex("date")) > 0) {
					// Logged as "p.<project id>, l.<localization id>", for example "p.12, l.345".
					mDb.log(LogEntry.TYPE_PLANNED_VISIT, "p." + App.getSelectedProjectId() + ", l." + (int) id);
				}
				Intent i = new Intent(MainActivity.this, VisitActivity.class);
				i.putExtra(VisitActivity.EXTRA_LOC_ID, (int) id);
				startActivityForResult(i, REQUEST_CODE_VISIT);
			}
		});

		mListViewVisits.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// A long tap only shows shop details and leaves the selected project unchanged.
				Intent intent = new Intent(MainActivity.this, LocalizationInfoDialogActivity.class);
				intent.putExtra(LocalizationInfoDialogActivity.LOC_ID, (int) id);
				startActivity(intent);
				return true;
			}
		});

		setButtons();
		// The handler must exist before the send button can be pressed.
		createVisitSender();

		// GPS positions are collected while the app runs
		App.turnLocationCheckingOn();

		// A missing user id or an empty project list forces a full synchronisation with cause 0,
		// which adds no EXTRA_CAUSE. Otherwise the stored data is shown, and synchronisation
		// starts again only when the saved yyyyMMdd day differs from today's.
		if (App.getLoginUser().id == 0 || App.getProjects() == null || App.getProjects().length == 0) {
			startSynchro(0);
		} else {
			activateScreenDisplayData(true);
			if (!today().equals(PreferenceManager.getDefaultSharedPreferences(this).getString(PREF_LAST_SYNC_DAY, null))) {
				startSynchro(SynchroActivity.CAUSE_NEW_DAY);
			}
		}
	}

	@Override
	public void onDestroy() {
		if (mCursorVisits != null) mCursorVisits.close();
		mCursorVisits = null;
		// Location tracking stops only when the activity is really ending, not when it is being
		// recreated.
		if (isFinishing()) {
			App.turnLocationCheckingOff();
		}
		super.onDestroy();
	}

	private static String today() {
		// Formatted in the default time zone, so the day changes at local midnight. The result is
		// compared with PREF_LAST_SYNC_DAY.
		return new SimpleDateFormat("yyyyMMdd").format(new Date());
	}

	private void startSynchro(int cause) {
		Intent i = new Intent(this, SynchroActivity.class);
		// Cause 0 means no extra, so SynchroActivity receives no cause.
		if (cause != 0) {
			i.putExtra(SynchroActivity.EXTRA_CAUSE, cause);
		}
		startActivityForResult(i, REQUEST_CODE_SYNCHRO);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case REQUEST_CODE_SYNCHRO:
			// A successful synchronisation records today's day, so onCreate does not start another
			// one until the day changes. It also resets to the 'all' spinner entry, because the
			// project list may have changed, and rebuilds the screen.
			if (resultCode == RESULT_OK) {
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
				editor.putString(PREF_LAST_SYNC_DAY, today());
				editor.commit();
				mAllProjects = true;
				mProjSpinnerPreviousPos = 0;
				activateScreenDisplayData(true);
			} else if (resultCode == RESULT_FIRST_USER) {
				showNewVersionDialog();
			} else if (!hasProjects()) {
				// cancelled or failed without any data to work on
				finish();
			}
			break;
		case REQUEST_CODE_APP_INFO:
			if (resultCode == RESULT_DATABASE_CLEARED) {
				// The cursor and adapter are dropped before synchronising so the list never reads
				// a cursor over cleared data.
				if (mCursorVisits != null) mCursorVisits.close();
				mCursorVisits = null;
				mListViewVisits.setAdapter(null);
				startSynchro(0);
			}
			break;
		case REQUEST_CODE_KILOMETERS:
			if (resultCode == KilometersActivity.RESULT_USER_TAPPED_OK) {
				// The flag lets sendVisits send kilometres even when there are no done reports.
				App.setShouldSendKm(true);
			}
			break;
		default:
			// Covers visit, new-shop and unknown request codes. The guard is needed because
			// setScreenProjectRelatedViews reads App.getProjects().length.
			if (hasProjects()) {
				setScreenProjectRelatedViews();
			}
			break;
		}
	}

	private boolean hasProjects() {
		return App.getProjects() != null && App.getProjects().length > 0;
	}

	private void showNewVersionDialog() {
		// The URL comes from the login user and may be null; the OK button opens it only when it
		// is non-empty and finishes the activity in either case.
		final String url = DataLoader.getLoginUser() != null ? DataLoader.getLoginUser().url : null;
		new AlertDialog.Builder(this)
				.setTitle(R.string.warning_upcase)
				.setMessage(mRes.getString(R.string.new_app_version_at, url))
				.setCancelable(false)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (url != null && url.length() > 0) {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						}
						finish();
					}
				}).create().show();
	}

	/**
	 * Activate screen (setting listeners and views) and display data.
	 */
	private void activateScreenDisplayData(boolean firstRun) {
		// Without projects the screen is left untouched.
		if (!hasProjects()) {
			return;
		}
		// Select project automatically if there is only one
		if (App.getProjects().length == 1) {
			App.setSelectedProjectIndex(0);
			mAllProjects = false;
		}
		// Both onCreate and the synchronisation result pass true, which clears the search and
		// rebuilds the spinner from the current project list.
		if (firstRun) {
			mMainETSearch.setText("");
			mMainETSearch.setEnabled(true);
			mMainETSearch.setFocusable(true);
			mMainETSearch.setFocusableInTouchMode(true);
			mMainSearchImg.setVisibility(View.VISIBLE);
			mMainClearImg.setVisibility(View.GONE);

			mMainProjSelectBarTVProject.setVisibility(View.VISIBLE);
			mProjectSelSpinner.setVisibility(View.VISIBLE);
			setProjectsSpinner();
			mProjectSelSpinner.setEnabled(App.getProjects().length > 1);
		}
		mMainListAreaTVPlannedVisits.setTextColor(mRes.getColor(R.color.color_main_list_group_text));
		setScreenProjectRelatedViews();
		mListViewVisits.setEnabled(true);
	}

	/**
	 * Populate project select spinner, with the synthetic 'all' project first.
	 */
	private void setProjectsSpinner() {
		Project[] spinnerProjects = App.getProjects();
		// The array is one longer than the project list; slot 0 holds the synthetic 'all' project
		// with id 0.
		Project[] projectsWithAllItem = new Project[spinnerProjects.length + 1];
		projectsWithAllItem[0] = new Project(0, mRes.getString(R.string.all), 0, null, null);
		for (int i = 0; i < spinnerProjects.length; i++) {
			projectsWithAllItem[i + 1] = spinnerProjects[i];
		}
		mProjectsAdapter = new ArrayAdapter<Project>(this, android.R.layout.simple_spinner_item, projectsWithAllItem);
		mProjectsAdapter.setDropDownViewResource(R.layout.dropdown_item_multiline_spinner);
		mProjectSelSpinner.setAdapter(mProjectsAdapter);

		// Example: selected index 1 gives position 2. mProjSpinnerPreviousPos is set before
		// setSelection so the listener sees no change and does not reload the list a second time.
		int position = mAllProjects ? 0 : App.getSelectedProjectIndex() + 1;
		mProjSpinnerPreviousPos = position;
		mProjectSelSpinner.setSelection(position, false);
	}

	/**
	 * On 'search' clicked
	 */
	public void onSearchClicked(View view) {
		// Empty text does nothing. A disabled search field is how populateListView recognises
		// search mode, so it is disabled here before the list reloads.
		if (mMainETSearch.getText().toString().length() > 0) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mMainETSearch.getWindowToken(), 0);

			mMainSearchImg.setVisibility(View.GONE);
			mMainClearImg.setVisibility(View.VISIBLE);

			mMainETSearch.setEnabled(false);
			mMainETSearch.setFocusable(false);
			mMainETSearch.setFocusableInTouchMode(false);

			populateListView();
		}
	}

	/**
	 * On 'clear' clicked
	 */
	public void onClearClicked(View view) {
		// Re-enabling the field takes the list out of search mode, back to planned visits.
		mMainETSearch.setText(null);
		mMainETSearch.setEnabled(true);
		mMainETSearch.setFocusable(true);
		mMainETSearch.setFocusableInTouchMode(true);

		mMainSearchImg.setVisibility(View.VISIBLE);
		mMainClearImg.setVisibility(View.GONE);

		populateListView();
	}

	/**
	 * Sets screen views that depend on project currently selected in the spinner.
	 */
	private void setScreenProjectRelatedViews() {
		populateListView();
		// options is null whenever mAllProjects is set, so the new-shop and summary buttons appear
		// only for a specific project whose options allow them.
		ProjectOptions options = mAllProjects ? null : App.getSelectedProjectOptions();
		boolean oneProject = App.getProjects().length == 1 || !mAllProjects;
		show(R.id.mainBTNewShop, oneProject && options != null && options.newLocalization);
		show(R.id.mainBTSummary, oneProject && options != null && (options.hasStore || options.hasOrders));
		boolean documents = false, targets = false, kilometers = false;
		// The remaining buttons are OR-ed over the projects in scope: all projects in 'all' mode,
		// otherwise only the selected one. Example: if only one of two projects has targets, the
		// button shows under 'all' and disappears when the other project is selected.
		for (Project p : App.getProjects()) {
			if (p.options == null || (!mAllProjects && p.id != App.getSelectedProjectId()))
				continue;
			documents |= p.options.hasDocuments() || p.options.hasReceipts;
			targets |= p.options.hasTargets;
			kilometers |= p.options.hasKilometers;
		}
		show(R.id.mainBTDocuments, documents);
		show(R.id.mainBTTargets, targets);
		show(R.id.mainBTKilometers, kilometers);
	}

	private void show(int id, boolean visible) {
		findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Today's planned visits, or the shops matching the search text; of the selected project or
	 * of all projects.
	 */
	private void populateListView() {
		// The old cursor can be closed first because a new adapter replaces it a few lines later.
		if (mCursorVisits != null) mCursorVisits.close();

		String search = mMainETSearch.getText().toString();
		// With a single project the list is per project even when mAllProjects is set.
		boolean allProjects = mAllProjects && App.getProjects().length > 1;
		// Typed but unsubmitted text still shows planned visits; search mode needs both text and a
		// disabled field.
		if (search.length() > 0 && !mMainETSearch.isEnabled()) {
			mMainListAreaTVPlannedVisits.setText(R.string.found_shops);
			// A null project id searches the shops of all projects.
			mCursorVisits = mDb.getLocalizationsCursor(allProjects ? null : Integer.valueOf(App.getSelectedProjectId()), search);
		} else {
			mMainListAreaTVPlannedVisits.setText(R.string.planned_visits);
			mCursorVisits = allProjects ? mDb.getPlannedVisitsAllProjectsCursor()
					: mDb.getPlannedVisitsCursor(App.getSelectedProjectId());
		}
		// The cross-project layout adds a project name column, which bindView fills only when
		// allProjects is true.
		mListViewVisits.setAdapter(new VisitsAdapter(MainActivity.this,
				allProjects ? R.layout.list_item_main_today_visits_w_proj : R.layout.list_item_main_today_visits,
				mCursorVisits, allProjects));
	}

	/**
	 * The buttons of the screens opened from here.
	 */
	private void setButtons() {
		findViewById(R.id.mainBTSynchro).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				startSynchro(SynchroActivity.CAUSE_USER_BUTTON);
			}
		});
		findViewById(R.id.mainBTSend).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				sendVisits();
			}
		});
		findViewById(R.id.mainBTNewShop).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				Intent i = new Intent(MainActivity.this, NewLocalizationDialogActivity.class);
				// Localization id 0 opens the dialog for a new shop, where VisitActivity passes
				// the shop's id to edit one.
				i.putExtra(NewLocalizationDialogActivity.LOC_ID, 0);
				startActivityForResult(i, REQUEST_CODE_NEW_SHOP);
			}
		});
		findViewById(R.id.mainBTDocuments).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Reuses REQUEST_CODE_VISIT, so the return lands in the default branch of
				// onActivityResult and refreshes the list.
				startActivityForResult(new Intent(MainActivity.this, DocumentsActivity.class)
						.putExtra("all_projects", mAllProjects && App.getProjects().length > 1), REQUEST_CODE_VISIT);
			}
		});
		findViewById(R.id.mainBTPastVisits).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				startActivityForResult(new Intent(MainActivity.this, PastVisitsListActivity.class)
						.putExtra("all_projects", mAllProjects && App.getProjects().length > 1), REQUEST_CODE_VISIT);
			}
		});
		findViewById(R.id.mainBTToCorrect).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				startActivityForResult(new Intent(MainActivity.this, NoCorrectVisitsActivity.class), REQUEST_CODE_VISIT);
			}
		});
		findViewById(R.id.mainBTMessages).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, MessagesActivity.class));
			}
		});
		findViewById(R.id.mainBTTargets).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, TargetsActivity.class));
			}
		});
		findViewById(R.id.mainBTSummary).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, SummaryActivity.class));
			}
		});
		findViewById(R.id.mainBTKilometers).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				startActivityForResult(new Intent(MainActivity.this, KilometersActivity.class), REQUEST_CODE_KILOMETERS);
			}
		});
		findViewById(R.id.mainBTAppInfo).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				startActivityForResult(new Intent(MainActivity.this, ApplicationInfoDialogActivity.class), REQUEST_CODE_APP_INFO);
			}
		});
	}

	//------------------------------------------------------------------ sending finished visits

	private void createVisitSender() {
		// Created on the main thread, so VisitSender's messages from its worker thread are handled
		// there, where the dialog and views may be touched. Messages that arrive after the
		// activity started finishing are dropped.
		mVisitSenderHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (isFinishing()) {
					return;
				}
				switch (msg.what) {
				case DataLoader.MSG_PROGRESS:
					// The object is the count sent so far, for example 3 of 10 gives "… 3/10" and
					// a bar at 3.
					int progress = (Integer) msg.obj;
					mProgressDialog.setMessage(mRes.getString(R.string.visit_sending_progress) + " " + progress + "/" + mVisitsToSend);
					mProgressDialog.setProgress(progress);
					break;
				case DataLoader.MSG_TEXT:
					mProgressDialog.setMessage((String) msg.obj);
					break;
				case DataLoader.MSG_OK:
					// Success and failure both close the dialog and reload the list, since sent
					// reports change what it shows.
					mProgressDialog.cancel();
					messageDialog(mRes.getString(R.string.visits_sent));
					setScreenProjectRelatedViews();
					break;
				case DataLoader.MSG_ERROR:
					mProgressDialog.cancel();
					messageDialog(mRes.getString(R.string.visits_not_sent));
					setScreenProjectRelatedViews();
					break;
				}
				super.handleMessage(msg);
			}
		};
	}

	private void sendVisits() {
		mVisitsToSend = mDb.getNumberOfDoneReportsAll();
		// With no done reports, sending goes ahead only when kilometres are pending and
		// KilometersActivity has data to send.
		if (mVisitsToSend == 0 && !(App.shouldSendKm() && KilometersActivity.hasData())) {
			messageDialog(mRes.getString(R.string.data_non_existing));
			return;
		}
		if (!App.isOnline()) {
			messageDialog(mRes.getString(R.string.network_not_available));
			return;
		}
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setCancelable(false);
		// A kilometres-only send has 0 visits, so the bar maximum is kept at least 1.
		mProgressDialog.setMax(Math.max(mVisitsToSend, 1));
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setTitle(R.string.data_sending);
		mProgressDialog.setMessage("");
		// Keeps the screen on while sending.
		mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mProgressDialog.show();
		new Thread(new VisitSender(this, mVisitSenderHandler)).start();
	}

	private void messageDialog(String message) {
		new AlertDialog.Builder(this).setMessage(message).setCancelable(true)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
	}

	/**
	 * Display message about data error
	 */
	private void dataError(String log) {
		// Logged with a screen prefix only when there is a message; the dialog is shown in every
		// case.
		if (log != null && log.length() > 0) {
			mDb.logErr("Strona glowna: " + log);
		}
		new AlertDialog.Builder(MainActivity.this)
				.setCancelable(false)
				.setMessage(mRes.getString(R.string.data_error_contact_admin))
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
	}

	/**
	 * Cursor adapter for the visits and shops list.
	 */
	private class VisitsAdapter extends ResourceCursorAdapter {

		private boolean mWithProject;
		private int mLayout;

		public VisitsAdapter(Context context, int layout, Cursor cursor, boolean withProject) {
			// autoRequery is false; the activity swaps in a new cursor and adapter on each reload.
			super(context, layout, cursor, false);
			mWithProject = withProject;
			mLayout = layout;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			return inflater.inflate(mLayout, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// Builds "town, street number m.flat"; the number and flat are added only when a
			// street exists. Example: town A, street B, number 5, flat 3 gives "A, B 5 m.3".
			StringBuilder address = new StringBuilder(cursor.getString(cursor.getColumnIndex("town")));
			String street = cursor.getString(cursor.getColumnIndex("street"));
			if (street != null && street.length() > 0) {
				address.append(", ").append(street);
				String streetNo = cursor.getString(cursor.getColumnIndex("street_no"));
				if (streetNo != null && streetNo.length() > 0) address.append(" ").append(streetNo);
				String flatNo = cursor.getString(cursor.getColumnIndex("flat_no"));
				if (flatNo != null && flatNo.length() > 0) address.append(" m.").append(flatNo);
			}
			((TextView) view.findViewById(R.id.visitListItemTVLocName)).setText(cursor.getString(cursor.getColumnIndex("location")));
			((TextView) view.findViewById(R.id.visitListItemTVLocAddr)).setText(address.toString());
			// Only the cross-project layout has a project name view.
			if (mWithProject) {
				((TextView) view.findViewById(R.id.visitListItemTVProjName)).setText(cursor.getString(cursor.getColumnIndex("project")));
			}
			String note = cursor.getString(cursor.getColumnIndex("note"));
			long dateMillis = cursor.getLong(cursor.getColumnIndex("date"));
			String label = note != null ? note : "";
			// Search results carry no date, so only planned visits get the ", DD.MM" suffix.
			// Calendar months start at 0, hence the + 1; with a null note the label begins with ",
			// ".
			if (dateMillis > 0) {
				Calendar date = Calendar.getInstance();
				date.setTimeInMillis(dateMillis);
				label += ", " + String.format("%02d", date.get(Calendar.DATE)) + "." + String.format("%02d", date.get(Calendar.MONTH) + 1);
			}
			((TextView) view.findViewById(R.id.visitListItemTVLabel)).setText(label);
		}
	}
}
