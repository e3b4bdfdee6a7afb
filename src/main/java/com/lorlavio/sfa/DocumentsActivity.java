/*
 * Lists the documents created so far, either for the currently selected project or, when the
 * activity is started with the "all_projects" extra, for every project, and shows counts of sent
 * and not-sent documents in the header. onCreate reads that flag, binds the views, fills the list
 * through one of two populate methods and then updates the header. Both populate methods replace
 * the one shared cursor mCursor, which onDestroy closes. Tapping a row opens VisitActivity for
 * that row's location, after first selecting the row's project in all-projects mode, and the list
 * and counts are reloaded when VisitActivity returns. MainAdapter draws each row and colours it by
 * send status.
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
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.lorlavio.sfa.data.DBAdapter;
import com.lorlavio.sfa.datadefs.VisitReport;

public class DocumentsActivity extends Activity {

    /**
     * Marks the VisitActivity launch, so onActivityResult reloads the list only when that screen
     * returns.
     */
    private static final int REQUEST_CODE_VISIT = 1;

    private DBAdapter mDb;
    /**
     * The cursor that currently backs the list. This activity owns it: each populate method closes
     * the old one before querying again, and onDestroy closes the last one.
     */
    private Cursor mCursor;
    private Resources mRes;
    private ListView mListView;
    private TextView mTVSentDocumentsNo;
    private TextView mTVNotSentDocumentsNo;
    /**
     * Set once in onCreate. It picks the query and row layout, and decides whether a tap must
     * change the selected project first.
     */
    private boolean mAllProjects;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.registerExceptionHandler(this);

        mRes = getResources();
        setContentView(R.layout.activity_documents);

        //pobierz parametry startowe
        Intent intent = getIntent();
        // Defaults to false when the extra is absent, so a plain start shows only the selected
        // project's documents.
        mAllProjects = intent.getBooleanExtra("all_projects", false);

        mDb = App.getInstance().getDb();

        //tytul ekranu
        TextView tvBtnText = (TextView) findViewById(R.id.headerBarTVScreenName);
        tvBtnText.setText(R.string.created_documents);

        mTVSentDocumentsNo = (TextView) findViewById(R.id.documentsListTVSentDocumentsNo);
        mTVNotSentDocumentsNo = (TextView) findViewById(R.id.documentsListTVNotSentDocumentsNo);

        mListView = (ListView) findViewById(R.id.documentsListList);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // In all-projects mode the rows span several projects, so the tapped row's project
                // becomes the selected one before VisitActivity opens. A result of 0 means the row
                // could not be read; the error dialog then shows and VisitActivity is not started.
                if (mAllProjects) {
                    int projId = getProjectFromPosition(position);
                    if (projId > 0) {
                        //wybierz projekt
                        App.setSelectedProject(projId);
                    }
                    else {
                        dataError("nie mozna pobrac projektu z listy!");
                        return;
                    }
                }
                Intent i = new Intent(DocumentsActivity.this, VisitActivity.class);
                //nadaj parametry dla nowego kontekstu
                i.putExtra(VisitActivity.EXTRA_LOC_ID, (int) id);
                startActivityForResult(i, REQUEST_CODE_VISIT);
            }
        });

        if (mAllProjects) {
            populateListViewWithAllProjects();
        } else {
            populateListView();
        }

        // Runs after the list is filled; the counts always use App.getSelectedProjectId(),
        // whichever list mode is active.
        updateHeader();

    }

    @Override
    public void onDestroy() {

        // The adapter still refers to this cursor, but the activity is being torn down, so nothing
        // reads it afterwards.
        if (mCursor != null) {
            mCursor.close();
        }

        mCursor = null;

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // dzialanie po wykonaniu aktywnosci wywolanej wczesniej w DocumentsActivity
        switch (requestCode) {

            case REQUEST_CODE_VISIT:

                // Reloads whatever the resultCode is, because the visit screen may have added
                // documents or changed their status.
                if (mAllProjects) {
                    populateListViewWithAllProjects();
                } else {
                    populateListView();
                }
                updateHeader();
                break;

            default:
                break;
        }
    }

    /**
     * Runs a fresh all-projects query instead of reading mCursor, and takes the row at the same
     * index as the list position. This relies on the query returning rows in the same order as the
     * displayed list. It returns 0 when the position check or moveToPosition fails, and the cursor
     * is closed before returning in every case.
     */
    private int getProjectFromPosition(int position) {

        Cursor projectsCursorAll = mDb.getDocumentsAllProjectsCursor();
        int projId = 0;

        //przejdz do wskazanego wiersza
        if (position >= 0 && position <= projectsCursorAll.getCount())
            if (projectsCursorAll.moveToPosition(position))
                projId = projectsCursorAll.getInt(projectsCursorAll.getColumnIndex("proj_id"));

        projectsCursorAll.close();
        return projId;
    }

    private void updateHeader() {

        // Concatenating with "" turns each count into text for setText.
        mTVSentDocumentsNo.setText("" + mDb.getNumberOfSentDocuments(App.getSelectedProjectId()));
        mTVNotSentDocumentsNo.setText("" + mDb.getNumberOfNotSentDocuments(App.getSelectedProjectId()));

    }

    /**
     * Shows only the selected project's documents, using the row layout without a project name.
     * autoRequery is false, so the list changes only when this method runs again.
     */
    private void populateListView() {

        if (mCursor != null)
            mCursor.close();

        mCursor = mDb.getDocumentsCursor(App.getSelectedProjectId());

        //zastosuj MainAdapter
        MainAdapter adapter = new MainAdapter(this, R.layout.list_item_documents, mCursor, false, false);
        mListView.setAdapter(adapter);
    }

    /**
     * Same as populateListView, but over all projects, with the layout that has a project-name
     * field and withProj set to true.
     */
    private void populateListViewWithAllProjects() {

        if (mCursor != null)
            mCursor.close();

        mCursor = mDb.getDocumentsAllProjectsCursor();

        //zastosuj MainAdapter
        MainAdapter adapter = new MainAdapter(this, R.layout.list_item_documents_w_proj, mCursor, false, true);
        mListView.setAdapter(adapter);

    }

    /**
     * Cursor adapter whose column indexes are resolved once in the constructor from the cursor
     * passed in. It must therefore only be used with cursors that have those columns, and
     * "project" as well when withProj is true.
     */
    private class MainAdapter extends ResourceCursorAdapter {

        private int mLayout;

        private int mColumnIndexLocation;
        private int mColumnIndexProjectName;
        private int mColumnIndexTown;
        private int mColumnIndexStreet;
        private int mColumnIndexStreetNo;
        private int mColumnIndexFlatNo;
        private int mColumnIndexStatus;
        private int mColumnIndexDocNo;
        private int mColumnIndexGrossAmount;

        private int mColorNotSent;
        private int mColorSent;
        private int mColorSendingProblem;

        private boolean mWithProject;

        /**
         * Caches the column indexes and the three status background colours, so bindView does no
         * lookups for each row.
         */
        public MainAdapter(final Context context, final int layout, final Cursor c, final boolean autoRequery, final boolean withProj) {
            super(context, layout, c, autoRequery);

            mWithProject = withProj;

            mLayout = layout;

            mColumnIndexLocation = c.getColumnIndex("location");

            mColumnIndexTown = c.getColumnIndex("town");
            mColumnIndexStreet = c.getColumnIndex("street");
            mColumnIndexStreetNo = c.getColumnIndex("street_no");
            mColumnIndexFlatNo = c.getColumnIndex("flat_no");

            mColumnIndexStatus = c.getColumnIndex("status");

            mColumnIndexDocNo = c.getColumnIndex("doc_number_full");
            mColumnIndexGrossAmount = c.getColumnIndex("gross");

            // The "project" column is looked up only for the all-projects cursor. Otherwise its
            // index stays 0 and bindView never reads it.
            if (mWithProject) {
                mColumnIndexProjectName = c.getColumnIndex("project");
            }

            mColorNotSent = context.getResources().getColor(R.color.color_past_visits_list_background);
            mColorSent = context.getResources().getColor(R.color.color_past_visits_list_background_sent);
            mColorSendingProblem = context.getResources().getColor(R.color.color_past_visits_list_background_problem);

        }

        @Override
        public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {

            // Inflates the layout passed to the constructor without attaching it, because the
            // ListView adds the view itself; parent only supplies the layout params.
            final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View view = inflater.inflate(mLayout, parent, false);

            return view;
        }

        @Override
        public void bindView(final View view, final Context context, final Cursor cursor) {

            //elementy GUI
            TextView tvDocNo = (TextView) view.findViewById(R.id.documentsListItemTVDocNo);
            TextView tvAmount = (TextView) view.findViewById(R.id.documentsListItemTVAmount);
            TextView tvLocName = (TextView) view.findViewById(R.id.documentsListItemTVLocName);
            TextView tvLocAddress = (TextView) view.findViewById(R.id.documentsListItemTVLocAddr);

            //zbuduj adres lokalizacji
            StringBuilder addrSB = new StringBuilder();
            String s = cursor.getString(mColumnIndexTown);
            addrSB.append(s);
            s = cursor.getString(mColumnIndexStreet);
            if (s != null && s.length() > 0) {
                addrSB.append(", ");
                addrSB.append(s);
                int i = cursor.getInt(mColumnIndexStreetNo);
                if (i > 0) {
                    addrSB.append(" " + i);
                }
                i = cursor.getInt(mColumnIndexFlatNo);
                if (i > 0) {
                    addrSB.append(" m.");
                    addrSB.append(i);
                }
            }

            tvDocNo.setText(cursor.getString(mColumnIndexDocNo));
            // The gross amount is shown as the cursor's text followed by " PLN".
            tvAmount.setText(cursor.getString(mColumnIndexGrossAmount) + " PLN");
            tvLocName.setText(cursor.getString(mColumnIndexLocation));
            tvLocAddress.setText(addrSB.toString());

            // The project-name view exists only in the all-projects row layout, so it is looked up
            // only in that mode.
            if (mWithProject) {
                TextView tvProjectName = (TextView) view.findViewById(R.id.documentsListItemTVProjName);
                tvProjectName.setText(cursor.getString(mColumnIndexProjectName));
            }

            // STATUS_DONE gets the not-sent colour, STATUS_PROBLEM_SENDING gets the problem
            // colour, and any other status gets the sent colour. The background is set on every
            // bind because list views are recycled and would otherwise keep a previous row's
            // colour.
            int status = cursor.getInt(mColumnIndexStatus);

            if (status == VisitReport.STATUS_DONE) {
                view.setBackgroundColor(mColorNotSent);
            } else if (status == VisitReport.STATUS_PROBLEM_SENDING) {
                view.setBackgroundColor(mColorSendingProblem);
            } else {
                view.setBackgroundColor(mColorSent);
            }
        }
    }


    /**
     * Logs a non-empty message through DBAdapter with a screen prefix, then shows a non-cancelable
     * dialog whose OK button closes this activity.
     */
    private void dataError(final String logMessage) {

        if (logMessage != null && logMessage.length() > 0)
            mDb.logErr("Okno listy dokumentów: " + logMessage);

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false)
                .setMessage(mRes.getString(R.string.data_error_contact_admin))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        finish();
                    }
                });
        builder.create().show();
    }

}
