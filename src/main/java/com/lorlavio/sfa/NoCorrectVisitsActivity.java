package com.lorlavio.sfa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorlavio.sfa.data.DBAdapter;
import com.lorlavio.sfa.datadefs.LogEntry;
import com.lorlavio.sfa.datadefs.Project;
import com.lorlavio.sfa.datadefs.ProjectOptions;

import java.util.Calendar;

public class NoCorrectVisitsActivity extends Activity {

	// Request codes for starting other activities
	public static final int
		REQUEST_CODE_VISIT	= 2;

	private Resources mRes;
	private DBAdapter mDb; // Database adapter
	private ArrayAdapter<Project> mProjectsAdapter; // Array adapter for
													// projects spinner
	private Cursor mCursorVisits;
	/**
	 * Starts at 0, the 'all projects' position. The first time position 0 is selected, the
	 * listener therefore reloads nothing.
	 */
	private int mProjSpinnerPreviousPos; // Previous item selected in project selector spinner
	/**
	 * When true, the list shows reports from every project and spinner position 0 is selected.
	 */
	private boolean mAllProjects = true; // Should data for all projects be displayed

	// Layout components
	private Spinner mProjectSelSpinner;
	private TextView	mMainListAreaTVPlannedVisits,
						mMainProjSelectBarTVProject;
	private LinearLayout mMainProjSelectBar, mMainLLSearch;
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
		setContentView(R.layout.activity_no_correct_visits);

		mMainListAreaTVPlannedVisits = (TextView) findViewById(R.id.mainListAreaTVPlannedVisits);
		mListViewVisits = (ListView) findViewById(R.id.mainListViewPlannedVisits);

		// Set header bar background
		RelativeLayout mainHeader = (RelativeLayout) findViewById(R.id.mainHeader);
		mainHeader.setBackgroundColor(getResources().getColor(R.color.color_header_bar_background_dev));

		// Get DB adapter
		mDb = App.getInstance().getDb();

		TextView tvHeader = (TextView) findViewById(R.id.headerBarTVScreenName);
		tvHeader.setText(R.string.visits_to_correct_no_colon);

		// Select project automatically if there is only one
		if (App.getProjects().length == 1) {
			App.setSelectedProjectIndex(0);
			mAllProjects = false;
		}

		// Get views
		mMainLLSearch = (LinearLayout) findViewById(R.id.mainLLSearch);
		mMainETSearch = (EditText) findViewById(R.id.mainETSearch);

		// Setting listener so that pressing done on keyboard makes search
		mMainETSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override public boolean onEditorAction(TextView v,
					int actionId, KeyEvent event) {

				// Ignore key events other than key-down
				if ((event != null) && (event.getAction() != KeyEvent.ACTION_DOWN)) {
					return false;
				}

				// Check if request for search
				if ((actionId == EditorInfo.IME_ACTION_GO) ||
						(actionId == EditorInfo.IME_ACTION_UNSPECIFIED)) {
					// Search for text that entered in search field.
					onSearchClicked(null);
					return true;
				}
				return false;
			}
		});

		// Get more views
		mMainSearchImg = (ImageView) findViewById(R.id.mainIMGSearch);
		mMainClearImg = (ImageView) findViewById(R.id.mainIMGClear);
		mMainProjSelectBar = (LinearLayout) findViewById(R.id.mainProjSelectBar);
		mMainProjSelectBarTVProject = (TextView) findViewById(R.id.mainProjSelectBarTVProject);
		mProjectSelSpinner = (Spinner) findViewById(R.id.mainProjSelectBarSPSelectProject);
		
		// Project select spinner listener
		AdapterView.OnItemSelectedListener mProjectSelSpinnerListener = new AdapterView.OnItemSelectedListener() {
			@Override public void onItemSelected(
					AdapterView<?> parent, View view, int position, long id) {

				// Show only if new (different than previously selected) item is selected
				if (position != mProjSpinnerPreviousPos) {
					// Position 0 is 'all projects'. Other items start from pos=1. 
					if (position == 0) {
						mAllProjects = true;
						setScreenProjectRelatedViews();
					} else {
						mAllProjects = false;
						// Spinner positions are offset by the synthetic 'all' entry. For example,
						// position 3 selects project index 2.
						App.setSelectedProjectIndex(position - 1);
						setScreenProjectRelatedViews();
					}
				}
				// Updated even when the position is unchanged, so reselecting the same item never
				// triggers a reload.
				mProjSpinnerPreviousPos = position;
			}

			@Override public void onNothingSelected(AdapterView<?> parent) {

			}
		};
		mProjectSelSpinner.setOnItemSelectedListener(mProjectSelSpinnerListener);

		// Visits list listeners
		mListViewVisits.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(
					AdapterView<?> parent, View v, int position, long id) {

				/* Go to visit activity. */
				// Get project id
				if (mAllProjects == true) {
					Cursor cursor = (Cursor) mListViewVisits.getItemAtPosition(position);
					int projId = cursor.getInt(cursor.getColumnIndex("proj_id"));
					if (projId > 0) {
						App.setSelectedProject(projId);
					} else {
						dataError("nie mozna pobrac projektu z listy!");
						return;
					}
				}

				Cursor cursor = (Cursor) mListViewVisits.getItemAtPosition(position);

				// Get id of correct report
				int id_report = cursor.getInt(cursor.getColumnIndex("id_report"));

				// Log
				mDb.log(LogEntry.TYPE_PLANNED_VISIT, "p." + App.getSelectedProjectId() + ", l." + (int) id);

				// Go to visit activity
				Intent i = new Intent(NoCorrectVisitsActivity.this, VisitActivity.class);
				i.putExtra(VisitActivity.EXTRA_LOC_ID, (int)id);
				i.putExtra(VisitActivity.EXTRA_REPORT_ID, id_report);
				// Marks the started visit as a correction of the existing report.
				i.putExtra("report_to_correct", true);
				startActivityForResult(i, REQUEST_CODE_VISIT);
			}
		});

		// On long click display localization info
		mListViewVisits.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(NoCorrectVisitsActivity.this,
						LocalizationInfoDialogActivity.class);
				intent.putExtra(LocalizationInfoDialogActivity.LOC_ID, (int) id);
				startActivity(intent);

				/* Return true if the callback consumed the long click, false otherwise. */
				return true;
			}
		});

		/* Activate screen. */
		activateScreenDisplayData(true);

	}

	/**
	 * Activate screen (setting listeners and views) and display data.
	 */
	private void activateScreenDisplayData(boolean firstRun) {
		// Nothing is set up when there is no project array. Views and the list are activated only
		// when at least one project exists.
		if (App.getProjects() != null) {
			if (App.getProjects().length > 0) {
				if (firstRun) {
					// Set views
					mMainETSearch.setText("");
					mMainETSearch.setEnabled(true);
					mMainETSearch.setFocusable(true);
					mMainETSearch.setFocusableInTouchMode(true);

					mMainETSearch.setVisibility(View.VISIBLE);
					mMainSearchImg.setVisibility(View.VISIBLE);
					mMainClearImg.setVisibility(View.GONE);
				}

				// Set project related views
				setScreenProjectRelatedViews();

				// Display titles for areas
				mMainListAreaTVPlannedVisits
						.setTextColor(mRes.getColor(R.color.color_main_list_group_text));

				// Activate lists
				mListViewVisits.setEnabled(true);
			}
			// This block runs only on the first call, because rebuilding the spinner adapter would
			// reset its selection.
			if (firstRun) {
				// Show project select bar
				mMainProjSelectBarTVProject.setVisibility(View.VISIBLE);
				mProjectSelSpinner.setVisibility(View.VISIBLE);
				
				// Populate project select spinner
				setProjectsSpinner();

				// If more than one project, make available project selection
				if (App.getProjects().length > 1) {
					mProjectSelSpinner.setEnabled(true);
				} else {
					mProjectSelSpinner.setEnabled(false);
				}
			}
		}
	}

	/**
	 * Populate project select spinner.
	 */
	private void setProjectsSpinner() {
		// Get projects into spinner
		Project[] spinnerProjects = App.getProjects();
		// Element 0 is a synthetic 'all' project with id 0. Real projects are shifted up by one,
		// so a spinner position is the project index plus 1.
		Project[] projectsWithAllItem = new Project[spinnerProjects.length + 1];
		projectsWithAllItem[0] = new Project(0, mRes.getString(R.string.all), 0, null,
				null);
		for (int i = 0; i < spinnerProjects.length; i++) {
			projectsWithAllItem[i + 1] = spinnerProjects[i];
		}

		// Get spinner adapter
		mProjectsAdapter = new ArrayAdapter<Project>(this,
				android.R.layout.simple_spinner_item, projectsWithAllItem);

		// Set drop-down view layout
		mProjectsAdapter.setDropDownViewResource(R.layout.dropdown_item_multiline_spinner);
		mProjectSelSpinner.setAdapter(mProjectsAdapter);
		mProjectsAdapter.notifyDataSetChanged();

		if (mAllProjects) {
			// This selection also reaches the OnItemSelectedListener, which reloads the list only
			// if the position differs from mProjSpinnerPreviousPos.
			mProjectSelSpinner.setSelection(0, true);
		} else {
			mProjectSelSpinner.setSelection(App.getSelectedProjectIndex() + 1, true);
		}
	}

	/**
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Close Cursor
		if (mCursorVisits != null) mCursorVisits.close();
		mCursorVisits = null;

		// Do default
		super.onDestroy();
	}

	/**
	 * On 'search' clicked
	 */
	public void onSearchClicked(View view) {

		// Check if edit is not empty
		if (mMainETSearch.getText().toString().length() > 0) {

			// Hide keyboard
			InputMethodManager imm = (InputMethodManager) getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mMainETSearch.getWindowToken(), 0);

			// Change appearance of search button
			mMainSearchImg.setVisibility(View.GONE);
			mMainClearImg.setVisibility(View.VISIBLE);

			// Populate list with search results
			if (mAllProjects) {
				populateListViewWithAllProjects(mMainETSearch.getText().toString());
			} else {
				populateListView(mMainETSearch.getText().toString());
			}

			// Do not allow editing
			mMainETSearch.setEnabled(false);
			mMainETSearch.setFocusable(false);
			mMainETSearch.setFocusableInTouchMode(false);
		}
	}

	/**
	 * On 'clear' clicked
	 */
	public void onClearClicked(View view) {

		// Populate lists
		if (mAllProjects) {
			populateListViewWithAllProjects();
		} else {
			populateListView();
		}

		// Enable editing
		mMainETSearch.setText(null);
		mMainETSearch.setEnabled(true);
		mMainETSearch.setFocusable(true);
		mMainETSearch.setFocusableInTouchMode(true);

		// Change appearance of search button
		mMainSearchImg.setVisibility(View.VISIBLE);
		mMainClearImg.setVisibility(View.GONE);
	}

	/**
	 * Sets screen views that depend on project currently selected in the spinner.
	 */
	private void setScreenProjectRelatedViews() {
		// Set them based on chosen project
		if ((mAllProjects == true) && (App.getProjects().length > 1)) {
			// All projects
			if (
				(mMainETSearch.getText().toString() == null) ||
				(mMainETSearch.getText().toString().length() <= 0)
			) {
				populateListViewWithAllProjects();
			} else {
				populateListViewWithAllProjects(mMainETSearch.getText().toString());
			}
		} else {
			// One project
			ProjectOptions projectOptions = App.getSelectedProject().options;
			if (
				(mMainETSearch.getText().toString() == null) ||
				(mMainETSearch.getText().toString().length() <= 0)
			) {
				populateListView();
			} else {
				populateListView(mMainETSearch.getText().toString());
			}
		}
	}

	/**
	 * Populate list with reports to correct.
	 */
	private void populateListView() {
		// Close previous cursor (if any)
		if (mCursorVisits != null) mCursorVisits.close();

		// Get db cursor
		mCursorVisits = mDb.getNoCorrectReportsCursor(App.getSelectedProjectId());
		
		VisitsAdapter visitsAdapter = new VisitsAdapter(
				NoCorrectVisitsActivity.this,
				R.layout.list_item_main_today_visits,
				mCursorVisits, false, false);
		mListViewVisits.setAdapter(visitsAdapter);
	}

	/**
	 * Populate list with reports to correct (for all projects).
	 */
	private void populateListViewWithAllProjects() {
		// Close previous cursor (if any)
		if (mCursorVisits != null) mCursorVisits.close();

		// Get db cursor
		mCursorVisits = mDb.getNoCorrectReportsAllProjectsCursor();
		
		// The _w_proj layout goes with withProject true, because bindView then looks up
		// visitListItemTVProjName, which the layout must contain.
		VisitsAdapter visitsAdapter = new VisitsAdapter(
				NoCorrectVisitsActivity.this,
				R.layout.list_item_main_today_visits_w_proj,
				mCursorVisits, false, true);
		mListViewVisits.setAdapter(visitsAdapter);
	}

	/**
	 * Populate list with reports to correct that contain the given text.
	 */
	private void populateListView(String subString) {
		// Close previous cursor (if any)
		if (mCursorVisits != null) mCursorVisits.close();

		// Get db cursor
		mCursorVisits = mDb.getNoCorrectReportsCursor(Integer.valueOf(App.getSelectedProjectId()), subString);
		
		VisitsAdapter visitsAdapter = new VisitsAdapter(
				NoCorrectVisitsActivity.this,
				R.layout.list_item_main_today_visits,
				mCursorVisits, false, false);
		mListViewVisits.setAdapter(visitsAdapter);
	}

	/**
	 * Populate list with reports to correct (for all projects) that contain the given text.
	 */
	private void populateListViewWithAllProjects(String subString) {
		// Close previous cursor (if any)
		if (mCursorVisits != null) mCursorVisits.close();

		// Get db cursor
		mCursorVisits = mDb.getNoCorrectReportsCursor(null, subString);
		
		VisitsAdapter visitsAdapter = new VisitsAdapter(
				NoCorrectVisitsActivity.this,
				R.layout.list_item_main_today_visits_w_proj,
				mCursorVisits, false, true);
		mListViewVisits.setAdapter(visitsAdapter);
	}

	/**
	 * Display message about data error
	 * 
	 * @param log
	 */
	private void dataError(String log) {
		// Log for system developers
		if (log != null && log.length() > 0) {
			mDb.logErr("Strona glowna: " + log);
		}
		// Show alert
		new AlertDialog.Builder(NoCorrectVisitsActivity.this)
				.setCancelable(false)
				.setMessage(mRes.getString(R.string.data_error_contact_admin))
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				}).create().show();
	}

	/**
	 * Cursor adapter for visits list.
	 *
	 */
	private class VisitsAdapter extends ResourceCursorAdapter {

		private boolean mWithProject;
		private int mLayout,
					mColumnIndexLocation,
					mColumnIndexTown,
					mColumnIndexStreet,
					mColumnIndexStreetNo,
					mColumnIndexFlatNo,
					mColumnIndexNote,
					mColumnIndexDate,
					mColumnIndexProjectName;

		public VisitsAdapter(
				Context context,
				int layout,
				Cursor cursor,
				boolean autoRequery,
				boolean withProject) {

			super(context, layout, cursor, autoRequery);
			mWithProject = withProject;
			mLayout = layout;
			// Set column indexes
			mColumnIndexLocation = cursor.getColumnIndex("location");
			mColumnIndexTown = cursor.getColumnIndex("town");
			mColumnIndexStreet = cursor.getColumnIndex("street");
			mColumnIndexStreetNo = cursor.getColumnIndex("street_no");
			mColumnIndexFlatNo = cursor.getColumnIndex("flat_no");
			mColumnIndexNote = cursor.getColumnIndex("note");
			mColumnIndexDate = cursor.getColumnIndex("date");
			if (mWithProject) {
				// The project column is looked up only for layouts that display it. Otherwise the
				// index stays 0 and is never read.
				mColumnIndexProjectName = cursor.getColumnIndex("project");
			}
		}

		/**
		 * @see android.widget.ResourceCursorAdapter#newView(android.content.Context,
		 *      android.database.Cursor, android.view.ViewGroup)
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			return inflater.inflate(mLayout, parent, false);
		}

		/**
		 * @see android.widget.ResourceCursorAdapter#bindView(android.view.View,
		 *      android.content.Context, android.database.Cursor)
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// Get layout components
			TextView tvLocationName = (TextView) view.findViewById(
					R.id.visitListItemTVLocName),
					tvLocationTowStr = (TextView) view.findViewById(
							R.id.visitListItemTVLocAddr),
					tvLabel = (TextView) view.findViewById(
							R.id.visitListItemTVLabel);

			// Town
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append(cursor.getString(mColumnIndexTown));

			// Address (if possible)
			String street = cursor.getString(mColumnIndexStreet);
			if (street != null && street.length() > 0) {
				// Append street
				stringBuilder.append(", ");
				stringBuilder.append(street);

				// Append street number
				int strNo = cursor.getInt(mColumnIndexStreetNo);
				// The street number is shown only when greater than 0. For example, town "Town",
				// street "Main" and number 5 give "Town, Main 5", while number 0 gives "Town,
				// Main".
				if (strNo > 0) stringBuilder.append(" " + strNo);

				// Append flat number
				String flatNo = cursor.getString(mColumnIndexFlatNo);
				if (flatNo != null && flatNo.length() > 0) {
					stringBuilder.append(flatNo);
				}
			}

			tvLocationName.setText(cursor.getString(mColumnIndexLocation));
			tvLocationTowStr.setText(stringBuilder.toString());

			// Display note and date
			// Date
			Calendar date = Calendar.getInstance();
			// The date column holds epoch milliseconds.
			date.setTimeInMillis(cursor.getLong(mColumnIndexDate));

			// If project should be displayed
			if (mWithProject) {
				((TextView) view.findViewById(R.id.visitListItemTVProjName)).setText(
					cursor.getString(mColumnIndexProjectName));
			}
			// The label reads "note, DD.MM". Calendar.MONTH is zero-based, hence the +1, so 5
			// March gives "05.03".
			tvLabel.setText(
				cursor.getString(mColumnIndexNote) + ", " +
				String.format("%02d", date.get(Calendar.DATE)) + "." +
				String.format("%02d", date.get(Calendar.MONTH) + 1)
			);
		}
	}
}
