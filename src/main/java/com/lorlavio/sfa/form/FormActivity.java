/*
 * Hosts the form editing screen for one project, location and report. onCreate reads the ids,
 * read-only flag and data type from the intent, loads need_update from the visit report, and
 * attaches a FormFragment carrying the same values unless one was already restored under its tag.
 * Save validates the form, may ask about WZ printing for gratis or POS data, writes the form
 * through FormWriter and returns RESULT_OK with a list position and a validated flag. Cancel and
 * back only warn about unsaved changes. The fragment is set in onCreate, and onStart,
 * isScannerEnabled and every button handler call into it.
 */
package com.lorlavio.sfa.form;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorlavio.sfa.App;
import com.lorlavio.sfa.R;
import com.lorlavio.sfa.data.DBAdapter;
import com.lorlavio.sfa.datadefs.Project;
import com.lorlavio.sfa.datadefs.ProjectOptions;
import com.lorlavio.sfa.datadefs.VisitReport;

public class FormActivity extends FragmentActivity {

    protected int idProject;
    protected int idLocalization;
    protected int idReport;
    /**
     * Copied from the stored visit report's need_update; it stays 0 when no report exists, which
     * selects the three-argument FormWriter in saveAndFinish.
     */
    protected int needUpdate;
    /**
     * One of the FormFragment DATA_ constants, or -1 when the intent lacks it. It picks the header
     * title and the WZ prompt, and it is passed to writeForm.
     */
    protected int dataType;
    protected boolean readOnly;
    private boolean isUserAction;
    private DBAdapter mDb;

    protected FormFragment formFragment;

    public static final String FRAGMENT_FORM = "fragment_form";
    public static final String FRAGMENT_FORM_TEMP_SAVED = "fragment_form_temp_saved_";

    public static final String TAG = "FormActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        App.registerExceptionHandler(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_form);

        Intent intent = getIntent();
        this.idProject = intent.getIntExtra(FormFragment.EXTRA_ID_PROJECT, 0);
        this.idLocalization = intent.getIntExtra(FormFragment.EXTRA_ID_LOCALIZATION, 0);
        this.idReport = intent.getIntExtra(FormFragment.EXTRA_ID_REPORT, 0);
        this.readOnly = intent.getBooleanExtra(FormFragment.EXTRA_READ_ONLY, false);
        this.dataType = intent.getIntExtra(FormFragment.EXTRA_DATA_TYPE, -1);

        // Only forwarded into the fragment's arguments; this class uses it nowhere else.
        int listviewPosition = intent.getIntExtra(FormFragment.EXTRA_LIST_POSITION, 0);

        mDb = App.getInstance().getDb();
        VisitReport visitReport = mDb.getVisitReport(idProject, idLocalization, idReport);
        if (visitReport != null) {
            needUpdate = visitReport.need_update;
        }

        // Runs after setContentView and after dataType is read, because it uses both.
        setupHeader();

        FragmentManager fragmentManager = getSupportFragmentManager();

        // After a configuration change the FragmentManager restores the fragment under this tag,
        // so a new one is built and added only when none is found.
        formFragment = (FormFragment) fragmentManager.findFragmentByTag(FRAGMENT_FORM);

        if (formFragment == null) {
            formFragment = new FormFragment();

            Bundle bundle = new Bundle();
            bundle.putInt(FormFragment.EXTRA_ID_PROJECT, idProject);
            bundle.putInt(FormFragment.EXTRA_ID_LOCALIZATION, idLocalization);
            bundle.putInt(FormFragment.EXTRA_ID_REPORT, idReport);
            bundle.putBoolean(FormFragment.EXTRA_READ_ONLY, readOnly);
            bundle.putInt(FormFragment.EXTRA_DATA_TYPE, dataType);
            bundle.putInt(FormFragment.EXTRA_LIST_POSITION, listviewPosition);

            formFragment.setArguments(bundle);

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.fragmentPlaceholder, formFragment, FRAGMENT_FORM);
            fragmentTransaction.commit();
        }

        Button saveBtn = (Button) findViewById(R.id.saveBtn);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSave();
            }
        });

        // Read-only mode only disables saving; cancel and back still work.
        if (this.readOnly) {
            saveBtn.setEnabled(false);
        }

        Button cancelBtn = (Button) findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCancel();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs after the fragment was attached in onCreate. The button is only ever made visible
        // here and never hidden, so otherwise it keeps the layout's visibility.
        Button scanBtn = (Button) findViewById(R.id.scanBtn);

        if (isScannerEnabled()) {
            scanBtn.setVisibility(View.VISIBLE);
            scanBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    formFragment.onScanBarcode();
                }
            });
        }
    }

    private boolean isScannerEnabled() {

        // The form is checked for null before use, and the project comes from
        // App.getSelectedProject rather than being looked up by idProject.
        Form form = formFragment.getForm();
        Project project = App.getSelectedProject();
        ProjectOptions projectOptions = null;

        if (project != null) {
            projectOptions = project.options;
        }

        return (form != null) &&
                (form.hasItemGroupsWithEans()) &&
                (projectOptions != null) &&
                (projectOptions.products_scanner);
    }

    protected void onSave() {
        isUserAction = true;
        boolean validated;

        Form form = formFragment.getForm();

        // An invalid form is highlighted, and the dialog lets the user go back or save an
        // unvalidated working copy.
        if (!form.isValid()) {
            formFragment.highlightInvalidData();
            displayNotValidatedDialog();
        } else {

            // If either id is 0, a valid form is neither saved nor closed, and the click does
            // nothing.
            if ((idProject != 0) && (idLocalization != 0)) {

                // project.options is read only when dataType is DATA_GRATIS or DATA_POS, because
                // the && stops at the dataType test otherwise.
                Project project = App.getProject(idProject);
                // Asks only for gratis with gratisWZ or POS with posWZ, and only when the form
                // has item groups with quantities.
                boolean askBeforeSave = false;

                // pytaj tylko dla zestawow towarow formularzy/ankiet
                if ((dataType == FormFragment.DATA_GRATIS) && project.options.gratisWZ && formFragment.getForm().hasItemGroupsWithQuantity()) {
                    // For example, DATA_GRATIS with gratisWZ set and quantity groups in the form
                    // asks first, while DATA_POS needs posWZ instead.
                    askBeforeSave = true;
                } else if ((dataType == FormFragment.DATA_POS) && project.options.posWZ && formFragment.getForm().hasItemGroupsWithQuantity()) {
                    askBeforeSave = true;
                }

                if (askBeforeSave) {
                    askBeforeSaveWhenPrintWzEnabled();
                } else {
                    validated = true;
                    saveAndFinish(validated);
                }
            }
        }
    }

    /**
     * Yes saves as validated and finishes. No, or back while the dialog is open, only closes the
     * dialog and leaves the form open and unsaved.
     */
    protected void askBeforeSaveWhenPrintWzEnabled() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setMessage(getString(R.string.message_should_print_wz))
                .setCancelable(true)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        saveAndFinish(true);
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    protected void saveAndFinish(boolean validated) {
        // gdy nie bylo jeszcze zapisane to zapisuj jako nowe
        FormWriter formWriter = null;

        // needUpdate 0 uses the three-argument constructor with 0 as its last argument; any other
        // value uses the two-argument one.
        if (needUpdate == 0) {
            formWriter = new FormWriter(idProject, idLocalization, 0);
        } else {
            formWriter = new FormWriter(idProject, idLocalization);
        }

        // A failed write shows the error dialog, whose OK closes the activity without a result.
        try {
            formWriter.writeForm(formFragment.getForm(), dataType);
        } catch (Exception e) {
            displayDataErrorDialog(e);

            Log.e(TAG, "saveAndFinish, exception: " + e.getMessage());
            // Returning here keeps setResult and finish from running while the error dialog is
            // showing.
            return;
        }

        Intent intent = new Intent();
        // The result extras are the fragment's first visible list position and the validated flag,
        // which is false for a working copy saved from the not-validated dialog.
        intent.putExtra("listview_pos", formFragment.getFirstVisiblePosition());
        intent.putExtra("data_validated", validated);
        setResult(RESULT_OK, intent);
        finish();
    }

    protected void saveAsTemp() {
        // Always uses the two-argument FormWriter and neither finishes nor sets a result; on
        // failure the error dialog's OK still finishes the activity.
        FormWriter formWriter = new FormWriter(idProject, idLocalization);

        try {
            formWriter.writeForm(formFragment.getForm(), dataType);
        } catch (Exception e) {
            displayDataErrorDialog(e);

            Log.e(TAG, "saveAsTemp, exception: " + e.getMessage());
        }
    }

    @Override
    protected void onPause() {

        super.onPause();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // isUserAction is set in onSave and onBackPressed and cleared again each time the activity
        // resumes.
        isUserAction = false;
    }

    private void displayNotValidatedDialog() {

        Resources res = getResources();
        String dialogMsg = res.getString(R.string.enter_highlighted_data_or_save_as_working_copy);

        // Not cancelable, so the user has to pick one of the two buttons.
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(dialogMsg)
                .setPositiveButton(R.string.back_to_survey, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.save_working_copy, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // This path saves without the id check and the WZ prompt that onSave
                        // applies to valid forms.
                        boolean validated = false;
                        saveAndFinish(validated);
                    }
                })
                .create()
                .show();
    }

    protected void displayDataErrorDialog(Exception e) {

        String errMsg = e.getMessage();
        // A null message skips the database log, but the dialog still shows.
        if (errMsg != null) {
            App.getInstance().getDb().logErr("Formularz: " + errMsg);
        }

        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(getResources().getString(R.string.data_error_contact_admin))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // finish without setResult leaves the result at the Activity default,
                        // RESULT_CANCELED.
                        finish();
                    }
                })
                .create()
                .show();
    }

    protected void onCancel() {
        // Sends the cancel button through the same unsaved-changes check as the back key.
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so finish is the only way this screen closes from
        // back. An unchanged form finishes at once; a changed one asks first.
        isUserAction = true;

        Form form = formFragment.getForm();
        boolean showDialog = form.isChanged();

        if (showDialog) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder
                    .setMessage(R.string.unsaved_changes)
                    .setCancelable(true)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            // Yes discards the changes by finishing without writing, and No keeps
                            // the user on the form.
                            finish();
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).create().show();
        } else {
            finish();
        }
    }

    // header title depends on the form data type
    protected void setupHeader() {

        // 0 means no title was chosen. Resource ids are positive, so the check below passes only
        // when a case matched.
        int stringResId = 0;

        // Types without a case, such as DATA_LOCALIZATION or the -1 default, keep the layout's title.
        switch (dataType) {
            case FormFragment.DATA_QUESTIONAIRE:
                stringResId = R.string.questionaire;
                break;
            case FormFragment.DATA_PRODUCTS:
                stringResId = R.string.products;
                break;
            case FormFragment.DATA_GRATIS:
                stringResId = R.string.gratis;
                break;
            case FormFragment.DATA_POS:
                stringResId = R.string.pos;
                break;
            default:
                break;
        }

        if (stringResId > 0) {
            TextView screenNameTextView = (TextView) findViewById(R.id.headerBarTVScreenName);
            screenNameTextView.setText(stringResId);
        }
    }

}
