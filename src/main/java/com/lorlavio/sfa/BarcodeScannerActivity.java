/*
 * Scans EAN-13, EAN-8, UPC-A and UPC-E barcodes from the camera, maps each code to product item
 * groups in the products data form, and collects the chosen item ids. A BarcodeDetector feeds a
 * CameraSource whose preview starts and stops with the SurfaceView surface. Detections arrive on a
 * detector thread, are debounced, and go to onProductScanned, which adds the id directly for a
 * single match or opens a picker dialog on the UI thread when several match. Save and Back both
 * return the collected ids as RESULT_OK. Callers build the launch intent with newIntent and read
 * the result with getScannedProductsIds.
 */
package com.lorlavio.sfa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.lorlavio.sfa.form.Form;
import com.lorlavio.sfa.form.FormFragment;
import com.lorlavio.sfa.form.FormLoader;
import com.lorlavio.sfa.form.element.ItemGroup;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.util.TextUtils;

public class BarcodeScannerActivity extends Activity {
    /**
     * Bit mask of the only four formats the detector reports. Other symbologies are not passed on.
     */
    private static final int BARCODE_FORMATS = Barcode.EAN_13 | Barcode.EAN_8 | Barcode.UPC_A | Barcode.UPC_E;
    private static final String EXTRA_ID_LOCALIZATION = "extra_id_localization";
    private static final String EXTRA_READ_ONLY = "extra_read_only";
    private static final String EXTRA_ID_REPORT = "extra_id_report";
    private static final String EXTRA_SCANNED_PRODUCTS_IDS = "extra_scanned_products_ids";
    /**
     * After a detection is accepted, later detections are ignored for this many milliseconds, so a
     * code held in front of the camera is not handled on every frame.
     */
    private static final int RESULT_DEBOUNCE_INTERVAL_MILLIS = 3000;

    private int idLocalization;
    private boolean readOnly;
    private int idReports;
    private Form form;
    private BarcodeDetector barcodeDetector;
    private CameraSource cameraSource;
    /**
     * A set, so scanning the same product twice records its id once. The returned order is not
     * defined.
     */
    // Written by the detector thread and copied on the UI thread.
    private Set<Integer> scannedProductsIds = Collections.synchronizedSet(new HashSet<Integer>());
    /**
     * Time of the last accepted detection. It starts at zero, so the first detection always passes
     * the debounce check.
     */
    private long lastResultTimeMillis;
    private OrientationEventListener orientationEventListener;
    /**
     * Set once a multi-match picker has been built. While it is showing, new scans are dropped.
     */
    private AlertDialog productPickerDialog;

    /**
     * Any id left out of the intent is read back as -1 in onCreate, and readOnly defaults to
     * false.
     */
    public static Intent newIntent(Context context, int idLocalization, boolean readOnly, int idReports) {
        return new Intent(context, BarcodeScannerActivity.class)
                .putExtra(EXTRA_ID_LOCALIZATION, idLocalization)
                .putExtra(EXTRA_READ_ONLY, readOnly)
                .putExtra(EXTRA_ID_REPORT, idReports);
    }

    /**
     * Never returns null: a null intent, missing extras, an absent key or a null list all give an
     * empty list. The list is the one built by setResultAndFinish, so its order is the set's
     * iteration order.
     */
    public static List<Integer> getScannedProductsIds(Intent intent) {
        if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey(EXTRA_SCANNED_PRODUCTS_IDS)) {
            ArrayList<Integer> result = intent.getExtras().getIntegerArrayList(EXTRA_SCANNED_PRODUCTS_IDS);
            if (result != null) {
                return result;
            }
        }

        return new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_scanner);

        orientationEventListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int i) {
                // stub
            }
        };
        orientationEventListener.disable();

        // Missing extras leave both ids at -1 and readOnly false, and these values go on to
        // FormLoader.
        if (getIntent() != null) {
            idLocalization = getIntent().getIntExtra(EXTRA_ID_LOCALIZATION, -1);
            readOnly = getIntent().getBooleanExtra(EXTRA_READ_ONLY, false);
            idReports = getIntent().getIntExtra(EXTRA_ID_REPORT, -1);
        }

        // The form is loaded before detection is set up. If loading fails, form is null and
        // onProductScanned ignores every scan.
        form = getProductsDataForm();
        initBarcodeDetector();

        // The camera source is built around the detector, so the detector must exist first. The
        // preview itself starts only when the surface is created.
        initCameraSource();
        initSurfaceView();

        findViewById(R.id.scanBTsave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResultAndFinish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        setResultAndFinish();
    }

    private void setResultAndFinish() {
        // Copies the synchronized set into an ArrayList, because the integer-list extra takes an
        // ArrayList<Integer>.
        setResult(RESULT_OK, new Intent().putIntegerArrayListExtra(EXTRA_SCANNED_PRODUCTS_IDS, new ArrayList<>(scannedProductsIds)));
        finish();
    }

    private void initBarcodeDetector() {
        barcodeDetector = new BarcodeDetector.Builder(this)
                .setBarcodeFormats(BARCODE_FORMATS)
                .build();

        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
                // stub
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                // Example: after a detection is accepted at t=10000 ms, frames up to t=13000 are
                // skipped, and the first frame after 13000 is handled.
                if (lastResultTimeMillis + RESULT_DEBOUNCE_INTERVAL_MILLIS < System.currentTimeMillis()) {
                    // debounce first barcode only
                    if (detections != null
                            && detections.getDetectedItems() != null
                            && detections.getDetectedItems().size() > 0
                            && detections.getDetectedItems().valueAt(0) != null) {
                        // Only the first item of the detection set is used, even when several
                        // barcodes are in view.
                        final Barcode barcode = detections.getDetectedItems().valueAt(0);
                        onProductScanned(barcode.rawValue);
                        // The timer resets only when a barcode was actually passed on, so empty
                        // frames do not extend the pause. It also resets when the open picker made
                        // onProductScanned drop the scan.
                        lastResultTimeMillis = System.currentTimeMillis();
                    }
                }
            }
        });
    }

    private void onProductScanned(String ean) {
        // Runs on the detector thread. A scan made while the picker is open is discarded, not
        // queued.
        if (isProductPickerDialogShowing()) {
            return;
        }

        // A blank code, a missing form or no selected project options skip the scan silently, with
        // no vibration and no toast.
        if (!TextUtils.isBlank(ean) && form != null && App.getSelectedProjectOptions() != null) {
            App.vibrate(this, 500);
            // The lookup uses the raw barcode value and the project's
            // products_availability_question. Several matches need a user choice, exactly one is
            // recorded at once, and none shows a not-found toast.
            final List<ItemGroup> matchingItemGroups = form.getProductsWithAvailabilityQuestionByEan(ean, App.getSelectedProjectOptions().products_availability_question);
            if (matchingItemGroups.size() > 1) {
                showProductPickerDialog(ean, matchingItemGroups);
            } else if (matchingItemGroups.size() == 1) {
                final ItemGroup itemGroup = matchingItemGroups.get(0);
                if (itemGroup != null) {
                    scannedProductsIds.add(itemGroup.getItemId());
                    showToast(getString(R.string.product_scanned, itemGroup.getEan(), itemGroup.getName()));
                }
            } else {
                showToast(getString(R.string.product_not_found));
            }
        }
    }

    private void showProductNotFoundDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(BarcodeScannerActivity.this)
                        .setMessage(R.string.product_not_found)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, null)
                        .create()
                        .show();
            }
        });
    }

    /**
     * Posts to the UI thread because callers include the detector thread. The toast is placed at
     * the top, offset 24 by 24.
     */
    private void showToast(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(BarcodeScannerActivity.this, message, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP, 24, 24);
                toast.show();
            }
        });
    }

    private void showProductPickerDialog(final String ean, final List<ItemGroup> productItemGroups) {
        if (productItemGroups == null || isProductPickerDialogShowing()) {
            return;
        }

        // Names are added in the same order as productItemGroups, so the picker's index "which"
        // maps directly back to the matching item group.
        final List<String> productNames = new ArrayList<>();
        for (ItemGroup itemGroup : productItemGroups) {
            productNames.add(itemGroup.getName());
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The picker cannot be cancelled, so a product must be chosen. Picking an item
                // closes the list, which lets scanning resume.
                productPickerDialog = new AlertDialog.Builder(BarcodeScannerActivity.this)
                        .setTitle(getString(R.string.select_product, ean))
                        .setCancelable(false)
                        .setItems(productNames.toArray(new String[0]), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                final ItemGroup itemGroup = productItemGroups.get(which);
                                if (itemGroup != null) {
                                    scannedProductsIds.add(itemGroup.getItemId());
                                    showToast(getString(R.string.product_selected, itemGroup.getEan(), itemGroup.getName()));
                                }
                            }
                        })
                        .create();
                productPickerDialog.show();
            }
        });
    }

    private boolean isProductPickerDialogShowing() {
        return productPickerDialog != null && productPickerDialog.isShowing();
    }

    /**
     * Asks for a 1024x768 preview at 30 fps with autofocus. CameraSource picks the closest size
     * the camera supports.
     */
    private void initCameraSource() {
        cameraSource = new CameraSource.Builder(this, barcodeDetector)
                .setRequestedPreviewSize(1024, 768)
                .setRequestedFps(30.0f)
                .setAutoFocusEnabled(true)
                .build();
    }

    private void initSurfaceView() {
        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
        if (surfaceView != null && surfaceView.getHolder() != null) {
            // The camera preview lives exactly as long as the surface: it starts in surfaceCreated
            // and stops in surfaceDestroyed.
            surfaceView.getHolder().addCallback(new SurfaceHolder.Callback2() {
                @Override
                public void surfaceCreated(SurfaceHolder surfaceHolder) {
                    if (cameraSource != null && surfaceHolder != null) {
                        try {
                            // A start failure is only printed, so the preview stays blank and
                            // nothing is scanned.
                            cameraSource.start(surfaceHolder);
                        } catch (IOException ie) {
                            ie.printStackTrace();
                        }
                    }
                }

                @Override
                public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                    if (cameraSource != null) {
                        cameraSource.stop();
                    }
                }

                @Override
                public void surfaceRedrawNeeded(SurfaceHolder surfaceHolder) {
                    // Not implemented
                }
            });
        }
    }

    /**
     * Any exception during loading is printed and yields null, which makes onProductScanned ignore
     * scans.
     */
    private Form getProductsDataForm() {
        try {
            return new FormLoader(App.getSelectedProjectId(), idLocalization, readOnly, idReports).loadFormFromDb(FormFragment.DATA_PRODUCTS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Releases the detector, then stops and releases the camera, so neither keeps its resources
     * after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        if (barcodeDetector != null) {
            barcodeDetector.release();
        }
        if (cameraSource != null) {
            cameraSource.stop();
            cameraSource.release();
        }
        super.onDestroy();
    }
}
