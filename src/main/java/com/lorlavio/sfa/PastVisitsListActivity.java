/*
 * Lists past visit reports, either for the selected project or, when the intent extra
 * "all_projects" is true, for all projects. Each onResume refreshes the sent, not-sent, document
 * and order counters, sets the click listeners and replaces the list cursor. The activity owns
 * that cursor: it closes the old one before each replacement and the last one in onDestroy. A tap
 * looks up the row's project in a second query, makes it the selected project and opens
 * VisitActivity; a long press opens the location info dialog. The inner adapter binds address,
 * status colour, document and order markers and work time for each row.
 */
package com.lorlavio.sfa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.lorlavio.sfa.data.DBAdapter;
import com.lorlavio.sfa.datadefs.VisitReport;

public class PastVisitsListActivity extends Activity
{
	private ListView mListView;
	private DBAdapter mDb;
    private Cursor mCursor;
	/**
	 * Read once in onCreate and used by every later step, including the inner adapter's bindView,
	 * to choose between the single-project and all-projects queries.
	 */
	private boolean mAllProjects;
    private TextView mPastVisitsTVSentReportsNo;
    private TextView mPastVisitsTVNotSentReportsNo;
    private LinearLayout mPastVisitsLLDocOrder;
    private TextView mPastVisitsTVDocReportsNo;
    private TextView mPastVisitsTVOrderReportsNo;
    private Resources mRes;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        App.registerExceptionHandler(this);
        mRes = getResources();
		setContentView(R.layout.activity_past_visits);
		
		// Defaults to false, so an intent without the extra shows only the selected project.
		mAllProjects = getIntent().getBooleanExtra("all_projects", false);
		
		mDb = App.getInstance().getDb();
		
		// header bar
        TextView mScreenTitleTV = (TextView) findViewById(R.id.headerBarTVScreenName);
        mScreenTitleTV.setText(R.string.past_visits);
        
 		mPastVisitsTVSentReportsNo = (TextView) findViewById(R.id.mPastVisitsTVSentReportsNo);
		mPastVisitsTVNotSentReportsNo = (TextView) findViewById(R.id.mPastVisitsTVNotSentReportsNo);
        mPastVisitsLLDocOrder = (LinearLayout) findViewById(R.id.mPastVisitsLLDocOrder);
        mPastVisitsTVDocReportsNo = (TextView) findViewById(R.id.mPastVisitsTVDocReportsNo);
        mPastVisitsTVOrderReportsNo = (TextView) findViewById(R.id.mPastVisitsTVOrderReportsNo);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		int docReportsNo = 0;
		int orderReportsNo = 0;
		
		if(mAllProjects) {
 			mPastVisitsTVSentReportsNo.setText("" + mDb.getNumberOfSentReportsAll());
			// In all-projects mode the not-sent figure is the sum of two counts, done reports plus
			// reports whose sending failed; the per-project branch gets it from one query.
			mPastVisitsTVNotSentReportsNo.setText("" + (mDb.getNumberOfDoneReportsAll() + mDb.getNumberOfErrorSendingReportsAll()));
            // null is passed where the per-project branch passes the selected project id.
            docReportsNo = mDb.getNumberOfReportsWithDoc(null);
            orderReportsNo = mDb.getNumberOfReportsWithOrder(null);
		} else {
			mPastVisitsTVSentReportsNo.setText("" + mDb.getNumberOfSentReports(App.getSelectedProjectId()));
			mPastVisitsTVNotSentReportsNo.setText("" + mDb.getNumberOfNotSentReports(App.getSelectedProjectId()));
            docReportsNo = mDb.getNumberOfReportsWithDoc(App.getSelectedProjectId());
            orderReportsNo = mDb.getNumberOfReportsWithOrder(App.getSelectedProjectId());
		}
        
        // zamowienia i dokumenty
        if(docReportsNo > 0 || orderReportsNo > 0) {
            mPastVisitsLLDocOrder.setVisibility(View.VISIBLE);
            mPastVisitsTVDocReportsNo.setText("" + docReportsNo);
            mPastVisitsTVOrderReportsNo.setText("" + orderReportsNo);
        } else {
            mPastVisitsLLDocOrder.setVisibility(View.GONE);
        }
		
		// lista wizyt
		mListView = (ListView)findViewById(R.id.pastVisitsList);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
				// ustawiamy projekt
                int projId, reportId;
				// The project id comes from a separate, freshly opened query at the same position,
				// so this relies on that query returning rows in the same order as the list's
				// cursor. A result of 0 means no project could be read, and dataError then ends
				// the activity.
				projId = getProjectFromPosition(pos);
				if (projId > 0) {
					// In all-projects mode this switches the app-wide selection to the tapped
					// row's project.
					App.setSelectedProject(projId);
				} else {
					dataError("nie mozna pobrac projektu z listy!");
					return;
				}
                // The adapter's item is its cursor moved to the tapped row, so columns are read
                // from that row.
                Cursor cursor = (Cursor) mListView.getItemAtPosition(pos);
                reportId = cursor.getInt(cursor.getColumnIndex("id_report"));
				Intent intent = new Intent(PastVisitsListActivity.this, VisitActivity.class);
				// id is the adapter row id, which a cursor adapter takes from the cursor's "_id"
				// column; it is narrowed to int for the extra.
				intent.putExtra(VisitActivity.EXTRA_LOC_ID, (int) id);
                intent.putExtra(VisitActivity.EXTRA_REPORT_ID, reportId);
				startActivity(intent);
			}
		});
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos, long id) {
				Intent intent = new Intent(PastVisitsListActivity.this, LocalizationInfoDialogActivity.class);
				intent.putExtra(LocalizationInfoDialogActivity.LOC_ID, (int) id);
				startActivity(intent);
				// Returning true consumes the long press, so the tap handler does not also run.
				return true;
			}
		});
		
		if(mAllProjects) {
			populateListViewWithAllProjects();
		} else {
			populateListView();
		}
	}

	@Override
	public void onDestroy()
	{
		// Closes the cursor last handed to the adapter; the adapter was built without auto-requery
		// and does not close it here.
		if (mCursor != null) {
			mCursor.close();
		}
		mCursor = null;
		
		super.onDestroy();
	}
	
	/**
	 * Opens a new cursor with the same query as the list, reads "proj_id" at the given position
	 * and closes it again. Returns 0 when the position cannot be reached.
	 */
	private int getProjectFromPosition(int position)
	{
		int projectId = 0;
		
		if(mAllProjects) {
			Cursor cursor = mDb.getPastVisitsAllProjectsCursor();
			if(position >= 0 && position <= cursor.getCount()) {
				if(cursor.moveToPosition(position)) {
					projectId = cursor.getInt(cursor.getColumnIndex("proj_id"));
				}
			}
			cursor.close();
		} else {
			Cursor cursor = mDb.getPastVisitsCursor(App.getSelectedProjectId());
			if(position >= 0 && position <= cursor.getCount()) {
				if(cursor.moveToPosition(position)) {
					projectId = cursor.getInt(cursor.getColumnIndex("proj_id"));
				}
			}
			cursor.close();			
		}
		
		return projectId;
	}
	
	private void populateListView()
	{
		// Each resume creates a new cursor, so the previous one is closed first to avoid leaving
		// it open.
		if (mCursor != null) {
			mCursor.close();
		}
		mCursor = mDb.getPastVisitsCursor(App.getSelectedProjectId());
		// The last argument false hides the project name in each row.
		MainAdapter la = new MainAdapter(this, R.layout.list_item_past_visits, mCursor, false, false);

		mListView.setAdapter(la);
	}
	
	private void populateListViewWithAllProjects()
	{
		if (mCursor != null) {
			mCursor.close();
		}
		mCursor = mDb.getPastVisitsAllProjectsCursor();
		// The last argument true shows the project name, because rows from several projects are
		// mixed.
		MainAdapter la = new MainAdapter(this, R.layout.list_item_past_visits, mCursor, false, true);

		mListView.setAdapter(la);
	}
	
	private void dataError(String msg)
	{
		// Only non-empty messages are logged, with a fixed prefix. The dialog cannot be cancelled,
		// so its OK button is the only way out, and it finishes the activity.
		if(msg != null && msg.length() > 0)
		    mDb.logErr("Okno wizyty odbyte: " + msg);
		// dialog
		new AlertDialog.Builder(this)
				.setCancelable(false)
				.setMessage(
						mRes.getString(R.string.data_error_contact_admin))
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								dialog.dismiss();
								finish();
							}
						}).create().show();
	}
	
	/**
	 * Column indexes and colours are looked up once in the constructor and reused for every row,
	 * so the cursor must keep the same columns for the adapter's lifetime.
	 */
	private class MainAdapter extends ResourceCursorAdapter
	{
		private int mColumnIndexLocation;
		private int mColumnIndexTown;
		private int mColumnIndexStreet;
		private int mColumnIndexStreetNo;
		private int mColumnIndexFlatNo;
		private int mColumnIndexStatus;
		private int mColumnIndexValidated;
        private int mColumnIndexHasDoc;
        private int mColumnIndexHasOrder;
		private int mColumnIndexStartDate;
		private int mColumnIndexEditDate;
		private int mColumnIndexProjectName;
		private int mColorNotSent;
		private int mColorSent;
        private int mColorSendingProblem;
		private int mColorNotValidated;
		private int mColorNoCorrect;
		private int mLayout;
		private boolean mWithProject;
		
		public MainAdapter(Context context, int layout, Cursor c, boolean autoRequery, boolean withProjectName)
		{
			super(context, layout, c, autoRequery);
			
			mWithProject = withProjectName;
			mLayout = layout;
			
			// kolumny
			mColumnIndexLocation = c.getColumnIndex("location");
			mColumnIndexTown = c.getColumnIndex("town");
			mColumnIndexStreet = c.getColumnIndex("street");
			mColumnIndexStreetNo = c.getColumnIndex("street_no");
			mColumnIndexFlatNo = c.getColumnIndex("flat_no");
			mColumnIndexStatus = c.getColumnIndex("status");
			mColumnIndexValidated = c.getColumnIndex("validated");
            mColumnIndexHasDoc = c.getColumnIndex("has_doc");
            mColumnIndexHasOrder = c.getColumnIndex("has_order");
			mColumnIndexStartDate = c.getColumnIndex("start_date");
			mColumnIndexEditDate = c.getColumnIndex("edit_date");
			if(mWithProject) {
				// Only looked up when project names are shown; otherwise the index stays 0, and
				// bindView never reads it.
				mColumnIndexProjectName = c.getColumnIndex("project");
			}
			mColorNotSent = context.getResources().getColor(R.color.color_past_visits_list_background);
			mColorSent = context.getResources().getColor(R.color.color_past_visits_list_background_sent);
            mColorSendingProblem = context.getResources().getColor(R.color.color_past_visits_list_background_problem);
			mColorNotValidated = context.getResources().getColor(R.color.color_past_visits_list_background_not_validated);
			mColorNoCorrect = context.getResources().getColor(R.color.color_header_bar_background_dev); // not used
		}
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
            LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = li.inflate(mLayout, parent, false);
            // Row views are only recycled within this adapter, so hiding the project name once
            // when the view is created is enough.
            if(!mWithProject) {
            	v.findViewById(R.id.visitListItemTVProjName).setVisibility(View.GONE);
            }
            return v;
		}
			
		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			final TextView tvLocationName = (TextView) view.findViewById(R.id.visitListItemTVLocName);
			final TextView tvLocationAddr = (TextView) view.findViewById(R.id.visitListItemTVLocAddr);
            final LinearLayout llSideInfo = (LinearLayout) view.findViewById(R.id.visitListItemLLSideInfo);
            final TextView tvDoc = (TextView) view.findViewById(R.id.visitListItemTVDoc);
            final TextView tvOrder = (TextView) view.findViewById(R.id.visitListItemTVOrder);
            final TextView tvTime = (TextView) view.findViewById(R.id.visitListItemTVTime);
			
			// nazwa lokalizacji
			StringBuilder sBuilder = new StringBuilder();
			// The address is the town, then ", street" only when the street is non-empty, then the
			// street and flat numbers if positive. For example, town "A", street "B", number 12,
			// flat 3 gives "A, B 12 m.3". With an empty street, both numbers are skipped.
			sBuilder.append(cursor.getString(mColumnIndexTown));
			String street = cursor.getString(mColumnIndexStreet);
			if(street != null && street.length() > 0)
			{
				sBuilder.append(", ");
				sBuilder.append(street);
                int no = cursor.getInt(mColumnIndexStreetNo);
                if(no > 0) {
                    sBuilder.append(" " + no);
                }
				no = cursor.getInt(mColumnIndexFlatNo);
				if(no > 0) {
					sBuilder.append(" m.");
					sBuilder.append(no);
				}
			}
			tvLocationName.setText(cursor.getString(mColumnIndexLocation));
			tvLocationAddr.setText(sBuilder.toString());
			
			if(mWithProject) {
				final TextView tvProjectName = (TextView) view.findViewById(R.id.visitListItemTVProjName);
				tvProjectName.setText(cursor.getString(mColumnIndexProjectName));
			}
			
			int status = cursor.getInt(mColumnIndexStatus);
			int validated = cursor.getInt(mColumnIndexValidated);
			
			// kolor w zaleznosci od statusu
			if(validated == 0) {
				view.setBackgroundColor(mColorNotValidated);
			}
			else if(status == VisitReport.STATUS_DONE) {
				view.setBackgroundColor(mColorNotSent);
			}
            else if(status == VisitReport.STATUS_PROBLEM_SENDING)
            {
                view.setBackgroundColor(mColorSendingProblem);
            }
			else {
				view.setBackgroundColor(mColorSent);
			}

            // zamowienie i dokument
            // if has_doc and has_order - 2 icons at right side
            int has_doc = cursor.getInt(mColumnIndexHasDoc);
            int has_order = cursor.getInt(mColumnIndexHasOrder);
            boolean b_has_doc = false;
            boolean b_has_order = false;
            // Only the value 1 counts as present. Every visibility is set explicitly on each bind
            // because recycled rows keep their previous state.
            if(has_doc == 1)
                b_has_doc = true;
            if(has_order == 1)
                b_has_order = true;
            if(b_has_doc || b_has_order) {
                llSideInfo.setVisibility(View.VISIBLE);
                // doc
                tvDoc.setVisibility(b_has_doc ? View.VISIBLE : View.GONE);
                // order
                tvOrder.setVisibility(b_has_order ? View.VISIBLE : View.GONE);
            } else {
                llSideInfo.setVisibility(View.GONE);
            }

            // czas
            tvTime.setVisibility(View.GONE);
            // The time is hidden first for the same recycling reason. It is shown only in
            // single-project mode when the selected project's options enable it; the duration is
            // edit_date minus start_date, handed to formatTime as milliseconds.
            if(!mAllProjects) {
                if (App.getSelectedProject().options.showProjectReportWorkTime) {
                    tvTime.setVisibility(View.VISIBLE);

                    long workTime = cursor.getLong(mColumnIndexEditDate) - cursor.getLong(mColumnIndexStartDate);
                    tvTime.setText("" + formatTime(workTime));
                }
            }
		}		
	}

    /**
     * Converts milliseconds to "HH:MM", dropping seconds, with hours not wrapped at 24. For
     * example, 5430000 ms is 5430 s, which gives 1 hour and a remainder of 1830 s, or 30 minutes,
     * so the result is "01:30".
     */
    public final String formatTime(long time) {
        long sec = time / 1000L;

        long hr = sec / 3600;
        long rem = sec % 3600;
        long mn = rem / 60;

        return String.format("%02d:%02d", hr, mn);
    }
}
