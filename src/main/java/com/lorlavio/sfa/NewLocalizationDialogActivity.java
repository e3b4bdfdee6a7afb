/*
 * Shows a non-cancelable form dialog, hosted by this activity, that creates a localization or
 * edits the one whose id arrives under LOC_ID. onCreate loads or blanks mLoc and builds the line
 * naming the projects that will hold it. createAllFields then adds one row per field of the
 * selected project, in that project's order, each prefilled from mLoc. The save button runs
 * saveLocalization, which copies the widgets back into mLoc and checks required fields and
 * formats; any failure rebuilds every row with gaps highlighted. On success it writes the selected
 * project, copies shared data to other projects already holding the localization, creates it in
 * ticked extra projects, and finishes.
 */
package com.lorlavio.sfa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlavio.sfa.data.DBAdapter;
import com.lorlavio.sfa.datadefs.BasicEntity;
import com.lorlavio.sfa.datadefs.Field;
import com.lorlavio.sfa.datadefs.Localization;
import com.lorlavio.sfa.datadefs.Project;
import com.lorlavio.sfa.datadefs.ProjectField;
import com.lorlavio.sfa.env.EnvParams;
import com.lorlavio.sfa.validator.Nip;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NewLocalizationDialogActivity extends Activity {
    /**
     * Intent extra key read in onCreate. A nonzero int selects edit mode for that localization in
     * the selected project, and 0 or a missing extra means a new one. saveLocalization reuses the
     * same key for the result extra that carries a negative new id.
     */
    public static String LOC_ID = "loc_id";
    /**
     * Intent extra key. When true, the rows are built with empty required fields highlighted from
     * the start, and a required tax number that fails Nip.isValid is highlighted as well.
     */
    public static String MARK_INVALID_DATA = "mark_invalid_data";

    private DBAdapter mDb;

    /**
     * The form's own dialog. It is null only until onCreate builds it, which is why the error and
     * discard paths check it before dismissing.
     */
    private AlertDialog mDialog;
    /**
     * Set only when a nonzero LOC_ID is passed. It changes the button text and title, lets
     * project-disabled fields lock filled widgets, skips the discard prompt on cancel, and turns
     * on syncing to other projects on save.
     */
    private boolean mItIsEdit;
    /**
     * Starts from the intent extra and is forced to true by reloadLayoutDisplayMissingDataDialog,
     * so after any failed save every rebuilt row highlights empty required values.
     */
    private boolean mMarkInvalidData;
    /**
     * Receives one row per field in createAllFields. insertLongEditTextGroup returns child indexes
     * into it, and insertStreetNoCheckboxGroup inserts at such an index to place its row before
     * the description row.
     */
    private LinearLayout mInnerLayout;
    /**
     * Set when a project field code has no Field definition in the database; onCreate then shows a
     * data error once the dialog is visible.
     */
    private boolean mCreationError;
    /**
     * Holds the comma-separated names of the projects that will receive the localization;
     * useNewlySetProjects rewrites it after every change of the ticks.
     */
    private TextView mNewLocalizDialogTVProjects;
    /**
     * Projects, other than the selected one, that allow new localizations and do not already hold
     * this one. Each entry carries a tick that onProjectsClicked toggles and that
     * useNewlySetProjects and saveLocalization read.
     */
    private List<SelectableProject> mAdditionalProjects = new ArrayList<>();
    private Resources mRes;
    /**
     * Ids of the projects already holding the localization in edit mode, or just the selected
     * project's id for a new one. Used both for the project line text and for syncing edits.
     */
    private int[] mProjectsWithLocalization;
    /**
     * Index of the town picked in the similar-town dialog. useNewlySetTown reads it together with
     * mSimilarTowns, so it is reset whenever that array is replaced.
     */
    private int mSelectedSimilarTownIndex;
    private BasicEntity[] mSimilarTowns;

    /**
     * Every widget field stays null unless the selected project lists the matching field code, so
     * later code checks them for null. The name and city edits are the exception: saveLocalization
     * uses them directly, and onCreate raises a data error when either row was not built. The
     * fields are reassigned on each createAllFields call, so listeners and saveLocalization always
     * reach the current rows.
     */
    private TextView mTVnazwa_lokalizacji;
    private EditText mETnazwa_lokalizacji;
    private TextView mTVnumer_lokalizacji_klienta;
    private EditText mETnumer_lokalizacji_klienta;
    private TextView mTVadres_nr_lok;
    private EditText mETadres_nr_lok;
    private TextView mTVadres_numer_domu;
    private EditText mETadres_numer_domu;
    private TextView mTVadres_opis;
    private EditText mETadres_opis;
    private TextView mTVkategoria_lokalizacji;
    private Spinner mSPkategoria_lokalizacji;
    private Cursor mLocCatsCursor;
    private TextView mTVtyp_lokalizacji;
    private Spinner mSPtyp_lokalizacji;
    private Cursor mLocTypesCursor;
    private Cursor mNetworksCursor;
    private TextView mTVsiec;
    private Spinner mSPsiec;
    private TextView mTVnotatka;
    private EditText mETnotatka;
    private TextView mTVadres_kod;
    private EditText mETadres_kod;
    private TextView mTVwojewodztwo;
    private Spinner mSPwojewodztwo;
    private Cursor mProvincesCursor;
    private TextView mTVpowiat;
    private Spinner mSPpowiat;
    private Cursor mSubprovincesCursor;
    private TextView mTVregion;
    private Spinner mSPregion;
    private Cursor mRegionsCursor;
    private TextView mTVadres_ulica;
    private EditText mETadres_ulica;
    private TextView mTVpodregion;
    private Spinner mSPpodregion;
    private Cursor mSubregionsCursor;
    private TextView mTVnip;
    private EditText mETnip;
    private TextView mTVadres_miasto;
    private EditText mETadres_miasto;
    private TextView mTVosoba;
    private EditText mETosoba;
    private TextView mTVtelefon;
    private EditText mETtelefon;
    private TextView mTVemail;
    private EditText mETemail;

    /**
     * Each flag becomes true when its row is built for a field the project marks required, and
     * saveLocalization's missing-field check reads it. The house-number and description flags are
     * also switched by the no-street-number checkbox. Name and city have no flag because
     * saveLocalization checks them unconditionally.
     */
    private boolean mRequired_nip;
    private boolean mRequired_numer_lokalizacji_klienta;
    private boolean mRequired_typ_lokalizacji;
    private boolean mRequired_kategoria_lokalizacji;
    private boolean mRequired_region;
    private boolean mRequired_powiat;
    private boolean mRequired_adres_nr_lok;
    private boolean mRequired_adres_numer_domu;
    private boolean mRequired_adres_opis;
    private boolean mRequired_siec;
    private boolean mRequired_notatka;
    private boolean mRequired_adres_kod;
    private boolean mRequired_wojewodztwo;
    private boolean mRequired_adres_ulica;
    private boolean mRequired_podregion;
    private boolean mRequired_osoba;
    private boolean mRequired_telefon;
    private boolean mRequired_email;

    /**
     * The localization being edited or created. It outlives rebuilds of the form, so new rows are
     * refilled from it, and saveLocalization copies every visible widget into it before checking
     * anything.
     */
    private Localization mLoc;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.registerExceptionHandler(this);
        mRes = getResources();
        // The adapter comes from App and is never opened or closed here; this activity closes only
        // the cursors it obtains from it.
        mDb = App.getInstance().getDb();

        // getIntExtra returns 0 when the extra is missing, so 0 also stands for the
        // new-localization case.
        int locId = getIntent().getIntExtra(LOC_ID, 0);
        if (locId != 0) {
            mLoc = mDb.getLocalization(App.getSelectedProjectId(), locId);
            mItIsEdit = true;
            // An edit id not found in the selected project shows the error dialog and returns
            // before any layout exists, which is why mDialog can still be null in dataError.
            if (mLoc == null) {
                dataError("Lokalizacja " + locId + " nieznaleziona w projekcie " + App.getSelectedProjectId());
                return;
            }
        } else {
            // A fresh localization starts with null free-text fields, so the edits start empty. It
            // has zero ids, so no spinner entry is preselected, and an empty client number.
            mLoc = new Localization();
            mLoc.street_no = null;
            mLoc.flat_no = null;
            mLoc.description = null;
            mLoc.zipcode = null;
            mLoc.taxno = null;
            mLoc.phone = null;
            mLoc.contact_person = null;
            mLoc.email = null;

            mLoc.id_network = 0;
            mLoc.id_localization_category = 0;
            mLoc.id_localization_type = 0;
            mLoc.client_localization_number = "";
            mLoc.id_province = 0;
            mLoc.id_subprovince = 0;
            mLoc.id_region = 0;
            mLoc.id_subregion = 0;
            mLoc.note = null;
        }

        // Read after mLoc is ready and before any row is built, because every row builder consults
        // it for highlighting.
        mMarkInvalidData = getIntent().getBooleanExtra(MARK_INVALID_DATA, false);

        // The inflated layout goes into an AlertDialog that cannot be cancelled, so back presses
        // and outside taps do not close it. Only the cancel label, a successful save and the error
        // paths dismiss it and finish the activity.
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.activity_new_localization_dialog, (ViewGroup) findViewById(R.id.newLocalizDialogLayout));
        mDialog = new AlertDialog.Builder(this).setView(view).create();
        mDialog.setCancelable(false);

        mInnerLayout = (LinearLayout) view.findViewById(R.id.newLocalizDialogInnerLayout);

        TextView newLocalizDialogTVProjectsHeader = (TextView) view.findViewById(R.id.newLocalizDialogTVProjectsHeader);
        mNewLocalizDialogTVProjects = (TextView) view.findViewById(R.id.newLocalizDialogTVProjects);
        ImageView newLocalizDialogIMGProjects = (ImageView) view.findViewById(R.id.newLocalizDialogIMGProjects);

        // In edit mode the database supplies every project that holds the localization; for a new
        // one only the selected project counts.
        if (mItIsEdit) {
            mProjectsWithLocalization = mDb.getProjectsWithLocalization(mLoc.id, false);
        } else {
            mProjectsWithLocalization = new int[] {(App.getSelectedProjectId())};
        }

        // The position of each project in this array becomes its key in the map below and is
        // compared with App.getSelectedProjectIndex().
        Project[] allProjects = App.getProjects();

        // przygotuj listę innych (poza aktualnie wybranym) projektów z funkcją 'nowy sklep'
        // do wyboru dla użytkownika (z pominięciem tych, w których juz ta lokalizacja wystepuje)
        Map<Integer, Project> projectsWithNewLocalization = new HashMap<>();
        // Keys are indexes into allProjects, not project ids, which is why the edit-mode check
        // further down converts the index back through allProjects.
        for (int i = 0; i < allProjects.length; i++) {
            Project project = allProjects[i];
            if (project.options.newLocalization) {
                projectsWithNewLocalization.put(i, project);
            }
        }
        // With one eligible project or none, no extra project can be offered, so the whole project
        // row is hidden. INVISIBLE keeps the row's space in the layout.
        if (projectsWithNewLocalization.size() <= 1) {
            // ukryj wiersz informacyjny o pozostałych projektach - nie ma pozostałych!
            newLocalizDialogTVProjectsHeader.setVisibility(View.INVISIBLE);
            mNewLocalizDialogTVProjects.setVisibility(View.INVISIBLE);
            newLocalizDialogIMGProjects.setVisibility(View.INVISIBLE);
        } else {
            // Example: eligible projects sit at indexes 0, 2 and 3, index 2 is selected, and
            // during an edit the localization already exists in the project at index 3. Only the
            // project at index 0 becomes an additional project.
            int selectedProjIndex = App.getSelectedProjectIndex();
            for(Map.Entry<Integer,Project> entry : projectsWithNewLocalization.entrySet()) {
                int projIndex = entry.getKey();
                Project project = entry.getValue();
                if (projIndex == selectedProjIndex) // aktualnie wybrany projekt - nie dodajemy do dodatkowych projektów,
                    continue;                       // ale jest na liście "wiersz informacyjny" jako "aktualnie wybrany"

                // poszukaj projektu projIndex wśród tych, w których lokalizacja juz jest - jesli nie ma, to uznaj projekt za dodatkowy,
                // czyli dodaj go do mAdditionalProjects
                boolean shopAlreadyInPoject = false;
                if (mItIsEdit) {
                    // mProjectsWithLocalization holds project ids, so the comparison goes through
                    // allProjects[projIndex].id rather than the index.
                    for (int projectId : mProjectsWithLocalization) {
                        if (projectId == allProjects[projIndex].id) {
                            shopAlreadyInPoject = true;
                            break;
                        }
                    }
                }

                if (shopAlreadyInPoject)
                    continue;

                // New entries start unticked, so no extra project receives the localization unless
                // the user ticks it.
                SelectableProject selProject = new SelectableProject(project);
                mAdditionalProjects.add(selProject);
            }
        }

        useNewlySetProjects(); // aktualnie wybrany + (w trybie edycji) juz istniejace w projektach;
                               // dodatkowe projekty: domyślnie odznaczone (użytkownik moze je zaznaczyć przyciskiem)

        if (mAdditionalProjects.size() == 0) {
            // With nothing to choose, the icon that opens the project picker is hidden as well.
            newLocalizDialogIMGProjects.setVisibility(View.INVISIBLE);
        }

        TextView newLocalizDialogTVCancel = (TextView) view.findViewById(R.id.newLocalizDialogTVCancel);
        newLocalizDialogTVCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelClicked(v);
            }
        });

        // Save runs the full validation in saveLocalization; on any failure the form dialog stays
        // open.
        Button newLocalizDialogBTAdd = (Button) view.findViewById(R.id.newLocalizDialogBTAdd);
        newLocalizDialogBTAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveLocalization();
            }
        });

        // Both modes share one layout; edit mode only relabels the button and the title.
        if (mItIsEdit) {
            newLocalizDialogBTAdd.setText(R.string.save);
            TextView newLocalizDialogTVTitle = (TextView) view.findViewById(R.id.newLocalizDialogTVTitle);
            newLocalizDialogTVTitle.setText(R.string.edit_shop_upcase);
        }

        // Rows must exist before the checks below, because createAllFields is what sets
        // mCreationError and the name and city references.
        createAllFields();

        // The dialog is shown before the error checks, so an error dialog appears on top of the
        // form.
        mDialog.show();

        // The message is null because createAllFields already logged each missing field
        // definition. The error dialog's OK dismisses the form as well and finishes.
        if (mCreationError) {
            dataError(null);
        }

        // nazwa i miejscowość muszą wystąpić wśród pól projektu
        if ((mETnazwa_lokalizacji == null) || (mETadres_miasto == null)) {
            // saveLocalization reads both edits and their labels without null checks, so a project
            // lacking either field ends here through the error dialog.
            dataError("Brak jednego z wymaganych pól (nazwa, miasto)");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Each spinner cursor still open is closed when the activity goes away. A null field means
        // that row was never built. The subprovince and subregion cursors may already have been
        // replaced by the listeners, which close the old ones themselves.
        if (mLocCatsCursor != null)
            mLocCatsCursor.close();
        if (mLocTypesCursor != null)
            mLocTypesCursor.close();
        if (mNetworksCursor != null)
            mNetworksCursor.close();
        if (mProvincesCursor != null)
            mProvincesCursor.close();
        if (mSubprovincesCursor != null)
            mSubprovincesCursor.close();
        if (mRegionsCursor != null)
            mRegionsCursor.close();
        if (mSubregionsCursor != null)
            mSubregionsCursor.close();
        super.onDestroy();
    }

    /**
     * Shows a multi-choice list of the additional projects. Each tick writes straight into its
     * SelectableProject, so changes apply as they are made, and OK refreshes the project line.
     * Returns at once when there is nothing to choose.
     */
    public void onProjectsClicked(View view) {
        // do nothing if there are no projects to choose from
        int positionsCount = mAdditionalProjects.size();
        if (positionsCount <= 0)
            return;

        // make a list of additional projects with their current selection
        final String[] aProjectPositions = new String[positionsCount];
        // The arrays are built in mAdditionalProjects order, so the which index in the click
        // callback points to the same entry of the list.
        final boolean[] aProjectSelections = new boolean[positionsCount];
        for (int i = 0; i < positionsCount; i++) {
            aProjectPositions[i] = mAdditionalProjects.get(i).project.name;
            aProjectSelections[i] = mAdditionalProjects.get(i).selected;
        }

        // display list of projects - that user can select a few
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.additionalProjects)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // The ticks were already stored by the multi-choice listener; OK only
                        // redraws the project line.
                        useNewlySetProjects();
                        dialogInterface.dismiss();
                    }
                })
                .setMultiChoiceItems(aProjectPositions, aProjectSelections, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        mAdditionalProjects.get(which).selected = isChecked;
                    }
                })
                .create();

        dialog.show();
    }

    /**
     * Returns true as soon as the name, street or city edit holds text or the network spinner is
     * away from position 0. Rows that were not built count as empty.
     */
    private boolean areAnyUnsavedData() { // sprawdza tylko kilka wybranych pól
        if (mETnazwa_lokalizacji != null) {
            if (mETnazwa_lokalizacji.getText().toString().length() > 0)
                return true;
        }

        if (mSPsiec != null) {
            // Position 0 is treated as no network chosen, matching the missing-field check in
            // saveLocalization.
            if (mSPsiec.getSelectedItemPosition() != 0)
                return true;
        }

        if (mETadres_ulica != null) {
            if (mETadres_ulica.getText().toString().length() > 0)
                return true;
        }

        if (mETadres_miasto != null) {
            if (mETadres_miasto.getText().toString().length() > 0)
                return true;
        }

        return false;
    }

    /**
     * Edits and empty new forms close at once. A new localization with name, network, street or
     * city filled asks first, and No leaves the form untouched.
     */
    public void onCancelClicked(View view) {
        // przy nowej lokalizacji z wprowadzonymi danymi dopytaj przed porzuceniem zmian
        if (!mItIsEdit && areAnyUnsavedData()) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.unsaved_changes)
                    .setCancelable(false)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                            if (mDialog != null)
                                mDialog.dismiss();
                            finish();
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                        }
                    })
                    .create()
                    .show();
        } else {
            // No prompt is needed here, so the form dialog is dismissed before finishing.
            mDialog.dismiss();
            finish();
        }
    }

    /**
     * Builds the start of the project line: the selected project first, then every other id in
     * mProjectsWithLocalization resolved through App.getProject. Every name is followed by ", ",
     * leaving a trailing separator for the caller to trim.
     */
    private StringBuilder useAlreadyExistingProjects() {
        StringBuilder projects = new StringBuilder();

        // dodaj aktualnie wybrany projekt
        projects.append(App.getSelectedProject().name);
        projects.append(", ");

        // dodaj projekty z mProjectsWithLocalization
        if (mProjectsWithLocalization.length > 0) {
            // The selected project id is skipped because its name was already placed first;
            // without this it would appear twice in edit mode.
            for (int i = 0; i < mProjectsWithLocalization.length; i++) {
                if (mProjectsWithLocalization[i] == App.getSelectedProjectId())
                    continue;
                projects.append(App.getProject(mProjectsWithLocalization[i]).name);
                projects.append(", ");
            }
        }

        return projects;
    }

    /**
     * Rewrites the project line from the existing projects plus the ticked ones. Example: selected
     * project A, existing in B and ticked C give "A, B, C, ", and removing the last two characters
     * gives "A, B, C". The buffer always holds at least the selected name and its separator, so
     * the trim never runs on fewer than two characters.
     */
    private void useNewlySetProjects() {
        StringBuilder projects = useAlreadyExistingProjects();

        // dodaj projekty wybrane przez użytkownika
        for (SelectableProject selProject : mAdditionalProjects) {
            // Ticked projects appear in mAdditionalProjects order, which comes from iterating a
            // HashMap in onCreate.
            if (selProject.selected) {
                projects.append(selProject.project.name);
                projects.append(", ");
            }
        }

        // usuń ostatni przecinek i spacje
        if (projects.length() > 0)
            projects.delete(projects.length() - 2, projects.length());

        // wyświetl listę projektów
        mNewLocalizDialogTVProjects.setText(projects);
    }

    /**
     * Walks the selected project's field list, so the project's field order is the row order. Each
     * known code creates fresh label and input widgets, prefills them from mLoc and sets its
     * required flag; unknown codes add nothing. Called from onCreate and again after each failed
     * save, once mInnerLayout has been emptied.
     */
    private void createAllFields() {
        for (ProjectField projField : App.getSelectedProject().fields) {
            // A field code with no Field row in the database is logged and skipped, and the flag
            // makes onCreate show a data error.
            Field field = mDb.getField(projField.code_name);
            if (field == null) {
                mDb.logErr("Okno 'Nowy sklep', tworz. nowej lokaliz.: W getFields brakuje pola, które występuje w Project.fields: " + projField.code_name);
                mCreationError = true;
                continue;
            }

            // Stays null except in the pass that builds the description row, where it holds that
            // row's index. The checkbox row is inserted only in that same pass, and only if the
            // house-number row came earlier and is required.
            Integer rowIndexForStreetNoCheckbox = null;
            if (projField.code_name.equals("nazwa_lokalizacji")) {
                mTVnazwa_lokalizacji = new TextView(this);
                mETnazwa_lokalizacji = new EditText(this);
                mETnazwa_lokalizacji.setText(mLoc.name);
                // No required flag is recorded for the name, because saveLocalization always
                // treats an empty name as missing; projField.required still sets the label style.
                insertLongEditTextGroup(mTVnazwa_lokalizacji, mETnazwa_lokalizacji, field.name, projField.required, projField.disabled, false);
            } else if (projField.code_name.equals("numer_lokalizacji_klienta")) {
                mTVnumer_lokalizacji_klienta = new TextView(this);
                mETnumer_lokalizacji_klienta = new EditText(this);
                mETnumer_lokalizacji_klienta.setText(mLoc.client_localization_number);
                // The last argument switches the edit to the phone input type; the client number,
                // postcode, tax number and phone rows use it.
                insertLongEditTextGroup(mTVnumer_lokalizacji_klienta, mETnumer_lokalizacji_klienta, field.name, projField.required, projField.disabled, true);
                if (projField.required)
                    mRequired_numer_lokalizacji_klienta = true;
            } else if (projField.code_name.equals("adres_nr_lok")) {
                mTVadres_nr_lok = new TextView(this);
                mETadres_nr_lok = new EditText(this);
                mETadres_nr_lok.setText(mLoc.flat_no);
                insertShortEditTextGroup(mTVadres_nr_lok, mETadres_nr_lok, field.name, projField.required, projField.disabled, false);
                if (projField.required)
                    mRequired_adres_nr_lok = true;
            } else if (projField.code_name.equals("adres_numer_domu")) {
                mTVadres_numer_domu = new TextView(this);
                mETadres_numer_domu = new EditText(this);
                mETadres_numer_domu.setText(mLoc.street_no);
                insertShortEditTextGroup(mTVadres_numer_domu, mETadres_numer_domu, field.name, projField.required, projField.disabled, false);
                if (projField.required)
                    mRequired_adres_numer_domu = true;
            } else if (projField.code_name.equals("opis_lokalizacji")) {
                mTVadres_opis = new TextView(this);
                mETadres_opis = new EditText(this);
                mETadres_opis.setText(mLoc.description);
                // Unlike the other flags this one is also cleared when the field is optional. A
                // rebuild therefore resets it to the project setting after the checkbox may have
                // changed it, and the checkbox row may set it again.
                rowIndexForStreetNoCheckbox = insertLongEditTextGroup(mTVadres_opis, mETadres_opis, field.name, projField.required, projField.disabled, false);
                if (projField.required)
                    mRequired_adres_opis = true;
                else
                    mRequired_adres_opis = false;
            } else if (projField.code_name.equals("kategoria_lokalizacji")) {
                mTVkategoria_lokalizacji = new TextView(this);
                mSPkategoria_lokalizacji = new Spinner(this);
                // Spinner cursors feed SimpleCursorAdapters that read the "name" column. Such an
                // adapter needs an _id column, and that id is what getSelectedItemId returns and
                // saveLocalization stores in mLoc.
                mLocCatsCursor = mDb.getLocCatsCursor();
                insertSpinnerGroup(mTVkategoria_lokalizacji, mSPkategoria_lokalizacji, mLocCatsCursor, field.name, projField.required, projField.disabled, mLoc.id_localization_category);
                if (projField.required)
                    mRequired_kategoria_lokalizacji = true;
            } else if (projField.code_name.equals("typ_lokalizacji")) {
                mTVtyp_lokalizacji = new TextView(this);
                mSPtyp_lokalizacji = new Spinner(this);
                // Localization types and regions are filtered by the selected project's client,
                // and networks by the project itself.
                mLocTypesCursor = mDb.getLocalizationTypesCursor(App.getSelectedProject().id_client);
                insertSpinnerGroup(mTVtyp_lokalizacji, mSPtyp_lokalizacji, mLocTypesCursor, field.name, projField.required, projField.disabled, mLoc.id_localization_type);
                if (projField.required)
                    mRequired_typ_lokalizacji = true;
            } else if (projField.code_name.equals("siec")) {
                mTVsiec = new TextView(this);
                mSPsiec = new Spinner(this);
                mNetworksCursor = mDb.getNetworksCursor(App.getSelectedProjectId());
                insertSpinnerGroup(mTVsiec, mSPsiec, mNetworksCursor, field.name, projField.required, projField.disabled, mLoc.id_network);
                if (projField.required)
                    mRequired_siec = true;
            } else if (projField.code_name.equals("notatka")) {
                mTVnotatka = new TextView(this);
                mETnotatka = new EditText(this);
                mETnotatka.setText(mLoc.note);
                insertLongEditTextGroup(mTVnotatka, mETnotatka, field.name, projField.required, projField.disabled, false);
                if (projField.required)
                    mRequired_notatka = true;
            } else if (projField.code_name.equals("adres_kod")) {
                mTVadres_kod = new TextView(this);
                mETadres_kod = new EditText(this);
                mETadres_kod.setText(mLoc.zipcode);
                insertShortEditTextGroup(mTVadres_kod, mETadres_kod, field.name, projField.required, projField.disabled, true);
                if (projField.required)
                    mRequired_adres_kod = true;
            } else if (projField.code_name.equals("wojewodztwo")) {
                mTVwojewodztwo = new TextView(this);
                mSPwojewodztwo = new Spinner(this);
                mProvincesCursor = mDb.getProvincesCursor();
                insertSpinnerGroup(mTVwojewodztwo, mSPwojewodztwo, mProvincesCursor, field.name, projField.required, projField.disabled, mLoc.id_province);
                if (projField.required)
                    mRequired_wojewodztwo = true;
                // Runs whenever the province selection changes, and also once after layout for the
                // initial selection, which is how the subprovince list is filled on first display.
                // It keeps the chosen subprovince when it can. Example: subprovince id 7 is picked
                // and the new province's list also holds id 7, so it stays selected; otherwise the
                // new adapter starts at position 0.
                AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // po zmianie województwa odśwież listę powiatów (o ile pole powiatu już istnieje)
                        if(mSPpowiat == null)
                            return;                // spinner jeszcze nie istnieje, nic nie będziemy zmieniać

                        // zapamietaj id wybrany w jeszcze starej liscie powiatów...
                        int selectedSubprovinceId = (int) mSPpowiat.getSelectedItemId();

                        // The previous cursor is closed only after the selected id has been read,
                        // because that id comes from the old adapter.
                        if (mSubprovincesCursor != null)
                            mSubprovincesCursor.close();

                        // wypełnij listę powiatów dla zaznaczonego w tej chwili województwa
                        mSubprovincesCursor = mDb.getSubprovincesCursor((int) id);
                        SimpleCursorAdapter subprovsAdapter = new SimpleCursorAdapter(NewLocalizationDialogActivity.this, android.R.layout.simple_spinner_item, mSubprovincesCursor, new String[]{"name"}, new int[]{android.R.id.text1});
                        subprovsAdapter.setDropDownViewResource(R.layout.dropdown_item_multiline_spinner);
                        mSPpowiat.setAdapter(subprovsAdapter);

                        // ... i po zapelnieniu listy ustaw poprzednio wybrany powiat, jesli jest w nowej liscie (nie dla 0)
                        if (selectedSubprovinceId != 0) {
                            int adaptersCount = subprovsAdapter.getCount();
                            for(int i = 0; i < adaptersCount; i++) {
                                if (subprovsAdapter.getItemId(i) == selectedSubprovinceId) {
                                    mSPpowiat.setSelection(i);
                                    break;
                                }
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                };
                mSPwojewodztwo.setOnItemSelectedListener(listener);
            } else if (projField.code_name.equals("powiat")) {
                // The subprovince row is built only when the province row came first and its
                // spinner has entries; otherwise it is logged and skipped. With province id 0, no
                // cursor is fetched here.
                if ((mSPwojewodztwo != null) && (mSPwojewodztwo.getCount() > 0)) {
                    int wojewodztwo = (int) mSPwojewodztwo.getSelectedItemId();
                    if (wojewodztwo > 0)
                        mSubprovincesCursor = mDb.getSubprovincesCursor(wojewodztwo);
                } else {
                    mDb.logErr("Formatka tworzenia nowej lokalizacji: wywołanie pola 'powiat' przed 'wojewodztwo' (jak wypelnic liste??)");
                    continue;
                }
                mTVpowiat = new TextView(this);
                mSPpowiat = new Spinner(this);
                insertSpinnerGroup(mTVpowiat, mSPpowiat, mSubprovincesCursor, field.name, projField.required, projField.disabled, mLoc.id_subprovince);
                if (projField.required)
                    mRequired_powiat = true;
            } else if (projField.code_name.equals("region")) {
                mTVregion = new TextView(this);
                mSPregion = new Spinner(this);
                mRegionsCursor = mDb.getRegionsCursor(App.getSelectedProject().id_client);
                insertSpinnerGroup(mTVregion, mSPregion, mRegionsCursor, field.name, projField.required, projField.disabled, mLoc.id_region);
                if (projField.required)
                    mRequired_region = true;
                // Refills the subregion spinner for the region row id the user selected. Unlike
                // the province listener it keeps no previous choice, so each callback starts the
                // subregion list at its first entry. It does nothing while the subregion row does
                // not exist yet.
                AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if (mSPpodregion == null)    // pole będzie utworzone dopiero później, więc tu nie ma czego wypełniać
                            return;

                        if (mSubregionsCursor != null)
                            mSubregionsCursor.close();

                        mSubregionsCursor = mDb.getSubregionsCursor(App.getSelectedProject().id_client, (int) id);
                        SimpleCursorAdapter subregionsAdapter = new SimpleCursorAdapter(NewLocalizationDialogActivity.this, android.R.layout.simple_spinner_item, mSubregionsCursor, new String[]{"name"}, new int[]{android.R.id.text1});
                        subregionsAdapter.setDropDownViewResource(R.layout.dropdown_item_multiline_spinner);
                        mSPpodregion.setAdapter(subregionsAdapter);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                };
                mSPregion.setOnItemSelectedListener(listener);
            } else if (projField.code_name.equals("adres_ulica")) {
                mTVadres_ulica = new TextView(this);
                mETadres_ulica = new EditText(this);
                mETadres_ulica.setText(mLoc.street);
                insertLongEditTextGroup(mTVadres_ulica, mETadres_ulica, field.name, projField.required, projField.disabled, false);
                if (projField.required)
                    mRequired_adres_ulica = true;
            } else if (projField.code_name.equals("podregion")) {
                // Same ordering rule as for subprovinces: the subregion row needs a built,
                // non-empty region spinner, and a region id of 0 fetches no cursor.
                if ((mSPregion != null) && (mSPregion.getCount() > 0)) {
                    int region = (int) mSPregion.getSelectedItemId();
                    if (region > 0)
                        mSubregionsCursor = mDb.getSubregionsCursor(App.getSelectedProject().id_client, region);
                } else {
                    mDb.logErr("Formatka tworzenia nowej lokalizacji: wywołanie pola 'podregion' przed 'region' (jak wypelnic liste??)");
                    continue;
                }
                mTVpodregion = new TextView(this);
                mSPpodregion = new Spinner(this);
                insertSpinnerGroup(mTVpodregion, mSPpodregion, mSubregionsCursor, field.name, projField.required, projField.disabled, mLoc.id_subregion);
                if (projField.required)
                    mRequired_podregion = true;
            } else if (projField.code_name.equals("nip")) {
                mTVnip = new TextView(this);
                mETnip = new EditText(this);
                mETnip.setText(mLoc.taxno);

                // The stored tax number is pre-checked only when the field is required and
                // highlighting was requested. The result only colours the row and blocks nothing.
                boolean invalidNIP = false;
                if (projField.required && mMarkInvalidData)
                    invalidNIP = !Nip.isValid(mLoc.taxno);

                insertLongEditTextGroup(mTVnip, mETnip, field.name, projField.required, projField.disabled, true, invalidNIP);
                if (projField.required)
                    mRequired_nip = true;
            } else if (projField.code_name.equals("adres_miasto")) {
                mTVadres_miasto = new TextView(this);
                mETadres_miasto = new EditText(this);
                // An id_city of 0 means no town yet, so the edit stays empty. Otherwise the name
                // is looked up by id.
                if (mLoc.id_city != 0) {
                    mETadres_miasto.setText(mDb.getTown(mLoc.id_city).name);
                }
                // When the city edit loses focus, its text is trimmed and written back, then
                // looked up by exact name. A hit stores the town's id and name in mLoc, and a miss
                // opens the similar-town dialog. Empty text does nothing.
                mETadres_miasto.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            EditText editText = (EditText)v;

                            String typedMiasto = editText.getText().toString().trim();
                            editText.setText(typedMiasto);
                            if (typedMiasto.length() > 0) {
                                BasicEntity town = mDb.getTown(typedMiasto);
                                if (town != null) {
                                    mLoc.id_city = town.id;
                                    mLoc.city = town.name;
                                } else {
                                    displayTownDoesNotExistsDialog(typedMiasto);
                                }
                            }
                        }
                    }
                });
                insertLongEditTextGroup(mTVadres_miasto, mETadres_miasto, field.name, projField.required, projField.disabled, false);
            } else if (projField.code_name.equals("osoba_kontaktowa")) {
                mTVosoba = new TextView(this);
                mETosoba = new EditText(this);
                mETosoba.setText(mLoc.contact_person);
                insertLongEditTextGroup(mTVosoba, mETosoba, field.name, projField.required, projField.disabled, false);
                if (projField.required)
                    mRequired_osoba = true;
            } else if (projField.code_name.equals("telefon")) {
                mTVtelefon = new TextView(this);
                mETtelefon = new EditText(this);
                if (mLoc.phone != null) {
                    // wyświetlamy same cyfry numeru
                    String phoneNum = mLoc.phone.replaceAll("[^\\d]", "");
                    mETtelefon.setText(phoneNum);
                }
                insertShortEditTextGroup(mTVtelefon, mETtelefon, field.name, projField.required, projField.disabled, true);
                if (projField.required)
                    mRequired_telefon = true;
            } else if (projField.code_name.equals("email")) {
                mTVemail = new TextView(this);
                mETemail = new EditText(this);
                mETemail.setText(mLoc.email);
                insertLongEditTextGroup(mTVemail, mETemail, field.name, projField.required, projField.disabled, false);
                if (projField.required)
                    mRequired_email = true;
            }

            // gdy numer domu jest wymagany, przed wierszem opisu lokalizacji wstaw opcję "brak numeru - użyj opisu"
            if (mRequired_adres_numer_domu)
                if(rowIndexForStreetNoCheckbox != null)
                    insertStreetNoCheckboxGroup(rowIndexForStreetNoCheckbox);
        }
    }

    /**
     * Searches towns by the first three characters of the typed name, or the whole name if
     * shorter. Example: "Abcdef" searches with "Abc". Matches are offered in a single-choice list
     * with select, create-new and repeat buttons. With no match, only creating the typed town is
     * offered.
     */
    private void displayTownDoesNotExistsDialog(String typedMiasto) {
        String part = typedMiasto.length() > 3 ? typedMiasto.substring(0, 3) : typedMiasto;
        mSimilarTowns = mDb.getTownsLike(part);
        // Each new list starts with its first town picked.
        mSelectedSimilarTownIndex = 0;
        if (mSimilarTowns.length > 0) {
            String[] aTownNames = new String[mSimilarTowns.length];
            for(int i = 0; i < mSimilarTowns.length; i++) {
                aTownNames[i] = mSimilarTowns[i].name;
            }

            new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(mRes.getString(R.string.town_not_found) + " " + typedMiasto + ". " + mRes.getString(R.string.select_town) + " " + typedMiasto + ".")
                .setPositiveButton(R.string.select, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        useNewlySetTown();
                        dialogInterface.dismiss();
                    }
                })
                .setNeutralButton(R.string.create_new, new DialogInterface.OnClickListener() {
                    // Create-new stores the edit's current text as a town but leaves mLoc's city
                    // id as it is. The next save resolves the city again by exact name.
                    public void onClick(DialogInterface dialogInterface, int which) {
                        saveEnteredTown();
                        dialogInterface.dismiss();
                    }
                })
                .setNegativeButton(R.string.repeat, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Repeat keeps the text and returns focus to the city edit, so leaving the
                        // field again repeats the lookup.
                        mETadres_miasto.requestFocus();
                        dialogInterface.dismiss();
                    }
                })
                .setSingleChoiceItems(aTownNames, mSelectedSimilarTownIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the index is stored; the choice applies when select is pressed.
                        // Because position 0 is preselected to match the reset index, pressing
                        // select without tapping picks the first town.
                        mSelectedSimilarTownIndex = which;
                    }
                })
                .create()
                .show();
        } else {
            // brak zadnych podobnych miast - zaproponuj nowe
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setMessage(mRes.getString(R.string.town_not_found) + " " + typedMiasto + ". " + mRes.getString(R.string.add_town))
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int which) {
                            saveEnteredTown();
                            dialogInterface.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // No clears the city edit. The next save then reports the city as
                            // missing.
                            mETadres_miasto.setText(null);
                            dialogInterface.dismiss();
                        }
                    })
                    .create()
                    .show();
        }
    }

    /**
     * Copies the picked town's id and name into mLoc and shows the name. Setting the text does not
     * fire the focus listener, which reacts only to focus loss.
     */
    private void useNewlySetTown() {
        mLoc.id_city = mSimilarTowns[mSelectedSimilarTownIndex].id;
        mLoc.city = mSimilarTowns[mSelectedSimilarTownIndex].name;
        mETadres_miasto.setText(mSimilarTowns[mSelectedSimilarTownIndex].name);
    }

    /**
     * Builds a town with id 0 from the edit's current text and passes it to createTown. A failure
     * is only printed, and the form stays as it was.
     */
    private void saveEnteredTown() {
        BasicEntity town = new BasicEntity(0, mETadres_miasto.getText().toString(), true);
        try {
            mDb.createTown(town);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Overload for rows that have no separate invalid-value mark; it passes false for that mark.
     */
    private int insertLongEditTextGroup(TextView textView, EditText editText, String fieldVisibleName, boolean fieldRequired, boolean editIsOffForFilledField, boolean phoneInput) {
        return insertLongEditTextGroup(textView, editText, fieldVisibleName, fieldRequired, editIsOffForFilledField, phoneInput, false);
    }

    /**
     * Builds a label-and-edit row with a 25:75 weight split, appends it to mInnerLayout and
     * returns its index. A required field gets a bold label in the required colour. With
     * highlighting on, its row also gets the required background when the edit is empty or
     * markInvalidData is set. In edit mode a project-disabled field is locked, unless it is
     * required and still empty, so missing mandatory data can still be entered.
     */
    private int insertLongEditTextGroup(TextView textView, EditText editText, String fieldVisibleName, boolean fieldRequired, boolean editIsOffForFilledField, boolean phoneInput, boolean markInvalidData) {
        LinearLayout rowLayout = new LinearLayout(this);
        rowLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
        rowLayout.setGravity(Gravity.CENTER_VERTICAL);

        textView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 25f));
        textView.setTextColor(mRes.getColor(R.color.color_new_localiz_text));
        textView.setText(fieldVisibleName);

        if (fieldRequired) {
            textView.setTypeface(null, Typeface.BOLD);
            textView.setTextColor(mRes.getColor(R.color.color_new_localiz_required_text));
            if (mMarkInvalidData && ((editText.getText().toString().length() == 0) || markInvalidData)) {
                rowLayout.setBackgroundColor(mRes.getColor(R.color.color_required_background));
            }
        }

        // The check compares references, which works because createAllFields assigns each edit
        // field before calling here. The name, city, street, note and description edits wrap their
        // height; all others get the fixed form field height.
        if (editText == mETnazwa_lokalizacji || editText == mETadres_miasto || editText == mETadres_ulica || editText == mETnotatka || editText == mETadres_opis) {
            editText.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 75f));
        } else {
            editText.setLayoutParams(new LinearLayout.LayoutParams(0, (int) getResources().getDimension(R.dimen.form_field_height), 75f));
        }
        if (mItIsEdit && editIsOffForFilledField && (!fieldRequired || editText.getText().toString().length() != 0)) {
            editText.setEnabled(false);
            editText.setFocusable(false);
            editText.setFocusableInTouchMode(false);
        }
        if (phoneInput) {
            editText.setInputType(InputType.TYPE_CLASS_PHONE);
        }

        rowLayout.addView(textView);
        rowLayout.addView(editText);

        mInnerLayout.addView(rowLayout);

        // The count is read right after adding, so the value is the new row's position in
        // mInnerLayout.
        return mInnerLayout.getChildCount() - 1;
    }

    /**
     * Follows the same required, highlight and lock rules as the long variant, but splits the row
     * 25:25:50 with an empty spacer. It has no invalid-value mark, so only an empty required edit
     * is highlighted. It returns nothing because no short row is used as an insertion point.
     */
    private void insertShortEditTextGroup(TextView textView, EditText editText, String fieldVisibleName, boolean fieldRequired, boolean editIsOffForFilledField, boolean phoneInput) {
        LinearLayout rowLayout = new LinearLayout(this);
        rowLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
        rowLayout.setGravity(Gravity.CENTER_VERTICAL);

        textView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 25f));
        textView.setTextColor(mRes.getColor(R.color.color_new_localiz_text));
        textView.setText(fieldVisibleName);

        if (fieldRequired) {
            textView.setTypeface(null, Typeface.BOLD);
            textView.setTextColor(mRes.getColor(R.color.color_new_localiz_required_text));
            if (mMarkInvalidData && (editText.getText().toString().length() == 0)) {
                rowLayout.setBackgroundColor(mRes.getColor(R.color.color_required_background));
            }
        }

        // pusty odstęp między etykietą a krótkim polem
        View space = new View(this);
        space.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 25f));

        // Short edits always get the fixed form field height and half the row width.
        editText.setLayoutParams(new LinearLayout.LayoutParams(0, (int) getResources().getDimension(R.dimen.form_field_height), 50f));
        if (mItIsEdit && editIsOffForFilledField && (!fieldRequired || editText.getText().toString().length() != 0)) {
            editText.setEnabled(false);
            editText.setFocusable(false);
            editText.setFocusableInTouchMode(false);
        }
        if (phoneInput) {
            editText.setInputType(InputType.TYPE_CLASS_PHONE);
        }

        rowLayout.addView(textView);
        rowLayout.addView(space);
        rowLayout.addView(editText);

        mInnerLayout.addView(rowLayout);
    }

    /**
     * Builds a label-and-spinner row. With a cursor, the spinner gets an adapter and selects the
     * entry whose row id equals a nonzero selectedItemId. With a null cursor the spinner has no
     * adapter. Position 0 counts as no choice for both highlighting and locking.
     */
    private void insertSpinnerGroup(TextView textView, Spinner spinner, Cursor spinnerCursor, String fieldVisibleName, boolean fieldRequired, boolean spinnerIsOffForSelectedField, int selectedItemId) {
        LinearLayout rowLayout = new LinearLayout(this);
        rowLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
        rowLayout.setGravity(Gravity.CENTER_VERTICAL);

        textView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 25f));
        textView.setTextColor(mRes.getColor(R.color.color_new_localiz_text));
        textView.setText(fieldVisibleName);

        spinner.setLayoutParams(new LinearLayout.LayoutParams(0, (int)getResources().getDimension(R.dimen.form_spinner_height), 75f));
        if (spinnerCursor != null) {
            SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, spinnerCursor, new String[]{"name"}, new int[]{android.R.id.text1});
            adapter.setDropDownViewResource(R.layout.dropdown_item_multiline_spinner);
            spinner.setAdapter(adapter);

            // zaznacz aktualny...
            if (selectedItemId != 0) {
                // Example: for selectedItemId 15 and adapter row ids 3, 9, 15 the spinner moves to
                // position 2. If 15 is absent, the default first position stays.
                int adaptersCount = adapter.getCount();
                for(int i = 0; i < adaptersCount; i++) {
                    if (adapter.getItemId(i) == selectedItemId) {
                        spinner.setSelection(i);
                        break;
                    }
                }
            }
        }

        if (fieldRequired) {
            textView.setTypeface(null, Typeface.BOLD);
            textView.setTextColor(mRes.getColor(R.color.color_new_localiz_required_text));
            // getSelectedItemPosition returns -1 when there is no adapter or no entries, so "<= 0"
            // highlights that case as well as the first entry.
            if (mMarkInvalidData && (spinner.getSelectedItemPosition() <= 0)) {
                rowLayout.setBackgroundColor(mRes.getColor(R.color.color_required_background));
            }
        }
        // przy edycji pole zablokowane w projekcie jest nieruszalne, chyba że jest wymagane i nie ma jeszcze wybranej wartości
        if (mItIsEdit && spinnerIsOffForSelectedField && (!fieldRequired || spinner.getSelectedItemPosition() != 0)) {
            spinner.setEnabled(false);
            spinner.setFocusable(false);
            spinner.setFocusableInTouchMode(false);
        } else {
            // Spinners that are not locked are switched on explicitly, both enabled and focusable.
            spinner.setEnabled(true);
            spinner.setFocusable(true);
            spinner.setFocusableInTouchMode(true);
        }

        rowLayout.addView(textView);
        rowLayout.addView(spinner);

        mInnerLayout.addView(rowLayout);
    }

    /**
     * Inserts the no-street-number row at index, which pushes the description row down one place
     * so the checkbox sits right above it. Ticking drops the house-number requirement, disables
     * and clears the house and flat number edits, and makes the description required, with
     * matching label styles. Unticking restores the requirement and enabled state, but the cleared
     * text stays empty.
     */
    private void insertStreetNoCheckboxGroup(int index) {
        LinearLayout rowLayout = new LinearLayout(this);
        rowLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
        rowLayout.setGravity(Gravity.CENTER_VERTICAL);

        TextView textView = new TextView(this);
        textView.setText(R.string.no_street_number);
        textView.setTextColor(mRes.getColor(R.color.color_new_localiz_text));
        textView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 25f));

        CheckBox checkBox = new CheckBox(this);
        checkBox.setText(R.string.use_description_instead);
        checkBox.setTextColor(mRes.getColor(R.color.color_new_localiz_text));
        checkBox.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 75f));

        rowLayout.addView(textView);
        rowLayout.addView(checkBox);

        mInnerLayout.addView(rowLayout, index);

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Applies the same bold and colour styling the row builders give required labels, so
            // labels keep matching the flags as they toggle.
            private void setTVrequiredStyle(TextView textView, boolean required) {
                if (required) {
                    textView.setTypeface(null, Typeface.BOLD);
                    textView.setTextColor(mRes.getColor(R.color.color_new_localiz_required_text));
                } else {
                    textView.setTypeface(null, Typeface.NORMAL);
                    textView.setTextColor(mRes.getColor(R.color.color_new_localiz_text));
                }
            }

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mRequired_adres_numer_domu = !isChecked;       // włączone "Brak numeru" -> "Numer domu" nie jest (juz) wymagany
                // The flags changed here are the ones saveLocalization reads, so the checkbox
                // decides whether house number or description blocks saving.
                mETadres_numer_domu.setEnabled(!isChecked);
                setTVrequiredStyle(mTVadres_numer_domu, !isChecked);
                mETadres_nr_lok.setEnabled(!isChecked);
                mRequired_adres_opis = isChecked;              // zamiast numeru wymagany jest opis
                setTVrequiredStyle(mTVadres_opis, isChecked);

                if (isChecked) {       // a poza tym wyczyścimy i "numer domu", i ew. "numer lokalu" - dla porządku
                    mETadres_numer_domu.setText("");
                    mETadres_nr_lok.setText("");
                }
            }
        });

        // Ticks the box when the house number is empty and the description holds text, as after a
        // rebuild or when editing a localization saved that way. setChecked fires the listener, so
        // flags and label styles are set as if the user had ticked it.
        if ((mETadres_numer_domu.getText().length() == 0) && (mETadres_opis.getText().length() > 0)) {
            checkBox.setChecked(true);
        }
    }

    /**
     * Logs the message with a fixed prefix unless it is null, then shows a non-cancelable error.
     * OK dismisses the form dialog if one exists and finishes the activity.
     */
    private void dataError(String msg) {
        if (msg != null)
            mDb.logErr("Okno 'Nowy sklep', tworz. nowej lokaliz.: " + msg);

        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(mRes.getString(R.string.data_error_contact_admin))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                        if (mDialog != null)
                            mDialog.dismiss();
                        finish();
                    }
                })
                .create()
                .show();
    }

    /**
     * Turns highlighting on, discards every row and rebuilds them from mLoc, then shows the
     * warning. Values typed so far survive because saveLocalization copies them into mLoc before
     * any check. The rebuilt widgets are new objects, and the widget fields now point at them.
     */
    private void reloadLayoutDisplayMissingDataDialog(String warning) {
        mMarkInvalidData = true;
        mInnerLayout.removeAllViews();
        createAllFields();
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(mRes.getString(R.string.please_enter) + " " + warning)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * An empty or missing postcode passes. Otherwise the text needs exactly six characters, two
     * leading and three trailing characters that parse as integers, and a dash in the middle.
     * Example: "12-345" passes, "12345" fails on length and "12 345" fails on the dash. Each
     * failure rebuilds the rows with the format warning.
     */
    private boolean checkPostcodeFormat() {
        if (mETadres_kod != null && (mETadres_kod.getText().toString().length() > 0)) {
            String postcode = mETadres_kod.getText().toString();
            if (postcode.length() != 6) {
                reloadLayoutDisplayMissingDataDialog(mRes.getString(R.string.postcode_format));
                return false;
            } else {
                String digits1 = postcode.substring(0, 2);
                String dash = postcode.substring(2, 3);
                String digits2 = postcode.substring(3);

                try {
                    Integer.parseInt(digits1);
                    Integer.parseInt(digits2);
                } catch (NumberFormatException exc) {
                    reloadLayoutDisplayMissingDataDialog(mRes.getString(R.string.postcode_format));
                    return false;
                }

                if (!dash.equals("-")) {
                    reloadLayoutDisplayMissingDataDialog(mRes.getString(R.string.postcode_format));
                    return false;
                }
            }
        }

        return true;
    }

    private boolean checkTaxNoFormat() {
        if (mETnip != null && (mETnip.getText().toString().length() > 0)) {
            String nip = mETnip.getText().toString();
            // When EnvParams.SKIP_NIP_VALIDATION is set, any non-empty value passes; otherwise
            // Nip.isValid decides.
            boolean valid = EnvParams.SKIP_NIP_VALIDATION ? true : Nip.isValid(nip);
            if (!valid) {
                reloadLayoutDisplayMissingDataDialog(mRes.getString(R.string.nip_format));
                return false;
            }
        }
        return true;
    }

    /**
     * Accepts one or more addresses separated by commas or semicolons; spaces are removed first.
     * Each non-empty part must match Patterns.EMAIL_ADDRESS, and the first failure rebuilds the
     * rows with a warning. Valid input is rewritten, in the edit and in mLoc, as the addresses
     * joined by ", ". Example: two addresses joined by ";" with a trailing "," come back joined by
     * ", " with no trailing separator.
     */
    private boolean checkEmailFormat() {
        if (mETemail != null && mETemail.getText().toString().length() > 0) {
            String providedEmails = mETemail.getText().toString().replace(",", ";").replace(" ", "");
            String[] emails = providedEmails.split(";");
            String unifiedEmailsWithoutSpaces = "";
            for( String email : emails) {
                if (email.length() > 0) {
                    if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                        reloadLayoutDisplayMissingDataDialog(mRes.getString(R.string.email_format));
                        return false;
                    } else {
                        unifiedEmailsWithoutSpaces += email + ", ";
                    }
                }
            }
            // Input made only of separators leaves nothing collected, so the edit and mLoc are
            // left as typed.
            if (unifiedEmailsWithoutSpaces.contains(", ")) { // mielismy co najmniej jeden email...
                String joinedEmails = unifiedEmailsWithoutSpaces.substring(0, unifiedEmailsWithoutSpaces.length() - 2);
                mETemail.setText(joinedEmails);
                mLoc.email = joinedEmails;
            }
        }
        return true;
    }

    /**
     * An empty or missing phone passes. Otherwise the text must be exactly nine digits with
     * nothing else. Example: 123456789 passes, while an eleven-digit string or one with a space
     * fails and rebuilds the rows.
     */
    private boolean checkPhoneFormat() {
        if (mETtelefon != null && mETtelefon.getText().toString().length() > 0) {
            String phoneNum = mETtelefon.getText().toString();
            Pattern phonePattern = Pattern.compile("^(\\d{9})$");
            Matcher phoneMatcher08 = phonePattern.matcher(phoneNum);
            boolean validPhone = phoneMatcher08.matches();
            if (!validPhone) {
                reloadLayoutDisplayMissingDataDialog(mRes.getString(R.string.phone_format));
                return false;
            }
        }
        return true;
    }

    /**
     * Saves the form in a fixed order. First every visible field is copied into mLoc, so a rebuild
     * after a failed check shows what was typed. Then a typed city must resolve to an existing town.
     * Then come the missing-field check and the format checks (postcode, tax number, email,
     * phone), each stopping at the first failure. After that the localization is written to the
     * selected project, its shared data is copied to other projects that already hold it (edit
     * only), and it is created in the additional projects the user ticked.
     */
    private void saveLocalization() {
        // Name and city are read without null checks; onCreate raised a data error when either row
        // was missing.
        mLoc.name = mETnazwa_lokalizacji.getText().toString();
        // The client id always comes from the selected project, in edit mode too.
        mLoc.id_client = App.getSelectedProject().id_client;

        String miasto = mETadres_miasto.getText().toString();
        // Exact-name lookup at save time, since the user may press save without the city field
        // losing focus. An unknown name opens the similar-town dialog and aborts the save. The
        // user has to press save again. An empty name is left to the missing-field check below.
        BasicEntity town = mDb.getTown(miasto);
        if (town != null) {
            // Only the id is refreshed here; mLoc.city is set by the focus listener or the
            // similar-town dialog.
            mLoc.id_city = town.id;
        } else if (miasto.length() > 0) {
            // miasta nie ma w bazie - zaproponuj wybór podobnego lub dodanie nowego
            displayTownDoesNotExistsDialog(mETadres_miasto.getText().toString());
            return;
        }

        // Fields whose rows were not built keep their current mLoc values, so an edited
        // localization keeps data for fields this project does not show.
        if (mETadres_ulica != null)
            mLoc.street = mETadres_ulica.getText().toString();

        if (mETadres_numer_domu != null)
            mLoc.street_no = mETadres_numer_domu.getText().toString();

        if (mETadres_nr_lok != null)
            mLoc.flat_no = mETadres_nr_lok.getText().toString();

        if (mETadres_opis != null)
            mLoc.description = mETadres_opis.getText().toString();

        if (mETadres_kod != null)
            mLoc.zipcode = mETadres_kod.getText().toString();

        if (mETnip != null) {
            mLoc.taxno = mETnip.getText().toString();
        }

        if (mETtelefon != null) {
            mLoc.phone = mETtelefon.getText().toString();
        }

        if (mETosoba != null) {
            mLoc.contact_person = mETosoba.getText().toString();
        }

        if (mETemail != null) {
            mLoc.email = mETemail.getText().toString();
        }

        // Spinner values are the selected row ids narrowed to int, taken from the cursors' _id
        // column.
        if (mSPsiec != null)
            mLoc.id_network = (int)mSPsiec.getSelectedItemId();

        if (mSPkategoria_lokalizacji != null)
            mLoc.id_localization_category = (int)mSPkategoria_lokalizacji.getSelectedItemId();

        if (mSPtyp_lokalizacji != null)
            mLoc.id_localization_type = (int)mSPtyp_lokalizacji.getSelectedItemId();

        if (mETnumer_lokalizacji_klienta != null)
            mLoc.client_localization_number = mETnumer_lokalizacji_klienta.getText().toString();

        if (mSPwojewodztwo != null)
            mLoc.id_province = (int)mSPwojewodztwo.getSelectedItemId();

        if (mSPpowiat != null)
            mLoc.id_subprovince = (int)mSPpowiat.getSelectedItemId();

        if (mSPregion != null)
            mLoc.id_region = (int)mSPregion.getSelectedItemId();

        if (mSPpodregion != null)
            mLoc.id_subregion = (int)mSPpodregion.getSelectedItemId();

        if (mETnotatka != null)
            mLoc.note = mETnotatka.getText().toString();

        // Name and city are always required. Every other entry is checked only when its flag is
        // set, and a flag is set only after its row exists, so the widgets read here are never
        // null. A spinner at position 0 counts as missing.
        StringBuilder missingFields = new StringBuilder();

        if (mETnazwa_lokalizacji.getText().toString().length() == 0) {
            missingFields.append(mTVnazwa_lokalizacji.getText());
            missingFields.append(", ");
        }

        if (mETadres_miasto.getText().toString().length() == 0) {
            missingFields.append(mTVadres_miasto.getText());
            missingFields.append(", ");
        }

        if (mRequired_adres_ulica && (mETadres_ulica.getText().toString().length() == 0)) {
            missingFields.append(mTVadres_ulica.getText());
            missingFields.append(", ");
        }

        if (mRequired_nip && (mETnip.getText().toString().length() == 0)) {
            missingFields.append(mTVnip.getText());
            missingFields.append(", ");
        }

        if (mRequired_siec && (mSPsiec.getSelectedItemPosition() == 0)) {
            missingFields.append(mTVsiec.getText());
            missingFields.append(", ");
        }

        if (mRequired_powiat && (mSPpowiat.getSelectedItemPosition() == 0)) {
            missingFields.append(mTVpowiat.getText());
            missingFields.append(", ");
        }

        if (mRequired_region && (mSPregion.getSelectedItemPosition() == 0)) {
            missingFields.append(mTVregion.getText());
            missingFields.append(", ");
        }

        if (mRequired_numer_lokalizacji_klienta && (mETnumer_lokalizacji_klienta.getText().toString().length() == 0)) {
            missingFields.append(mTVnumer_lokalizacji_klienta.getText());
            missingFields.append(", ");
        }

        if (mRequired_typ_lokalizacji && (mSPtyp_lokalizacji.getSelectedItemPosition() == 0)) {
            missingFields.append(mTVtyp_lokalizacji.getText());
            missingFields.append(", ");
        }

        if (mRequired_kategoria_lokalizacji && (mSPkategoria_lokalizacji.getSelectedItemPosition() == 0)) {
            missingFields.append(mTVkategoria_lokalizacji.getText());
            missingFields.append(", ");
        }

        if (mRequired_adres_numer_domu && (mETadres_numer_domu.getText().toString().length() == 0)) {
            missingFields.append(mTVadres_numer_domu.getText());
            missingFields.append(", ");
        }

        if (mRequired_adres_nr_lok && (mETadres_nr_lok.getText().toString().length() == 0)) {
            missingFields.append(mTVadres_nr_lok.getText());
            missingFields.append(", ");
        }

        if (mRequired_adres_opis && (mETadres_opis.getText().toString().length() == 0)) {
            missingFields.append(mTVadres_opis.getText());
            missingFields.append(", ");
        }

        if (mRequired_adres_kod && (mETadres_kod.getText().toString().length() == 0)) {
            missingFields.append(mTVadres_kod.getText());
            missingFields.append(", ");
        }

        if (mRequired_wojewodztwo && (mSPwojewodztwo.getSelectedItemPosition() == 0)) {
            missingFields.append(mTVwojewodztwo.getText());
            missingFields.append(", ");
        }

        if (mRequired_podregion && (mSPpodregion.getSelectedItemPosition() == 0)) {
            missingFields.append(mTVpodregion.getText());
            missingFields.append(", ");
        }

        if (mRequired_notatka && (mETnotatka.getText().toString().length() == 0)) {
            missingFields.append(mTVnotatka.getText());
            missingFields.append(", ");
        }

        if (mRequired_telefon && (mETtelefon.getText().toString().length() == 0)) {
            missingFields.append(mTVtelefon.getText());
            missingFields.append(", ");
        }

        if (mRequired_email && (mETemail.getText().toString().length() == 0)) {
            missingFields.append(mTVemail.getText());
            missingFields.append(", ");
        }

        if (mRequired_osoba && (mETosoba.getText().toString().length() == 0)) {
            missingFields.append(mTVosoba.getText());
            missingFields.append(", ");
        }

        if (missingFields.length() > 0) {
            // Example: with two missing labels A and B the buffer holds "A, B, ". It is trimmed to
            // "A, B", then " - ", the necessary-data text and a period are appended before the
            // rebuild.
            missingFields.delete(missingFields.length() - 2, missingFields.length());
            missingFields.append(" - ");
            missingFields.append(mRes.getString(R.string.necessary_data));
            missingFields.append(".");
            reloadLayoutDisplayMissingDataDialog(missingFields.toString());
            return;
        }

        // przy błędnym formacie odblokuj pole, żeby użytkownik mógł je poprawić
        if (!checkPostcodeFormat()) {
            // The check has already rebuilt the rows, so this unlocks the new postcode edit, which
            // edit mode may have locked as a project-disabled field. The other format checks below
            // repeat this pattern for their own edits.
            if (mETadres_kod != null) {
                mETadres_kod.setEnabled(true);
                mETadres_kod.setFocusable(true);
                mETadres_kod.setFocusableInTouchMode(true);
            }
            return;
        }

        if (!checkTaxNoFormat()) {
            if (mETnip != null) {
                mETnip.setEnabled(true);
                mETnip.setFocusable(true);
                mETnip.setFocusableInTouchMode(true);
            }
            return;
        }

        if (!checkEmailFormat()) {
            if (mETemail != null) {
                mETemail.setEnabled(true);
                mETemail.setFocusable(true);
                mETemail.setFocusableInTouchMode(true);
            }
            return;
        }

        if (!checkPhoneFormat()) {
            if (mETtelefon != null) {
                mETtelefon.setEnabled(true);
                mETtelefon.setFocusable(true);
                mETtelefon.setFocusableInTouchMode(true);
            }
            return;
        }

        int newLocalId;
        try {
            // An exception here shows the data error and stops before any other project is
            // touched.
            newLocalId = mDb.createUpdateLocalization(App.getSelectedProjectId(), App.getSelectedProject().id_client, mLoc);
        } catch (Exception ex) {
            dataError(ex.getMessage());
            return;
        }
        // The loops below pass mLoc or this id to the database, so the id is set first.
        mLoc.id = newLocalId;

        // Other projects keep their own rows. Address, contact, network, category, province,
        // subprovince and invoice fields and the note are copied into them. Type, region,
        // subregion and client number stay as they are there. A failure in one project is logged
        // and the loop goes on.
        if (mItIsEdit) {
            for(int projectId : mProjectsWithLocalization) {
                if (projectId == App.getSelectedProjectId())
                    continue;

                // Each other project's row is fetched by the shared localization id and written
                // back under its own id_proj.
                Localization other_loc = mDb.getLocalization(projectId, mLoc.id);
                other_loc.id_client = mLoc.id_client;
                other_loc.name = mLoc.name;
                other_loc.id_city = mLoc.id_city;
                other_loc.street = mLoc.street;
                other_loc.street_no = mLoc.street_no;
                other_loc.flat_no = mLoc.flat_no;
                other_loc.description = mLoc.description;
                other_loc.zipcode = mLoc.zipcode;
                other_loc.taxno = mLoc.taxno;
                other_loc.phone = mLoc.phone;
                other_loc.contact_person = mLoc.contact_person;
                other_loc.email = mLoc.email;

                other_loc.id_network = mLoc.id_network;
                other_loc.id_localization_category = mLoc.id_localization_category;
                other_loc.id_province = mLoc.id_province;
                other_loc.id_subprovince = mLoc.id_subprovince;
                other_loc.inv_name = mLoc.inv_name;
                other_loc.inv_street = mLoc.inv_street;
                other_loc.inv_street_no = mLoc.inv_street_no;
                other_loc.inv_flat_no = mLoc.inv_flat_no;
                other_loc.inv_zipcode = mLoc.inv_zipcode;
                other_loc.inv_city = mLoc.inv_city;

                other_loc.note = mLoc.note;

                try {
                    mDb.updateLocalization(other_loc.id_proj, other_loc);
                } catch (Exception ex) {
                    mDb.logErr("Okno 'Nowy sklep', tworz. nowej lokaliz. w dodatkowym projekcie " + other_loc.id_proj + " nie powiodła się: " + ex.getMessage());
                }
            }
        }

        // Each ticked project gets a create-or-update call with the same mLoc. Region, subregion,
        // type and network ids unknown to the target are zeroed for that call only and restored
        // afterwards, so the next project sees the original values. Example: region 5 unknown to
        // the target client becomes 0 there, and the subregion check is then skipped because it
        // needs a nonzero region.
        for (SelectableProject selProject : mAdditionalProjects) {
            // pomijaj projekty niewybrane przez użytkownika
            if (!selProject.selected)
                continue;

            // id nieistniejące u klienta/w projekcie dodatkowym zerujemy tylko na czas zapisu, potem przywracamy
            int backupRegionId = mLoc.id_region;
            int backupSubregionId = mLoc.id_subregion;
            int backupLocTypeId = mLoc.id_localization_type;
            int backupNetworkId = mLoc.id_network;

            Project project = selProject.project;
            if (mLoc.id_region != 0 && !mDb.regionExists(project.id_client, mLoc.id_region)) {
                mLoc.id_region = 0;
            }
            if (mLoc.id_region != 0 && mLoc.id_subregion != 0 && !mDb.subregionExists(project.id_client, mLoc.id_region, mLoc.id_subregion)) {
                mLoc.id_subregion = 0;
            }
            if (mLoc.id_localization_type != 0 && !mDb.localizationTypeExists(project.id_client, mLoc.id_localization_type)) {
                mLoc.id_localization_type = 0;
            }
            // Networks are checked against the target project id, while regions, subregions and
            // types are checked against its client id.
            if (mLoc.id_network != 0 && !mDb.networkExists(project.id, mLoc.id_network)) {
                mLoc.id_network = 0;
            }

            try {
                mDb.createUpdateLocalization(project.id, project.id_client, mLoc);
            } catch (Exception ex) {
                mDb.logErr("Okno 'Nowy sklep', tworz. nowej lokaliz. w dodatkowym projekcie " + project.id + " nie powiodła się: " + ex.getMessage());
            }

            mLoc.id_region = backupRegionId;
            mLoc.id_subregion = backupSubregionId;
            mLoc.id_localization_type = backupLocTypeId;
            mLoc.id_network = backupNetworkId;
        }

        // This toast appears only for edits where no additional project was on offer.
        if (mItIsEdit && (mAdditionalProjects != null) && (mAdditionalProjects.size() == 0))
            Toast.makeText(NewLocalizationDialogActivity.this, R.string.shop_data_changed_in_projects, Toast.LENGTH_LONG).show();

        // An edit reports RESULT_OK only for a nonzero id. A new localization instead opens
        // VisitActivity with the new id before this activity finishes.
        if (mItIsEdit) {
            if (newLocalId != 0)
                setResult(RESULT_OK);
            else
                setResult(RESULT_CANCELED);
        } else {
            Intent intent = new Intent(this, VisitActivity.class);
            intent.putExtra(VisitActivity.EXTRA_LOC_ID, newLocalId);
            startActivity(intent);
        }

        // A negative id for a new localization, when the user's localization_priority flag is set,
        // is also returned to the caller under LOC_ID.
        if ((newLocalId < 0) && !mItIsEdit && App.getLoginUser().localization_priority) {
            // This result replaces any earlier one and carries the negative id under LOC_ID.
            Intent intent = new Intent();
            intent.putExtra(LOC_ID, newLocalId);
            setResult(RESULT_OK, intent);
        }

        // The dialog is dismissed before finish so it is not left attached to a finished activity.
        mDialog.dismiss();
        finish();
    }

    /**
     * Pairs a project with the user's tick. Instances are created unticked in onCreate and changed
     * in place by the picker dialog.
     */
    private class SelectableProject
    {
        public SelectableProject(Project project) {
            this.project = project;
        }

        public Project project;
        public boolean selected = false;
    }
}
