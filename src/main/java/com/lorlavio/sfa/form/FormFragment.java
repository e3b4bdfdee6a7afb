/*
 * Shows one form, built from the fragment arguments, as a list whose rows come from a FormAdapter,
 * and forwards search, long-press and photo requests from that list. onCreate reads the arguments
 * and either restores the serialized form or builds it through FormLoader, so it must run before
 * onCreateView, which inflates one of two layouts and wires the adapter and search panel. Photo
 * editing and barcode scanning run in other activities, and onActivityResult feeds their results
 * back into the shared form and adapter. The form is written to the saved state so unsaved answers
 * survive recreation.
 */
package com.lorlavio.sfa.form;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lorlavio.fix.UnfocusRecyclerListener;
import com.lorlavio.sfa.App;
import com.lorlavio.sfa.BarcodeScannerActivity;
import com.lorlavio.sfa.Photos2Activity;
import com.lorlavio.sfa.ProductInfoDialogActivity;
import com.lorlavio.sfa.R;
import com.lorlavio.sfa.form.element.question.QuestionPhoto;
import com.lorlavio.ui.SearchPanel;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;

import java.util.ArrayList;
import java.util.List;

public class FormFragment extends Fragment implements FormAdapter.QuestionPhotosRequestListener, SearchPanel.SearchPanelListener,
        ItemGroupLongClickListener {

    public static final String TAG = "FormFragment";

    /**
     * Argument keys; all but the list position are read in onCreate, and missing int keys read as
     * 0.
     */
    public static final String EXTRA_ID_PROJECT = "extra_id_project";
    public static final String EXTRA_ID_LOCALIZATION = "extra_id_localization";
    public static final String EXTRA_ID_REPORT = "extra_id_report";
    public static final String EXTRA_DATA_TYPE = "extra_data_type";
    public static final String EXTRA_LIST_POSITION = "extra_list_position";
    public static final String EXTRA_READ_ONLY = "extra_read_only";
    public static final String EXTRA_LAYOUT = "extra_layout";

    /**
     * Request codes matched in onActivityResult to tell a return from the photo editor apart from
     * one from the barcode scanner.
     */
    public static final int REQUEST_EDIT_PHOTOS = 0;
    public static final int REQUEST_SCAN_PRODUCTS = 1;

    /**
     * Data kinds passed to FormLoader.loadFormFromDb; they also pick behaviour: products, gratis
     * and POS get the search panel, only the questionnaire gets the forced first photo, and the
     * two localization kinds skip the error dialog.
     */
    public static final int DATA_QUESTIONAIRE = 1;
    public static final int DATA_LOCALIZATION = 2;
    public static final int DATA_PRODUCTS = 3;
    public static final int DATA_GRATIS = 4;
    public static final int DATA_POS = 5;
    public static final int DATA_CLOSED_LOCALIZATION = 6;

    /**
     * The standard layout holds the list and the search panel and restores the scroll position;
     * the expanded layout's root view is the ListView itself.
     */
    public static final int LAYOUT_STANDARD = 1;
    public static final int LAYOUT_EXPANDED = 2;

    public static final String STATE_FORM = "state_form";

    /**
     * Stays null when loading found no data; onCreateView then builds no view, and methods using
     * formAdapter or listView assume a view was created.
     */
    protected Form form;
    protected int idProject;
    protected int idLocalization;
    protected int idReport;
    protected int dataType;
    protected boolean readOnly;
    protected int layout = LAYOUT_STANDARD;

    protected FormLoader formLoader;
    protected FormAdapter formAdapter;

    protected ListView listView;
    protected SearchPanel searchPanel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        // Arguments must be set before the fragment is created, since getArguments is dereferenced
        // without a check.
        Bundle args = getArguments();
        idProject = args.getInt(EXTRA_ID_PROJECT);
        idLocalization = args.getInt(EXTRA_ID_LOCALIZATION);
        idReport = args.getInt(EXTRA_ID_REPORT);
        readOnly = args.getBoolean(EXTRA_READ_ONLY);
        dataType = args.getInt(EXTRA_DATA_TYPE);
        layout = args.getInt(EXTRA_LAYOUT, LAYOUT_STANDARD);

        // Built on every creation, including restores, because handlePhotoEditResult reloads photo
        // answers through it.
        formLoader = new FormLoader(idProject, idLocalization, readOnly, idReport);

        // On recreation the form comes from the bundle rather than the database, keeping answers
        // not yet stored; if the key is absent the form stays null and no view is shown.
        if (savedInstanceState != null) {
            Log.d(TAG, "onCreate savedInstanceState");
            if (savedInstanceState.containsKey(STATE_FORM)) {
                form = (Form) savedInstanceState.getSerializable(STATE_FORM);
            }
        } else {
            Log.d(TAG, "onCreate");
            form = prepareForm();
        }
    }

    /**
     * A negative project id gives a generated form instead of a database load; a NoDataException
     * yields null, with the dialog shown only for non-localization data.
     */
    protected Form prepareForm(){
        if (idProject < 0) {
            return new RandomFormGenerator().generate();
        }

        try {
            return formLoader.loadFormFromDb(dataType);
        }
        catch (FormLoader.NoDataException exc) {
            // missing localization data is not reported to the user
            if (dataType != DATA_LOCALIZATION && dataType != DATA_CLOSED_LOCALIZATION)
                displayDataErrorDialog(exc);
        }
        return null;
    }

    /**
     * The exception message, if any, goes to the database error log; the dialog cannot be
     * cancelled, and its OK button finishes the host activity.
     */
    private void displayDataErrorDialog(Exception exc) {
        if (exc.getMessage() != null) {
            App.getInstance().getDb().logErr("Formularz: " + exc.getMessage());
        }

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setCancelable(false)
                .setMessage(getResources().getString(R.string.data_error_contact_admin))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        getActivity().finish();
                    }
                })
                .create();

        dialog.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        if (form == null)
            return null;

        View view;

        // In the standard layout the list is found inside the inflated view; otherwise the
        // inflated view is cast directly to ListView.
        if (layout == LAYOUT_STANDARD) {
            view = inflater.inflate(R.layout.fragment_form, container, false);
            listView = (ListView) view.findViewById(R.id.listView);

        } else {
            view = inflater.inflate(R.layout.fragment_form_expanded, container, false);
            listView = (ListView) view;
        }

        // UnfocusRecyclerListener is given the host activity as its context and is set on the list
        // before the adapter is attached.
        listView.setRecyclerListener(new UnfocusRecyclerListener(getActivity()));
        formAdapter = new FormAdapter(getActivity(), form, listView);
        formAdapter.setQuestionPhotosRequestListener(this);
        formAdapter.setItemGroupLongClickListener(this);

        // The photo is added to the first question before setAdapter so the list is first drawn
        // with it.
        if (App.getSelectedProject().options.forceFirstPhoto && dataType == DATA_QUESTIONAIRE) {
            // add photo question by force to first element
            formAdapter.addPhotoToFirstQuestion();
        }

        listView.setAdapter(formAdapter);

        // Only the standard layout jumps to EXTRA_LIST_POSITION, defaulting to the top row.
        if (layout == LAYOUT_STANDARD) {
            int pos = getArguments().getInt(EXTRA_LIST_POSITION, 0);
            listView.setSelection(pos);
        }

        // Products, gratis and POS data show the search panel and route its callbacks to this
        // fragment; other kinds leave searchPanel null.
        if (dataType == DATA_PRODUCTS || dataType == DATA_GRATIS || dataType == DATA_POS) {
            searchPanel = (SearchPanel) view.findViewById(R.id.searchPanel);
            searchPanel.setVisibility(View.VISIBLE);
            searchPanel.setSearchPanelListener(this);
        }
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After a successful photo edit the photo answers are reloaded; after a successful scan
        // the scanned product ids are handed to the adapter with the project's
        // availability-question setting, and nothing happens without selected project options.
        if (requestCode == REQUEST_EDIT_PHOTOS && resultCode == Activity.RESULT_OK) {
            handlePhotoEditResult(data);
        } else if (requestCode == REQUEST_SCAN_PRODUCTS && resultCode == Activity.RESULT_OK) {
            if (App.getSelectedProjectOptions() != null) {
                List<Integer> prodIds = BarcodeScannerActivity.getScannedProductsIds(data);
                for (Integer idProd : prodIds) {
                    if (idProd != null) {
                        formAdapter.checkProductAvailabilityById(prodIds, App.getSelectedProjectOptions().products_availability_question);
                    }
                }
            }
        }

        // Runs for any result code from the photo editor, cancel included: with forced first photo
        // on a questionnaire, the host activity is closed if the first question still has no
        // photo.
        if (App.getSelectedProject().options.forceFirstPhoto
                && requestCode == REQUEST_EDIT_PHOTOS && dataType == DATA_QUESTIONAIRE && !formAdapter.checkPhotoToFirstQuestion()) {
            getActivity().finish();
        }
    }

    @Override
    public void onRequestPhotosEdit(QuestionPhoto question) {
        // The collection name is built by QuestionPhotoHelper from the question id, item id and
        // data kind, and tells Photos2Activity which photo set to open.
        String collection = QuestionPhotoHelper.generateCollectionName(question.getId(), question.getItemId(), dataType);

        Intent intent = new Intent(getActivity(), Photos2Activity.class);
        intent.putExtra(Photos2Activity.EXTRA_ID_PROJECT, idProject);
        intent.putExtra(Photos2Activity.EXTRA_ID_LOCALIZATION, idLocalization);
        intent.putExtra(Photos2Activity.EXTRA_COLLECTION, collection);
        intent.putExtra(Photos2Activity.EXTRA_ID_REPORT, question.getIdReport());
        // Buttons are disabled only when the question belongs to a stored report (non-zero id) and
        // is read-only.
        if (question.getIdReport() != 0 && question.isReadOnly())
            intent.putExtra(Photos2Activity.EXTRA_DISABLE_BTNS, true);
        else
            intent.putExtra(Photos2Activity.EXTRA_READ_ONLY, false);
        startActivityForResult(intent, REQUEST_EDIT_PHOTOS);
    }

    /**
     * The returned intent is not read; photo answers for the whole form are reread from the
     * database and the list redrawn.
     */
    protected void handlePhotoEditResult(Intent data) {
        formLoader.reloadPhotoQuestionsFromDb(form, dataType);
        formAdapter.notifyDataSetChanged();
    }

    /**
     * Needs listView, so it only works after onCreateView built a view.
     */
    public int getFirstVisiblePosition() {
        return listView.getFirstVisiblePosition();
    }

    /**
     * Highlighting is switched on first so that rows are already marked when the adapter scrolls
     * to the first invalid element.
     */
    public void highlightInvalidData() {
        formAdapter.setHighlightInvalid(true);
        formAdapter.scrollToFirstInvalidElement();
    }

    public Form getForm() {
        return form;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Form must be Serializable, matching the cast used when restoring in onCreate.
        outState.putSerializable(STATE_FORM, form);
        Log.d(TAG, "onSaveInstanceState");
    }

    /**
     * The scanner starts only after camera permission is granted; a denial does nothing, and with
     * no host activity the call is ignored.
     */
    public void onScanBarcode() {
        if (getActivity() != null) {
            Permissions.check(getActivity(), new String[]{Manifest.permission.CAMERA}, null, null, new PermissionHandler() {
                @Override
                public void onGranted() {
                    startActivityForResult(BarcodeScannerActivity.newIntent(getActivity(), idLocalization, readOnly, idReport), REQUEST_SCAN_PRODUCTS);
                }

                @Override
                public void onDenied(Context context, ArrayList<String> deniedPermissions) {

                }
            });
        }
    }

    /**
     * SearchPanel callbacks hand filtering and clearing to the adapter.
     */
    @Override
    public void onSearch(String s) {
        formAdapter.search(s);
    }

    @Override
    public void onClear() {
        formAdapter.clearSearch();
    }

    /**
     * The long-pressed group id is treated as a product id, and only for product data.
     */
    @Override
    public void onItemGroupLongClick(int idGroup) {
        if (dataType == DATA_PRODUCTS) {
            Intent intent = new Intent(getActivity(), ProductInfoDialogActivity.class);
            intent.putExtra(ProductInfoDialogActivity.EXTRA_PROD_ID, idGroup);
            startActivity(intent);
        }
    }
}
