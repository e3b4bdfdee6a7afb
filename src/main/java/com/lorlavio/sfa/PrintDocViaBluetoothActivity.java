/*
 * Prints a stored document on a Bluetooth Zebra printer in CPCL, with the document chosen by
 * intent extras. onCreate checks the extras and calls findPrinterAndPrint. That method either runs
 * discovery so the user can pick a printer, or connects to the stored address on a worker thread
 * with a prepared Looper. On that worker, printDocument advances the stage kept in mPrintState;
 * stages that need a user answer call showPrintBlockingDialog, which blocks in Looper.loop until a
 * dialog button re-enters printDocument. Print methods write windows-1252 CPCL text, after hackPol
 * substitutions, to the shared connection with pauses between chunks, and the run ends by
 * disconnecting and finishing.
 */
package com.lorlavio.sfa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;

import com.lorlavio.sfa.data.DBAdapter;
import com.lorlavio.sfa.datadefs.Company;
import com.lorlavio.sfa.datadefs.Document;
import com.lorlavio.sfa.datadefs.DocumentLineSimple;
import com.lorlavio.sfa.datadefs.GratisWzData;
import com.lorlavio.sfa.datadefs.Localization;
import com.lorlavio.sfa.datadefs.Project;
import com.lorlavio.sfa.env.EnvParams;
import com.zebra.android.comm.BluetoothPrinterConnection;
import com.zebra.android.comm.ZebraPrinterConnection;
import com.zebra.android.comm.ZebraPrinterConnectionException;
import com.zebra.android.discovery.BluetoothDiscoverer;
import com.zebra.android.discovery.DiscoveredPrinter;
import com.zebra.android.discovery.DiscoveredPrinterBluetooth;
import com.zebra.android.discovery.DiscoveryHandler;
import com.zebra.android.printer.PrinterLanguage;
import com.zebra.android.printer.ZebraIllegalArgumentException;
import com.zebra.android.printer.ZebraPrinter;
import com.zebra.android.printer.ZebraPrinterFactory;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;

public class PrintDocViaBluetoothActivity extends Activity {

    /**
     * Bundle key that carries a dialog button's yes or no answer from the UI thread to the handler
     * on the print worker.
     */
    public static final String DIALOG_DATA_KEY = "dialog_ret_key";
    /**
     * Intent extra keys read in onCreate. The number and type are required for every document; the
     * full number string and location id are required only for gratis and POS WZ.
     */
    public static final String DOCUMENT_NUMBER = "doc_no";
    public static final String DOCUMENT_NUMBER_FULL = "doc_no_full";
    public static final String DOCUMENT_TYPE = "doc_type";
    public static final String LOCATION_ID = "LOCATION_ID";
    public static final String LOCATION_NETWORK_ID = "LOCATION_NETWORK_ID";

    /**
     * Request code passed to startActivityForResult when asking the system to enable Bluetooth;
     * onActivityResult matches on it to resume the flow or report failure.
     */
    public static int REQUEST_ENABLE_BLUETOOTH = 1;


    private Integer mDocNo;
    private Integer mDocumentType;
    private String mFullDocNo;
    private Integer mLocId;
    private Integer mLocIdNetwork;
    private Resources mRes;
    private DBAdapter mDb;
    /**
     * Print stage shared across re-entrant printDocument calls. Null or 0 means a fresh start, 1
     * waits on the missing-fonts answer, 2 is ready, 3 to 6 are the sales document and KP stages,
     * 100 and 101 are the gratis/POS WZ slip, and 1000 is done. Each call resumes from the stage
     * the previous call stored.
     */
    private Integer mPrintState;

    private ProgressDialog mProgressDialog;
    /**
     * Friendly names and addresses of discovered printers, filled at matching indexes by
     * foundPrinter. Index i of one list always pairs with index i of the other, and printersFound
     * relies on that pairing.
     */
    private ArrayList<String> mDiscoveredPrinters = null;
    private ArrayList<String> mDiscoveredPrintersAddresses = null;
    private DiscoveryHandler mDiscoveryHandler = null;
    /**
     * Printer and connection are set on the connect worker and cleared by disconnect; every print
     * method writes through mZebraPrinterConnection, so none of them may run after disconnect.
     */
    private ZebraPrinter mPrinter;
    private ZebraPrinterConnection mZebraPrinterConnection = null;

    /**
     * Set by testStoreFonts when any of the three font files is missing from the printer's file
     * list.
     */
    private boolean mFontsNotInstalled = false;

    /**
     * When EnvParams.PRINT_ONLY_DOC_NUMBER is set, each print method sends only the document
     * number with an original or copy marker instead of the full layout.
     */
    private final boolean printOnlyDocNumber = EnvParams.PRINT_ONLY_DOC_NUMBER;
    /**
     * Carriage return plus line feed ends every CPCL command; the inline label strings below spell
     * the same pair out by hand.
     */
    private String crlf = "\r\n";

    /**
     * Reads and validates the extras, then builds the discovery callbacks and starts the print
     * flow. Any missing required extra goes to dataError and returns before the handler or the
     * lists exist, so findPrinterAndPrint never runs in that case. getIntExtra is called only
     * after hasExtra, so its default of 0 is never mistaken for a supplied value.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        App.registerExceptionHandler(this);
        mRes = getResources();

        Intent myIntent = getIntent();

        mDocNo = null;
        if (myIntent.hasExtra(DOCUMENT_NUMBER)) {
            mDocNo = myIntent.getIntExtra(DOCUMENT_NUMBER, 0);
        }

        if (mDocNo == null) {
            dataError("brak parametru - nr dokumentu!!");
            return;
        }

        mDocumentType = null;
        if (myIntent.hasExtra(DOCUMENT_TYPE)) {
            mDocumentType = myIntent.getIntExtra(DOCUMENT_TYPE, 0);
        }

        if (mDocumentType == null) {
            dataError("brak parametru - receipt!");
            return;
        }

        // Gratis and POS WZ print from the location's gratis or POS list rather than from stored
        // document lines, so they also need the full number string and the location id.
        if (mDocumentType == Document.TYPE_WZ_POS
            || mDocumentType == Document.TYPE_WZ_GRATIS) {
            //typ WZ - w tym przypadku wymagamy podania nr dokumentu jako string i locId
            mFullDocNo = null;
            if (myIntent.hasExtra(DOCUMENT_NUMBER_FULL)) {
                mFullDocNo = myIntent.getStringExtra(DOCUMENT_NUMBER_FULL);
            }
            if (mFullDocNo == null) {
                dataError("brak pelnego numeru wz, mimo ze wywolano drukowanie wz pos lub gratis!");
                return;
            }

            mLocId = null;
            if (myIntent.hasExtra(LOCATION_ID)) {
                mLocId = myIntent.getIntExtra(LOCATION_ID, 0);
            }
            if (mLocId == null) {
                dataError("brak parametru location, mimo ze wywolano drukowanie wz pos lub gratis!");
                return;
            }

            // The network location id is optional; without the extra it stays null.
            mLocIdNetwork = myIntent.hasExtra(LOCATION_NETWORK_ID)
                    ? myIntent.getIntExtra(LOCATION_NETWORK_ID, 0)
                    : null;
        }


        //init a discovery handler
        mDiscoveryHandler = new DiscoveryHandler() {
            // Discovery callbacks arrive off the UI thread, so every branch hops onto it with
            // runOnUiThread before touching dialogs or the lists. A disabled radio is recognized
            // only by this exact message text and ends the activity with RESULT_CANCELED; any
            // other message offers retry or quit.
            public void discoveryError(String message) {
                PrintDocViaBluetoothActivity.this.runOnUiThread(new Runnable() {
                    public void run() {

                        if (message.equals("Bluetooth radio is currently disabled")) {
                            PrintDocViaBluetoothActivity.this.messageDialogQuit(R.string.turn_bluetooth_on, RESULT_CANCELED);
                        } else {
                            PrintDocViaBluetoothActivity.this.errorDialog(
                                    PrintDocViaBluetoothActivity.this.mRes.getString(R.string.error_finding_printer)
                                            + " " + message);
                        }
                    }
                });
            }

            // Closes the spinner and shows the collected printers, or an error dialog when none
            // were found.
            public void discoveryFinished() {
                //this method is called when the discovery process completes.
                PrintDocViaBluetoothActivity.this.runOnUiThread(new Runnable() {

                    public void run() {
                        PrintDocViaBluetoothActivity.this.hideProgressDialog();
                        PrintDocViaBluetoothActivity.this.printersFound();
                    }

                });
            }

            // Appends name and address together so the two lists stay index-aligned. The cast
            // means any reported printer that is not a DiscoveredPrinterBluetooth throws
            // ClassCastException on the UI thread.
            public void foundPrinter(final DiscoveredPrinter printer) {
                //a printer was discovered
                PrintDocViaBluetoothActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        DiscoveredPrinterBluetooth dp = (DiscoveredPrinterBluetooth) printer;
                        PrintDocViaBluetoothActivity.this.mDiscoveredPrinters.add(dp.friendlyName);
                        PrintDocViaBluetoothActivity.this.mDiscoveredPrintersAddresses.add(dp.address);
                    }
                });
            }
        };

        // The lists are created before findPrinterAndPrint starts discovery, because foundPrinter
        // appends to them.
        mDiscoveredPrinters = new ArrayList<String>();
        mDiscoveredPrintersAddresses = new ArrayList<String>();

        findPrinterAndPrint();
    }

    /**
     * Continues after the system Bluetooth prompt. RESULT_OK restarts findPrinterAndPrint now that
     * the radio is on, and RESULT_CANCELED shows an error with retry or quit. Other request codes
     * and result codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_ENABLE_BLUETOOTH) {
            if (resultCode == RESULT_OK)
                findPrinterAndPrint();
            else if (resultCode == RESULT_CANCELED)
                errorDialog(mRes.getString(R.string.error_turning_bluetooth_on));
        }
    }

    /**
     * Returns true only when an adapter exists and is enabled. With no adapter it shows a quit
     * dialog. With the radio off it launches the system enable request and returns false, leaving
     * onActivityResult to resume the flow.
     */
    private boolean checkBluetoothTurnOn() {
        // check for bluetooth
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            messageDialogQuit(R.string.device_does_not_support_bluetooth, RESULT_CANCELED);
            return false;
        } else {
            if (!bluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BLUETOOTH);
                return false;
            }
        }

        return true;
    }

    /**
     * Starts each attempt and is called from onCreate, the Bluetooth prompt result and every retry
     * button. With no stored printer address it runs discovery on a background thread; otherwise
     * it connects and prints on another background thread, so Bluetooth I/O never runs on the UI
     * thread.
     */
    private void findPrinterAndPrint() {

        // The spinner goes up first; the branches below only change its text, because
        // showProgressDialog reuses the existing dialog.
        showProgressDialog(mRes.getString(R.string.turning_bluetooth_on));

        if (!checkBluetoothTurnOn()) return;

        if (App.getPrinterMACAddr() == null) {
            showProgressDialog(mRes.getString(R.string.finding_printer));
            // Each discovery lists the printers afresh.
            mDiscoveredPrinters.clear();
            mDiscoveredPrintersAddresses.clear();
            Thread t = new Thread(new Runnable() {
                public void run() {
                    // Prepares a Looper on this worker before discovery; the finally block quits
                    // it so the thread can end even when discovery throws.
                    Looper.prepare();
                    try {
                        BluetoothDiscoverer.findPrinters(PrintDocViaBluetoothActivity.this, mDiscoveryHandler);        // this will discover bluetooth printers, do not call on the UI thread.
                    } catch (final Exception e) {
                        PrintDocViaBluetoothActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                PrintDocViaBluetoothActivity.this.errorDialog(PrintDocViaBluetoothActivity.this.mRes.getString(R.string.error_finding_printer)
                                        + " " + e.getMessage());
                            }
                        });
                    } finally {
                        Looper.myLooper().quit();
                    }
                }
            });
            t.start();
        } else {
            showProgressDialog(mRes.getString(R.string.connecting_to_printer));
            Thread t = new Thread(new Runnable() {
                public void run() {
                    // showPrintBlockingDialog binds its Handler to this Looper and runs
                    // Looper.loop on it while it waits for a dialog answer. Without the prepare
                    // call, new Handler() on this thread would throw.
                    Looper.prepare();

                    //tutaj najpierw otworzyć połączenie bluetooth i dopiero pobrać drukarke z fabryki
                    mZebraPrinterConnection = new BluetoothPrinterConnection(App.getPrinterMACAddr());

                    try {
                        mZebraPrinterConnection.open();
                        // Verify we connected and can write data
                        if (mZebraPrinterConnection.isConnected()) {
                            // The printer object is created only after a successful open;
                            // testStoreFonts and printLogoIfPresent use it for file access.
                            mPrinter = ZebraPrinterFactory.getInstance(PrinterLanguage.CPCL, mZebraPrinterConnection);

                            // The whole print job runs on this worker and starts from a fresh
                            // state with no answer, also on a retry after a failed job.
                            // printDocument returns once the job has finished or failed, with the
                            // dialogs handled inside it through the looper.
                            mPrintState = null;
                            printDocument(null);
                        } else {
                            // A connection that opened without reporting itself connected is
                            // treated like a failure: it is closed, then the retry, re-find or
                            // cancel choices are shown.
                            disconnect();
                            displayConnectionOptions();
                        }
                    } catch (ZebraPrinterConnectionException e) {
                        Log.e("yar", "Zebra ZebraPrinterConnectionException(1): " + e.getMessage());
                        disconnect();
                        displayConnectionOptions();
                    }
                }
            });
            t.start();
        }


    }


    /**
     * Closes the connection if there is one. Even when close throws, it clears both the connection
     * and the printer fields, so a second call does nothing and the next attempt opens a fresh
     * connection.
     */
    private void disconnect() {
        try {
            if (mZebraPrinterConnection != null) {
                mZebraPrinterConnection.close();
            }
        } catch (ZebraPrinterConnectionException e) {
            Log.e("yar", "Zebra disconnect ZebraPrinterConnectionException(3): " + e.getMessage());
        } finally {
            mZebraPrinterConnection = null;
            mPrinter = null;
        }
    }

    /**
     * Posts to the UI thread because the connect worker calls it. Retry reconnects to the same
     * stored address, re-find first clears the stored printer through App.clearPrinter, and cancel
     * finishes with RESULT_CANCELED. The dialog cannot be dismissed any other way.
     */
    private void displayConnectionOptions() {
        PrintDocViaBluetoothActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                hideProgressDialog();

                AlertDialog.Builder builder = new AlertDialog.Builder(PrintDocViaBluetoothActivity.this);
                builder.setMessage(R.string.error_connecting_to_printer)
                        .setCancelable(false);
                builder.setPositiveButton(R.string.retry,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                findPrinterAndPrint(); //uruchamiana tez w przypadku braku bluetooth
                            }
                        });
                builder.setNeutralButton(R.string.re_find,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                App.clearPrinter();
                                findPrinterAndPrint(); //uruchamiana tez w przypadku braku bluetooth
                            }
                        });
                builder.setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                setResult(RESULT_CANCELED);
                                finish();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }


    /**
     * Shows the discovered printers for selection, or an error offering retry when the list is
     * empty. The chosen index picks the address from the parallel list; App.setPrinterMACAddr
     * stores it before the flow restarts.
     */
    private void printersFound() {
        if (mDiscoveredPrinters.size() > 0) {
            String[] names = new String[mDiscoveredPrinters.size()];
            mDiscoveredPrinters.toArray(names);

            //brakujące nazwy zastępujemy adresem drukarki lub "-"
            int i = 0;
            // Printers that reported no friendly name show their address from the same index
            // instead, or a dash if the address list is shorter. For example, names [null, "A"]
            // with addresses [x, y] become [x, "A"].
            for (String name : names) {
                if (name == null) {
                    names[i] = (mDiscoveredPrintersAddresses.size() > i)
                            ? mDiscoveredPrintersAddresses.get(i)
                            : "-";
                }

                i++;
            }

            new AlertDialog.Builder(this)
                    .setTitle(R.string.select_printer)
                    .setItems(names, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            App.setPrinterMACAddr(mDiscoveredPrintersAddresses.get(which));
                            findPrinterAndPrint();
                        }
                    }).create().show();
        } else {
            errorDialog(mRes.getString(R.string.cannot_find_printer));
        }

    }


    /**
     * Pauses the print worker until the user answers, and must run on a thread with a prepared
     * Looper. The Handler is bound to the calling thread, the dialog is built on the UI thread,
     * and Looper.loop then blocks here while dispatching messages on this worker. With
     * hasNegativeButton false there is a single OK, which always answers true.
     */
    private void showPrintBlockingDialog(int idText, boolean hasNegativeButton) {
        //printState 3 - oryginał dokumentu
        //printState 4 - kopia dokumentu
        //printState 5 - oryginał kp
        //printState 6 - kopia kp

        //osobny thread, ktory sobie czeka, a klikniecie dajemy handlerowi, ktory go konczy

        Handler answerHandler = new Handler() {
            // Runs on the print worker inside Looper.loop: the answer re-enters printDocument,
            // which resumes from mPrintState, and then the looper is quit. Nested loops on one
            // thread share a message queue, so one quit ends every pending loop. Each earlier
            // printDocument frame then returns and finds mPrintState already at 1000.
            @Override
            public void handleMessage(Message msg) {
                boolean choice = msg.getData().getBoolean(DIALOG_DATA_KEY);
                PrintDocViaBluetoothActivity.this.printDocument(choice);
                this.getLooper().quit();
            }
        };


        PrintDocViaBluetoothActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                hideProgressDialog();

                AlertDialog.Builder builder = new AlertDialog.Builder(PrintDocViaBluetoothActivity.this);
                builder.setMessage(idText)
                        .setCancelable(false);
                Bundle bundle = new Bundle(); //wyjściowy komunikat z pytania dialogowego
                // Both buttons share one Message and one Bundle; only one can fire, because the
                // dialog is not cancelable and each click dismisses it.
                final Message msg = new Message();
                DialogInterface.OnClickListener positiveAction = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Each button raises the printing spinner before handing the answer to the
                        // worker, since the worker writes to the printer next.
                        PrintDocViaBluetoothActivity.this.showProgressDialog(PrintDocViaBluetoothActivity.this.mRes.getString(R.string.printing));
                        bundle.putBoolean(DIALOG_DATA_KEY, true);
                        msg.setData(bundle);
                        answerHandler.sendMessage(msg);
                    }
                };
                DialogInterface.OnClickListener negativeAction = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        PrintDocViaBluetoothActivity.this.showProgressDialog(PrintDocViaBluetoothActivity.this.mRes.getString(R.string.printing));
                        bundle.putBoolean(DIALOG_DATA_KEY, false);
                        msg.setData(bundle);
                        answerHandler.sendMessage(msg);
                    }
                };
                if (!hasNegativeButton) {
                    builder.setPositiveButton(R.string.ok, positiveAction);
                } else {
                    builder.setPositiveButton(R.string.yes, positiveAction);
                    builder.setNegativeButton(R.string.no, negativeAction);
                }
                builder.create().show();
            }
        });

        // Blocks the worker here; the call returns only after the handler or printDocument quits
        // the looper.
        Looper.loop();
    }

    /**
     * Advances the print job by stage and is re-entered with the user's answer each time a stage
     * asks. choice is unboxed at stages 1, 4, 6 and 101, so the first call with null is valid only
     * from a fresh state. For a cash invoice with KP and both copies: null→2→3 prints the original
     * and asks; yes gives 4, prints the copy, sets 5 and asks to tear off; OK prints the KP
     * original, sets 6 and asks; yes prints the KP copy and finishes.
     */
    private void printDocument(Boolean choice) {

        try {
            // The spinner update is posted to the UI thread because this method runs on the print
            // worker.
            runOnUiThread(new Runnable() {
                public void run() {
                    showProgressDialog(mRes.getString(R.string.printing));
                }
            });


            // The font check runs once per job, on a fresh state; a false result would park the
            // job at stage 1 and ask whether to continue.
            if (mPrintState == null || mPrintState == 0) {
                if (!testStoreFonts()) {
                    mPrintState = 1;
                    showPrintBlockingDialog(R.string.fonts_not_installed, true);
                } else {
                    mPrintState = 2;
                }
            }

            boolean retQuit = false;
            // At stage 1 a no answer ends the job as finished, and a yes continues to stage 2
            // within this same call.
            if (mPrintState == 1) {
                if (!choice)
                    retQuit = true;
                else
                    mPrintState = 2;
            }

            // Stage 2 picks the layout: invoices, receipts and WZ go to the sales document stages,
            // and gratis and POS WZ go to the handover slip stages. Any other type matches no
            // stage, and the call ends without printing or finishing.
            if (mPrintState == 2) {
                // The database handle is fetched once and kept for the later stages and the print
                // methods.
                if (mDb == null)
                    mDb = App.getInstance().getDb();

                if (mDocumentType == Document.TYPE_INVOICE
                        || mDocumentType == Document.TYPE_RECEIPT
                        || mDocumentType == Document.TYPE_WZ)
                    mPrintState = 3;
                else if (mDocumentType == Document.TYPE_WZ_GRATIS
                        || mDocumentType == Document.TYPE_WZ_POS) {
                    mPrintState = 100;
                }
            }

            // Each printing stage prints, advances mPrintState, then blocks in the dialog; the
            // answer arrives as a nested printDocument call.
            if (mPrintState == 3) {
                printSellDocument(true);
                mPrintState = 4;
                showPrintBlockingDialog(R.string.message_print_document_copy, true);
            }

            // The answer to the copy question decides whether a copy is printed. The KP stage
            // follows only for a cash payment on an invoice when the project enables printKP;
            // otherwise the job ends. When no copy was printed, stage 5 is reached without the
            // tear-off prompt and runs in this same call.
            if (mPrintState == 4) {
                boolean kp = (choice) ? true : false;


                if (kp)
                    printSellDocument(false);

                Document doc = mDb.getDocument(mDocumentType, mDocNo);

                // paymentWay indexes Document.WAY_OF_PAYMENT, and isCashPayment decides from the
                // resulting label.
                boolean isCashPayment = isCashPayment(Document.WAY_OF_PAYMENT[doc.paymentWay]);

                Project actualProject = mDb.getProject(doc.projectId);
                boolean isPrintKP = (actualProject != null) && actualProject.options.printKP;

                if (isCashPayment && mDocumentType == Document.TYPE_INVOICE && isPrintKP) {
                    mPrintState = 5;
                    if (kp)
                        showPrintBlockingDialog(R.string.message_tear_off_page_to_continue, false);
                } else
                    retQuit = true;
            }


            //printState 5 - oryginał kp
            if (mPrintState == 5) {
                printKP(true);
                mPrintState = 6;
                showPrintBlockingDialog(R.string.message_print_document_copy, true);
            }

            // Stage 6 prints the KP copy only on yes, then ends the job in every case.
            if (mPrintState == 6) {
                boolean kp = (choice) ? true : false;
                if (kp)
                    printKP(false);

                retQuit = true;
            }


            // Stages 100 and 101 mirror 3 and 4 for gratis and POS WZ: original, copy question,
            // optional copy, done.
            if (mPrintState == 100) {
                printPosGratisWz(true);
                mPrintState = 101;
                showPrintBlockingDialog(R.string.message_print_document_copy, true);
            }

            if (mPrintState == 101) {
                boolean kp = (choice)
                        ? true
                        : false;

                if (kp) {
                    printPosGratisWz(false);
                }

                retQuit = true;
            }


            // Finishing disconnects first, posts success to the UI thread, then sets stage 1000
            // and quits this worker's looper. Every blocked showPrintBlockingDialog call then
            // returns, and the earlier frames skip all stages.
            if (retQuit) {
                disconnect();
                runOnUiThread(new Runnable() {
                    public void run() {
                        hideProgressDialog();
                        printSuccessful();
                    }
                });

                mPrintState = 1000;
                Looper.myLooper().quit();
            }
        } catch (Exception e) {
            // Any failure, including printer I/O, is logged, the connection is dropped and the
            // error dialog is posted to the UI thread. Stage 1000 and the looper quit happen only
            // when a database handle exists.
            Log.e("yar", "Exception: " + e.getMessage());
            disconnect();

            if (mDb != null) {
                try {
                    // A logging failure is swallowed so the printing error dialog below is still
                    // shown.
                    mDb.logErr("Wydruk dokumentu: " + e.getMessage());
                } catch (Exception ignore) {
                }

                mPrintState = 1000;
                Looper.myLooper().quit();
            }

            runOnUiThread(new Runnable() {
                public void run() {
                    hideProgressDialog();
                    PrintDocViaBluetoothActivity.this.errorDialog(PrintDocViaBluetoothActivity.this.mRes.getString(R.string.printing_error));
                    App.getInstance().getDb().logErr("! Wydruk - " + e.getClass() + " : " + e.getMessage());
                }
            });
        }
    }



    /**
     * Prints the handover slip for gratis and POS WZ from the selected project's gratis or POS
     * list for mLocId. Supplier data comes from the project's gratisWZdata and the recipient from the
     * location. Output is sent in order: a line-print header, the optional logo, the address
     * block, a table header label, one label per listed item, and a signature label. An empty list
     * prints nothing.
     */
    private void printPosGratisWz(boolean originalDocument) throws UnsupportedEncodingException, ZebraPrinterConnectionException {
        String fullDocNo = mFullDocNo;

        Project p = App.getSelectedProject();
        Localization loc = mDb.getLocalization(p.id, mLocId);

        Cursor dane = null;
        if (mDocumentType == Document.TYPE_WZ_GRATIS) {

            dane = mDb.getGratisList(p, loc, 0);

        } else if (mDocumentType == Document.TYPE_WZ_POS) {
            dane = mDb.getPosList(p, loc, 0);
        }

        if (dane.getCount() <= 0) {
            dane.close();
            return;
        }

        int iSymbol = dane.getColumnIndex("name");
        int iIlosc = dane.getColumnIndex("quantity");

        GratisWzData gd = p.options.gratisWZdata;
        Localization l = mDb.getLocalization(App.getSelectedProjectId(), mLocId);

        // In number-only mode the slip shrinks to the full number plus (O) for the original or (K)
        // for a copy.
        if (printOnlyDocNumber) {
            printString(fullDocNo + ((originalDocument) ? " (O)" : " (K)"));
            dane.close();
            return;
        }

        //----------------- nagłówek ----------------//
        StringBuilder pz = new StringBuilder();
        // The ! U1 lines are CPCL line-print commands. BEGIN-PAGE and END-PAGE bracket a block,
        // IN-DOTS sets dot units, PAGE-WIDTH sets 580 dots, SETLP selects a stored font file and
        // size, and LMARGIN sets the left margin.
        pz.append("! U1 BEGIN-PAGE").append(crlf);
        pz.append("! U1 IN-DOTS").append(crlf);
        pz.append("! U1 PAGE-WIDTH 580").append(crlf);
        pz.append("! U1 RY 20").append(crlf);

        String docWzName = "";
        if (mDocumentType == Document.TYPE_WZ_GRATIS) docWzName = "materiałów gratisowych";
        else if (mDocumentType == Document.TYPE_WZ_POS) docWzName = "materiałów POS";

        // FRE11BPT.CPF, FRE08BPT.CPF and FSS08PT.CPF are the font files that testStoreFonts checks
        // for on the printer.
        pz.append("! U1 SETLP FRE11BPT.CPF 0 29").append(crlf);
        pz.append("! U1 LMARGIN 61").append(crlf);
        pz.append(hackPol("Pokwitowanie odbioru")).append(crlf);
        pz.append(hackPol(docWzName)).append(crlf);
        pz.append(hackPol(fullDocNo)).append(crlf);

        // With EnvParams.PRINT_DOC_VERSION set, the original or copy marker is printed, pushed
        // right by a larger margin.
        if (EnvParams.PRINT_DOC_VERSION) {
            pz.append("! U1 SETLP FSS08PT.CPF 0 16").append(crlf);
            pz.append("! U1 LMARGIN 250").append(crlf);
            pz.append(hackPol((originalDocument) ? "Oryginał" : "Kopia")).append(crlf);
        }

        pz.append("! U1 LMARGIN 5").append(crlf);
        pz.append("! U1 SETLP FRE08BPT.CPF 0 16").append(crlf);

        pz.append(crlf).append("Dostawca").append(crlf);
        // Each chunk is encoded as windows-1252, so text must already hold hackPol substitutes for
        // characters outside that code page; delay then paces the next write.
        mZebraPrinterConnection.write(pz.toString().getBytes("windows-1252"));
        delay();

        // The logo, if any, prints between the supplier heading and the supplier's address lines.
        printLogoIfPresent();

        pz = new StringBuilder();
        pz.append("! U1 SETLP FSS08PT.CPF 0 16");
        pz.append(crlf);

        pz.append(hackPol(gd.nazwa));
        pz.append(crlf);
        pz.append(hackPol(gd.ulica));
        pz.append(crlf);
        pz.append(gd.kod);
        pz.append(' ');
        pz.append(hackPol(gd.miasto));
        pz.append(crlf);

        // Optional supplier lines are skipped when null, while nazwa, ulica, kod and miasto are
        // always printed.
        if (gd.telefon != null) {
            pz.append(hackPol(gd.telefon));
            pz.append(crlf);
        }
        if (gd.nip != null) {
            pz.append(hackPol(gd.nip));
            pz.append(crlf);
        }
        if (gd.regon != null) {
            pz.append(hackPol(gd.regon));
            pz.append(crlf);
        }
        if (gd.www != null) {
            pz.append(hackPol(gd.www));
            pz.append(crlf);
        }
        if (gd.email != null) {
            pz.append(hackPol(gd.email));
            pz.append(crlf);
        }

        pz.append(crlf);
        pz.append("! U1 SETLP FRE08BPT.CPF 0 16").append(crlf);
        pz.append("Odbiorca").append(crlf);
        pz.append("! U1 SETLP FSS08PT.CPF 0 16").append(crlf);

        pz.append(hackPol(l.name));
        pz.append(crlf);
        pz.append(hackPol(l.street));
        pz.append(' ');
        pz.append(hackPol(l.street_no));
        // The flat number is appended after an m. separator only when it is present and non-empty.
        if (l.flat_no != null && l.flat_no.length() > 0) {
            pz.append(" m. ");
            pz.append(hackPol(l.flat_no));
        }

        pz.append(crlf);
        pz.append(l.zipcode);
        pz.append(' ');
        pz.append(hackPol(l.city));
        pz.append(crlf);
        // The tax number line appears only when the location has a non-empty taxno.
        if (l.taxno != null && l.taxno.length() > 0) {
            pz.append("NIP: ");
            pz.append(l.taxno);
            pz.append(crlf);
        }

        pz.append(crlf);

        // The slip carries today's date in the device's default date format, not a stored document
        // date.
        GregorianCalendar cal = new GregorianCalendar();
        pz.append("Data wystawienia: ").append(DateFormat.getDateInstance().format(cal.getTimeInMillis()));
        pz.append(crlf);
        pz.append("! U1 END-PAGE").append(crlf);
        mZebraPrinterConnection.write(pz.toString().getBytes("windows-1252"));
        delay();

        //----------------- wykaz materiałów ----------------//

        StringBuilder mat = new StringBuilder();
        // A CPCL label starts with ! 0 200 200 86 1: no offset, 200 dpi horizontally and
        // vertically, 86 dots tall, one copy. BOX and LINE take x0 y0 x1 y1 and a line width, and
        // T takes font, size, x, y and text.
        mat.append("! 0 200 200 86 1").append(crlf);
        mat.append("LABEL").append(crlf);
        mat.append("CONTRAST 0").append(crlf);
        mat.append("TONE 0").append(crlf);
        mat.append("SPEED 5").append(crlf);
        mat.append("PAGE-WIDTH 580").append(crlf);
        mat.append("BAR-SENSE").append(crlf);
        mat.append(";// PAGE 0000000005800086").append(crlf);
        mat.append("BOX 9 10 555 85 1").append(crlf);
        mat.append("LINE 145 48 145 85 1").append(crlf);
        mat.append("LINE 9 47 555 47 1").append(crlf);

        mat.append("T Fre08Bpt.cpf 0 125 15 Nazwa towaru (rodzaj)").append(crlf);
        mat.append("T Fre08Bpt.cpf 0 19 52 Iloœæ").append(crlf);
        mat.append("T Fre08Bpt.cpf 0 155 52 Uwagi").append(crlf);


        mat.append("PRINT").append(crlf);

        mZebraPrinterConnection.write(mat.toString().getBytes("windows-1252"));
        delay();

        String nm;
        Integer quantity;
        int i = 1;
        // Items with a quantity of zero or less are skipped.
        while (dane.moveToNext()) {
            nm = dane.getString(iSymbol);
            quantity = dane.getInt(iIlosc);

            if (quantity <= 0)
                continue;

            // Names over 45 characters are cut to their first 44. A 50-character name prints as 44
            // characters, while a 45-character name is kept whole.
            if (nm.length() > 45) nm = nm.substring(0, 44);

            mat = new StringBuilder();
            // Each item is its own 74-dot label with side lines, so the rows stack into one
            // continuous table: the name goes on the first line and the quantity below it at x 19.
            mat.append("! 0 200 200 74 1\r\nLABEL\r\nCONTRAST 0\r\nTONE 0\r\nSPEED 5\r\nPAGE-WIDTH 580\r\nBAR-SENSE\r\n;// PAGE 0000000005800071\r\nLINE 145 34 145 71 1\r\nLINE 9 34 555 34 1\r\nLINE 555 70 555 0 1\r\nLINE 9 71 9 0 1\r\nLINE 9 71 555 71 1\r\nT Fss08pt.cpf 0 19 3 " + hackPol(nm) + "\r\nT Fss08pt.cpf 0 19 39 " + quantity + "\r\nPRINT\r\n");

            //w/o utf8
            StringBuilder matX = new StringBuilder();
            // Copies mat character by character, giving the same text as mat.toString().
            for (i = 0; i < mat.length(); i++) {
                matX.append(mat.charAt(i));
            }

            mZebraPrinterConnection.write(matX.toString().getBytes("windows-1252"));
            delay();
        }

        dane.close();
        dane = null;

        //stopka ----------------------------------------

        pz = new StringBuilder();
        // The footer label is 400 dots tall with two signature lines; the longer 1500 ms pause
        // follows this last write.
        pz.append("! 0 200 200 400 1").append(crlf);
        pz.append("LABEL").append(crlf);
        pz.append("CONTRAST 0").append(crlf);
        pz.append("TONE 0").append(crlf);
        pz.append("SPEED 5").append(crlf);
        pz.append("PAGE-WIDTH 580").append(crlf);
        pz.append("BAR-SENSE").append(crlf);

        pz.append("LINE 80 281 465 281 1").append(crlf);
        pz.append("T Fss08pt.cpf 0 90 290 ").append(hackPol("Odebra³ (imiê, nazwisko i podpis)")).append(crlf);

        pz.append("LINE 80 145 465 145 1").append(crlf);
        pz.append("T Fss08pt.cpf 0 90 154 ").append(hackPol("Wystawi³ (imiê, nazwisko i podpis)")).append(crlf);

        pz.append("PRINT").append(crlf);

        mZebraPrinterConnection.write(pz.toString().getBytes("windows-1252"));
        delay(1500);  //ramka potrzebuje juz troche czasu
    }


    /**
     * Prints the stored document mDocNo of mDocumentType. An invoice gets a buyer block, VAT
     * totals and the amount in words, a receipt the same totals without a buyer, and a WZ only
     * names and quantities. Supplier data comes from App.getCompany unless the selected project carries
     * invoice_data, which then takes its place.
     */
    private void printSellDocument(boolean originalDocument)
            throws UnsupportedEncodingException, ZebraPrinterConnectionException {
        Document doc = mDb.getDocument(mDocumentType, mDocNo);
        DocumentLineSimple[] lines = mDb.getDocumentLines(mDocumentType, mDocNo);
        Localization loc = mDb.getLocalization(doc.projectId, doc.locId);

        Company comp = App.getCompany();
        if (App.getSelectedProject().options.invoice_data != null) {
            comp = App.getSelectedProject().options.invoice_data;
        }

        if (printOnlyDocNumber) {
            printString(doc.numberFull + ((originalDocument) ? " (O)" : " (K)"));
            return;
        }

        //----------------- nagłówek ----------------//
        StringBuilder pz = new StringBuilder();
        pz.append("! U1 BEGIN-PAGE").append(crlf);
        pz.append("! U1 IN-DOTS").append(crlf);
        pz.append("! U1 PAGE-WIDTH 580").append(crlf);
        pz.append("! U1 RY 20").append(crlf);
        pz.append("! U1 SETLP FRE11BPT.CPF 0 29").append(crlf);

        // An invoice uses a smaller left margin for its heading than a receipt or a WZ.
        if (mDocumentType == Document.TYPE_INVOICE) {
            pz.append("! U1 LMARGIN 34").append(crlf);
            pz.append("Faktura ").append(hackPol(doc.numberFull)).append(crlf);
        } else if (mDocumentType == Document.TYPE_RECEIPT) {
            pz.append("! U1 LMARGIN 61").append(crlf);
            pz.append("Paragon ").append(hackPol(doc.numberFull)).append(crlf);
        } else if (mDocumentType == Document.TYPE_WZ) {
            pz.append("! U1 LMARGIN 61").append(crlf);
            pz.append(hackPol("Pokwitowanie odbioru towaru")).append(crlf);
            pz.append(hackPol(doc.numberFull)).append(crlf);
        }

        if (EnvParams.PRINT_DOC_VERSION) {
            pz.append("! U1 SETLP FSS08PT.CPF 0 16").append(crlf);
            pz.append("! U1 LMARGIN 250").append(crlf);
            pz.append(hackPol((originalDocument) ? "Orygina³" : "Kopia")).append(crlf);
        }

        pz.append("! U1 LMARGIN 5").append(crlf);
        pz.append("! U1 SETLP FRE08BPT.CPF 0 16").append(crlf);

        pz.append(crlf);
        // A WZ labels the company block differently from invoices and receipts.
        if (mDocumentType == Document.TYPE_WZ) {
            pz.append("Sprzedawca").append(crlf);
        } else {
            pz.append("Dostawca").append(crlf);
        }

        mZebraPrinterConnection.write(pz.toString().getBytes("windows-1252"));
        delay();

        printLogoIfPresent();

        pz = new StringBuilder();
        pz.append("! U1 SETLP FSS08PT.CPF 0 16");
        pz.append(crlf);

        pz.append(hackPol(comp.nazwa));
        pz.append(crlf);
        pz.append(hackPol(comp.ulica));
        pz.append(crlf);
        pz.append(comp.kod);
        pz.append(' ');
        pz.append(hackPol(comp.miasto));
        pz.append(crlf);

        if (comp.telefon != null) {
            pz.append(hackPol(comp.telefon));
            pz.append(crlf);
        }
        if (comp.nip != null) {
            pz.append(hackPol(comp.nip));
            pz.append(crlf);
        }
        if (comp.regon != null) {
            pz.append(hackPol(comp.regon));
            pz.append(crlf);
        }
        if (comp.www != null) {
            pz.append(hackPol(comp.www));
            pz.append(crlf);
        }
        if (comp.email != null) {
            pz.append(hackPol(comp.email));
            pz.append(crlf);
        }
        if (comp.konto != null) {
            pz.append(hackPol(comp.konto));
            pz.append(crlf);
        }

        pz.append(crlf);

        // The buyer or recipient block is printed only for invoices and WZ, and its tax number
        // comes from the location record, not the document.
        if (mDocumentType == Document.TYPE_INVOICE || mDocumentType == Document.TYPE_WZ) {
            pz.append("! U1 SETLP FRE08BPT.CPF 0 16").append(crlf);
            if (mDocumentType == Document.TYPE_INVOICE) {
                pz.append("Nabywca").append(crlf);
            } else {
                pz.append("Odbiorca").append(crlf);
            }
            pz.append("! U1 SETLP FSS08PT.CPF 0 16").append(crlf);
            pz.append(hackPol(doc.inv_name));
            pz.append(crlf);
            pz.append(hackPol(doc.inv_street));
            pz.append(' ');
            pz.append(hackPol(doc.inv_street_no));
            if (doc.inv_flat_no != null && doc.inv_flat_no.length() > 0) {
                pz.append(" m. ");
                pz.append(hackPol(doc.inv_flat_no));
            }
            pz.append(crlf);
            pz.append(doc.inv_zipcode);
            pz.append(' ');
            pz.append(hackPol(doc.inv_city_name));
            pz.append(crlf);
            pz.append("NIP: ");
            pz.append(loc.taxno);
            pz.append(crlf);
            pz.append(crlf);
        }

        pz.append(hackPol("Data wystawienia: ")).append(DateFormat.getDateInstance().format(doc.drawDate));
        pz.append(crlf);
        // The delivery date line exists only for invoices and receipts.
        if (mDocumentType == Document.TYPE_INVOICE || mDocumentType == Document.TYPE_RECEIPT) {
            pz.append(hackPol("Data dostawy: ")).append(DateFormat.getDateInstance().format(doc.sellDate));
            pz.append(crlf);
        }
        pz.append("! U1 END-PAGE").append(crlf);

        mZebraPrinterConnection.write(pz.toString().getBytes("windows-1252"));
        delay();

        //----------------- wykaz towarów -------------------------

        StringBuilder mat;
        // For the table header, invoices and receipts get five columns split at x 145, 283 and
        // 420, and a WZ gets two columns split at x 145.
        if (mDocumentType == Document.TYPE_INVOICE
                || mDocumentType == Document.TYPE_RECEIPT) {

            mat = new StringBuilder();
            mat.append("! 0 200 200 86 1").append(crlf);
            mat.append("LABEL").append(crlf);
            mat.append("CONTRAST 0").append(crlf);
            mat.append("TONE 0").append(crlf);
            mat.append("SPEED 5").append(crlf);
            mat.append("PAGE-WIDTH 580").append(crlf);
            mat.append("BAR-SENSE").append(crlf);
            mat.append(";// PAGE 0000000005800086").append(crlf);
            mat.append("BOX 9 10 555 85 1").append(crlf);
            mat.append("LINE 145 48 145 85 1").append(crlf);
            mat.append("LINE 283 47 283 84 1").append(crlf);
            mat.append("LINE 420 47 420 84 1").append(crlf);
            mat.append("LINE 174 269 176 271 1").append(crlf);
            mat.append("LINE 9 47 555 47 1").append(crlf);

            mat.append("T Fre08Bpt.cpf 0 125 15 ").append(hackPol("Nazwa wyrobu, us³ugi")).append(crlf);
            mat.append("T Fre08Bpt.cpf 0 19 52 ").append(hackPol("Ilość")).append(crlf);
            mat.append("T Fre08Bpt.cpf 0 155 52 ").append(hackPol("St. VAT")).append(crlf);
            mat.append("T Fre08Bpt.cpf 0 291 52 ").append(hackPol("Cena netto")).append(crlf);
            mat.append("T Fre08Bpt.cpf 0 427 52 ").append(hackPol("Wart. netto")).append(crlf);

            mat.append("PRINT").append(crlf);

            mZebraPrinterConnection.write(mat.toString().getBytes("windows-1252"));
            delay();

        } else if (mDocumentType == Document.TYPE_WZ) {

            mat = new StringBuilder();
            mat.append("! 0 200 200 86 1").append(crlf);
            mat.append("LABEL").append(crlf);
            mat.append("CONTRAST 0").append(crlf);
            mat.append("TONE 0").append(crlf);
            mat.append("SPEED 5").append(crlf);
            mat.append("PAGE-WIDTH 580").append(crlf);
            mat.append("BAR-SENSE").append(crlf);

            mat.append(";// PAGE 0000000005800086").append(crlf);
            mat.append("BOX 9 10 555 85 1").append(crlf);
            mat.append("LINE 145 48 145 85 1").append(crlf);
            mat.append("LINE 9 47 555 47 1").append(crlf);

            mat.append("T Fre08Bpt.cpf 0 125 15 ").append(hackPol("Nazwa towaru (rodzaj)")).append(crlf);
            mat.append("T Fre08Bpt.cpf 0 19 52 ").append(hackPol("Iloœæ")).append(crlf);
            mat.append("T Fre08Bpt.cpf 0 155 52 ").append(hackPol("Uwagi")).append(crlf);

            mat.append("PRINT").append(crlf);

            mZebraPrinterConnection.write(mat.toString().getBytes("windows-1252"));
            delay();
        }


        int i;
        // Long product names are cut in the document line objects themselves, to 44 characters
        // when longer than 45.
        for (DocumentLineSimple ln : lines) {
            if (ln.product_name.length() > 45) ln.product_name = ln.product_name.substring(0, 44);

            mat = new StringBuilder();

            // Each row label puts the name on its first line. For invoices and receipts it places
            // quantity, VAT rate, discounted net price and discounted net value under the column
            // split points; other types get only the quantity.
            if (mDocumentType == Document.TYPE_INVOICE
                    || mDocumentType == Document.TYPE_RECEIPT) {
                mat.append("! 0 200 200 74 1\r\nLABEL\r\nCONTRAST 0\r\nTONE 0\r\nSPEED 5\r\nPAGE-WIDTH 580\r\nBAR-SENSE\r\n;// PAGE 0000000005800071\r\nLINE 145 34 145 71 1\r\nLINE 283 34 283 71 1\r\nLINE 420 34 420 71 1\r\nLINE 9 34 555 34 1\r\nLINE 555 70 555 0 1\r\nLINE 9 71 9 0 1\r\nLINE 9 71 555 71 1\r\nT Fss08pt.cpf 0 19 3 " + hackPol(ln.product_name) + "\r\nT Fss08pt.cpf 0 429 39 " + ln.netto_discount + "\r\nT Fss08pt.cpf 0 19 39 " + ln.qty + "\r\nT Fss08pt.cpf 0 155 39 " + ln.vat_rate + "\r\nT Fss08pt.cpf 0 293 39 " + ln.discount_price + "\r\nPRINT\r\n");
            } else {
                mat.append("! 0 200 200 74 1\r\nLABEL\r\nCONTRAST 0\r\nTONE 0\r\nSPEED 5\r\nPAGE-WIDTH 580\r\nBAR-SENSE\r\n;// PAGE 0000000005800071\r\nLINE 145 34 145 71 1\r\nLINE 9 34 555 34 1\r\nLINE 555 70 555 0 1\r\nLINE 9 71 9 0 1\r\nLINE 9 71 555 71 1\r\nT Fss08pt.cpf 0 19 3 " + hackPol(ln.product_name) + "\r\nT Fss08pt.cpf 0 19 39 " + ln.qty + "\r\nPRINT\r\n");
            }

            //w/o utf8
            StringBuilder matX = new StringBuilder();
            for (i = 0; i < mat.length(); i++) {
                matX.append(mat.charAt(i));
            }

            mZebraPrinterConnection.write(matX.toString().getBytes("windows-1252"));
            delay();
        }


        // Totals print only for invoices and receipts: a header, one row per VAT rate, then a
        // grand total row.
        if (mDocumentType == Document.TYPE_INVOICE
                || mDocumentType == Document.TYPE_RECEIPT) {
            mat = new StringBuilder();
            mat.append("! 0 200 200 95 1").append(crlf);
            mat.append("LABEL").append(crlf);
            mat.append("CONTRAST 0").append(crlf);
            mat.append("TONE 0").append(crlf);
            mat.append("SPEED 5").append(crlf);
            mat.append("PAGE-WIDTH 580").append(crlf);
            mat.append("BAR-SENSE").append(crlf);
            mat.append(";// PAGE 0000000005800095").append(crlf);
            mat.append("LINE 145 26 145 93 1").append(crlf);
            mat.append("LINE 283 26 283 92 1").append(crlf);
            mat.append("LINE 420 26 420 93 1").append(crlf);
            mat.append("LINE 555 92 555 25 1").append(crlf);
            mat.append("LINE 9 92 9 25 1").append(crlf);
            mat.append("LINE 9 26 555 26 1").append(crlf);
            mat.append("LINE 9 92 555 92 1").append(crlf);
            mat.append("T Fre08Bpt.cpf 0 430 59 brutto").append(crlf);
            mat.append("T Fre08Bpt.cpf 0 430 31 SUMA").append(crlf);
            mat.append("T Fre08Bpt.cpf 0 19 31 SUMA").append(crlf);
            mat.append("T Fre08Bpt.cpf 0 154 31 Stawka").append(crlf);
            mat.append("T Fre08Bpt.cpf 0 155 59 VAT").append(crlf);
            mat.append("T Fre08Bpt.cpf 0 292 59 VAT").append(crlf);
            mat.append("T Fre08Bpt.cpf 0 19 59 netto").append(crlf);
            mat.append("T Fre08Bpt.cpf 0 292 31 SUMA").append(crlf);

            mat.append("PRINT").append(crlf);

            mZebraPrinterConnection.write(mat.toString().getBytes("windows-1252"));

            delay();


            BigDecimal[] tsum;
            // One row is printed per rate returned for the document. The summary array is laid out
            // as net at x 19, VAT at x 292 and gross at x 429, under the matching column headings.
            int[] stawki = mDb.getDocumentTaxRates(doc.receipt, doc.number);

            for (i = 0; i < stawki.length; i++) {
                tsum = mDb.getDocTaxRateSumaries(doc.receipt, doc.number, stawki[i]);

                mat = new StringBuilder();

                mat.append("! 0 200 200 41 1").append(crlf);
                mat.append("LABEL").append(crlf);
                mat.append("CONTRAST 0").append(crlf);
                mat.append("TONE 0").append(crlf);
                mat.append("SPEED 5").append(crlf);
                mat.append("PAGE-WIDTH 580").append(crlf);
                mat.append("BAR-SENSE").append(crlf);
                mat.append(";// PAGE 0000000005800041").append(crlf);
                mat.append("LINE 145 0 145 38 1").append(crlf);
                mat.append("LINE 283 0 283 38 1").append(crlf);
                mat.append("LINE 420 0 420 38 1").append(crlf);
                mat.append("LINE 555 38 555 0 1").append(crlf);
                mat.append("LINE 9 38 9 0 1").append(crlf);
                mat.append("LINE 9 38 555 38 1").append(crlf);

                mat.append("T Fre08Bpt.cpf 0 429 6 ").append(tsum[2].toString()).append(crlf);
                mat.append("T Fre08Bpt.cpf 0 19 6 ").append(tsum[0].toString()).append(crlf);
                mat.append("T Fre08Bpt.cpf 0 154 6 ").append(stawki[i]).append(crlf);
                mat.append("T Fre08Bpt.cpf 0 292 6 ").append(tsum[1].toString()).append(crlf);

                mat.append("PRINT").append(crlf);


                //w/o utf8
                StringBuilder matX = new StringBuilder();
                for (int j = 0; j < mat.length(); j++) {
                    matX.append(mat.charAt(j));
                }

                mZebraPrinterConnection.write(matX.toString().getBytes("windows-1252"));
                delay();
            }

            BigDecimal suma_netto, suma_vat;
            // The grand VAT is gross minus net, rounded half-up to two places: gross 123.00 and
            // net 100.00 print 23.00, next to the stored net and gross strings.
            suma_netto = new BigDecimal(doc.netAmount);
            suma_vat = new BigDecimal(doc.grossAmount).subtract(suma_netto).setScale(2, BigDecimal.ROUND_HALF_UP);


            mat = new StringBuilder();
            mat.append("! 0 200 200 145 1").append(crlf);
            mat.append("LABEL").append(crlf);
            mat.append("CONTRAST 0").append(crlf);
            mat.append("TONE 0").append(crlf);
            mat.append("SPEED 5").append(crlf);
            mat.append("PAGE-WIDTH 580").append(crlf);
            mat.append("BAR-SENSE").append(crlf);
            mat.append("LINE 145 26 145 131 1").append(crlf);
            mat.append("LINE 283 26 283 132 1").append(crlf);
            mat.append("LINE 555 131 555 25 1").append(crlf);
            mat.append("LINE 9 130 9 25 1").append(crlf);
            mat.append("LINE 9 26 555 26 1").append(crlf);
            mat.append("LINE 9 131 555 131 1").append(crlf);
            mat.append("LINE 9 93 555 93 1").append(crlf);
            mat.append("T Fre08Bpt.cpf 0 345 31 SUMA").append(crlf);
            mat.append("T Fre08Bpt.cpf 0 155 98 ").append(suma_vat.toString()).append(crlf);

            mat.append("T Fre08Bpt.cpf 0 345 60 brutto").append(crlf);
            mat.append("T Fre08Bpt.cpf 0 155 31 SUMA").append(crlf);
            mat.append("T Fre08Bpt.cpf 0 19 31 SUMA").append(crlf);
            mat.append("T Fre08Bpt.cpf 0 156 60 VAT").append(crlf);
            mat.append("T Fre08Bpt.cpf 0 19 60 netto").append(crlf);
            mat.append("T Fre08Bpt.cpf 0 19 98 ").append(doc.netAmount).append(crlf);
            mat.append("T Fre08Bpt.cpf 0 345 98 ").append(doc.grossAmount).append(crlf);

            mat.append("PRINT").append(crlf);

            mZebraPrinterConnection.write(mat.toString().getBytes("windows-1252"));
            delay();


            // The gross amount is spelled out by slownie with currency code 1, so grossAmount must
            // contain a decimal point.
            String zap = slownie(doc.grossAmount, 1);
            String pWay = Document.WAY_OF_PAYMENT[doc.paymentWay];

            // Cash payment ways get an extra sentence appended to the payment line.
            if (isCashPayment(pWay)) {
                pWay += ". Zap³acono gotówk¹.";
            }

            pz = new StringBuilder();
            pz.append("! U1 BEGIN-PAGE").append(crlf);
            pz.append("! U1 RY 25").append(crlf);
            pz.append("! U1 IN-DOTS").append(crlf);
            pz.append("! U1 PAGE-WIDTH 580").append(crlf);
            pz.append("! U1 SETLP FSS08PT.CPF 0 20").append(crlf);
            pz.append("! U1 LMARGIN 5").append(crlf);
            pz.append("S³ownie: ").append(zap).append(crlf);
            pz.append("Forma p³atnoœci: ").append(hackPol(pWay)).append(crlf);

            // A payment due date is shown only when the document has a non-zero payment term.
            if (doc.paymentTerm != 0) {
                pz.append("Termin p³atnoœci: ").append(DateFormat.getDateInstance().format(doc.paymentDate));
                pz.append(crlf);
            }

            // Documents whose getType() is 1 get two blank lines here and no signature label
            // below.
            if (doc.getType() == 1) {
                pz.append(crlf);
                pz.append(crlf);
            }

            pz.append("! U1 END-PAGE").append(crlf);

            mZebraPrinterConnection.write(pz.toString().getBytes("windows-1252"));
            delay();
        }


        String podp = " ";
        // For the signature block, a receipt gets none, types other than invoices and receipts get
        // the received/issued pair, and invoices and receipts get one of two captions chosen by
        // EnvParams.ALTERNATIVE_INVOICE_CLIENT_SIGNATURE.
        if (doc.getType() != Document.TYPE_RECEIPT) {
            if (mDocumentType != Document.TYPE_INVOICE && mDocumentType != Document.TYPE_RECEIPT)
            {
                podp = "! 0 200 200 400 1\r\nLABEL\r\nCONTRAST 0\r\nTONE 0\r\nSPEED 5\r\nPAGE-WIDTH 580\r\nBAR-SENSE\r\nLINE 80 281 465 281 1\r\nT Fss08pt.cpf 0 90 290 " + hackPol("Odebra³ (imiê, nazwisko i podpis)") + "\r\nLINE 80 145 465 145 1\r\nT Fss08pt.cpf 0 90 154 " + hackPol("Wystawi³ (imiê, nazwisko i podpis)") + "\r\nPRINT\r\n";
            } else if (EnvParams.ALTERNATIVE_INVOICE_CLIENT_SIGNATURE == false)
            {
                podp = "! 0 200 200 330 1\r\nLABEL\r\nCONTRAST 0\r\nTONE 0\r\nSPEED 5\r\nPAGE-WIDTH 580\r\nBAR-SENSE\r\nLINE 80 211 465 211 1\r\nT Fss08pt.cpf 0 130 220 Podpis osoby odbieraj¹cej\r\nT Fss08pt.cpf 0 130 245           fakturê VAT\r\nLINE 80 75 465 75 1\r\nT Fss08pt.cpf 0 104 84 Podpis osoby upowa¿nionej do\r\nT Fss08pt.cpf 0 104 109     wystawienia faktury VAT\r\nPRINT\r\n";
            } else {
                podp = "! 0 200 200 330 1\r\nLABEL\r\nCONTRAST 0\r\nTONE 0\r\nSPEED 5\r\nPAGE-WIDTH 580\r\nBAR-SENSE\r\nLINE 80 211 465 211 1\r\nT Fss08pt.cpf 0 105 220 " + hackPol("Potwierdzam odbiór towaru") + "\r\nT Fss08pt.cpf 0 105 245 " + hackPol("okreœlonego niniejsz¹ faktur¹") + "\r\nLINE 80 75 465 75 1\r\nT Fss08pt.cpf 0 105 84 " + hackPol("Podpis osoby upowa¿nionej do") + "\r\nT Fss08pt.cpf 0 105 109 " + hackPol("wystawienia faktury VAT") + "\r\nPRINT\r\n";
            }

            mZebraPrinterConnection.write(podp.getBytes("windows-1252"));
        }

        delay(1500);  //ramka potrzebuje juz troche czasu
    }


    /**
     * Sends one line of text in line-print mode with the FRE08BPT font, then waits 1500 ms; the
     * number-only mode of every print method uses it.
     */
    private void printString(String text)
            throws UnsupportedEncodingException, ZebraPrinterConnectionException {
        String printerDataStr = "";
        printerDataStr += "! U1 LMARGIN 5" + crlf;
        printerDataStr += "! U1 SETLP FRE08BPT.CPF 0 16" + crlf;
        printerDataStr += hackPol(text) + crlf;
        printerDataStr += "! U1 RY 10" + crlf;

        mZebraPrinterConnection.write(printerDataStr.getBytes("windows-1252"));

        delay(1500);
    }


    /**
     * Prints company_logo.pcx from the app folder when it is a readable file, and returns true.
     * Otherwise, or on any I/O error, it returns false without printing. The label height comes
     * from the PCX header so the picture fits.
     */
    private boolean printLogoIfPresent()
            throws ZebraPrinterConnectionException {
        try {
            File dir = new File(App.getAppFolder());
            File f = new File(dir, "company_logo.pcx");


            if (f.isFile() && f.canRead()) {
                // wymiary obrazka z nagłówka PCX
                RandomAccessFile rf = new RandomAccessFile(f, "r");
                byte col[] = new byte[4];
                // PCX header bytes 8 to 11 hold XMax and YMax as little-endian 16-bit values.
                // Swapping each pair lets ByteBuffer's big-endian getShort read them, so bytes
                // 0x3F 0x01 give 0x013F, which is 319.
                rf.seek(8);
                rf.read(col, 0, 4);
                rf.close();

                byte colc[] = {col[1], col[0]};
                short posX = ByteBuffer.wrap(colc).getShort();
                colc[0] = col[3];
                colc[1] = col[2];
                short posY = ByteBuffer.wrap(colc).getShort();

                String printerDataStr = "";
                // startPos is the x offset of the PCX command and is also added to the label
                // height: YMax 99 gives 99 + 1 + 10 = 110 dots.
                int startPos = 10;
                printerDataStr += "! 0 200 200 " + (posY + 1 + startPos) + " 1" + crlf;
                // The PCX command line is left open; sendFileContents sends the file bytes
                // straight after it, then the closing line break and PRINT end the label.
                printerDataStr += "PCX " + startPos + " 0 ";
                mZebraPrinterConnection.write(printerDataStr.getBytes("windows-1252"));

                mPrinter.getFileUtil().sendFileContents(f.getAbsolutePath());

                printerDataStr = crlf + "PRINT" + crlf;
                mZebraPrinterConnection.write(printerDataStr.getBytes("windows-1252"));
                // Two pauses, 500 ms then 1000 ms, follow the image.
                delay();
                delay(1000);

                return true;
            }
        } catch (IOException e) {}

        return false;
    }


    /**
     * Prints the cash receipt for document mDocNo. It contains a heading with the document number,
     * company data with the same invoice_data override as printSellDocument, and the payer from
     * the document's invoice fields. Below that come the issue date, what the payment is for, the
     * gross amount in PLN and in words, and two signature lines. No logo is printed here.
     */
    private void printKP(boolean originalDocument) throws UnsupportedEncodingException, ZebraPrinterConnectionException {
        Document doc = mDb.getDocument(mDocumentType, mDocNo);
        Company comp = App.getCompany();
        if (App.getSelectedProject().options.invoice_data != null)
            comp = App.getSelectedProject().options.invoice_data;
        Localization loc = mDb.getLocalization(doc.projectId, doc.locId);


        if (printOnlyDocNumber) {
            printString("KP" + doc.numberFull + ((originalDocument) ? " (O)" : " (K)"));
            return;
        }

        //----------------- nagłówek ----------------//
        StringBuilder pz = new StringBuilder();
        pz.append("! U1 BEGIN-PAGE").append(crlf);
        pz.append("! U1 IN-DOTS").append(crlf);
        pz.append("! U1 PAGE-WIDTH 580").append(crlf);
        pz.append("! U1 RY 20").append(crlf);
        pz.append("! U1 SETLP FRE11BPT.CPF 0 29").append(crlf);

        pz.append("! U1 LMARGIN 61").append(crlf);
        pz.append(hackPol("Pokwitowanie odbioru gotówki")).append(crlf);
        pz.append(hackPol("do " + doc.numberFull)).append(crlf);
        if (EnvParams.PRINT_DOC_VERSION) {
            pz.append("! U1 SETLP FSS08PT.CPF 0 16").append(crlf);
            pz.append("! U1 LMARGIN 250").append(crlf);
            pz.append(hackPol((originalDocument) ? "Orygina³" : "Kopia")).append(crlf);
        }

        pz.append("! U1 LMARGIN 5").append(crlf);
        pz.append("! U1 SETLP FRE08BPT.CPF 0 16").append(crlf);

        pz.append(crlf);

        mZebraPrinterConnection.write(pz.toString().getBytes("windows-1252"));
        delay();

        pz = new StringBuilder();
        pz.append("! U1 SETLP FSS08PT.CPF 0 16");
        pz.append(crlf);

        pz.append(hackPol(comp.nazwa));
        pz.append(crlf);
        pz.append(hackPol(comp.ulica));
        pz.append(crlf);
        pz.append(comp.kod);
        pz.append(' ');
        pz.append(hackPol(comp.miasto));
        pz.append(crlf);

        if (comp.telefon != null) {
            pz.append(hackPol(comp.telefon));
            pz.append(crlf);
        }
        if (comp.nip != null) {
            pz.append(hackPol(comp.nip));
            pz.append(crlf);
        }
        if (comp.regon != null) {
            pz.append(hackPol(comp.regon));
            pz.append(crlf);
        }
        if (comp.www != null) {
            pz.append(hackPol(comp.www));
            pz.append(crlf);
        }
        if (comp.email != null) {
            pz.append(hackPol(comp.email));
            pz.append(crlf);
        }

        pz.append(crlf);

        pz.append("! U1 SETLP FRE08BPT.CPF 0 16").append(crlf);
        pz.append("Od").append(crlf);
        pz.append("! U1 SETLP FSS08PT.CPF 0 16").append(crlf);
        pz.append(hackPol(doc.inv_name));
        pz.append(crlf);
        pz.append(hackPol(doc.inv_street));
        pz.append(' ');
        pz.append(hackPol(doc.inv_street_no));
        if (doc.inv_flat_no != null && doc.inv_flat_no.length() > 0) {
            pz.append(" m. ");
            pz.append(hackPol(doc.inv_flat_no));
        }
        pz.append(crlf);
        pz.append(doc.inv_zipcode);
        pz.append(' ');
        pz.append(hackPol(doc.inv_city_name));
        pz.append(crlf);

        pz.append(crlf);
        pz.append("Data wystawienia: ").append(DateFormat.getDateInstance().format(doc.drawDate));
        pz.append(crlf);
        pz.append("! U1 END-PAGE").append(crlf);

        mZebraPrinterConnection.write(pz.toString().getBytes("windows-1252"));
        delay();


        // slownie needs grossAmount to contain a decimal point, as in the invoice totals.
        String zap = slownie(doc.grossAmount, 1);

        pz = new StringBuilder();
        pz.append("! U1 BEGIN-PAGE").append(crlf);
        pz.append("! U1 RY 25").append(crlf);
        pz.append("! U1 IN-DOTS").append(crlf);
        pz.append("! U1 PAGE-WIDTH 580").append(crlf);
        pz.append("! U1 LMARGIN 5").append(crlf);
        pz.append("! U1 SETLP FRE08BPT.CPF 0 16").append(crlf);
        pz.append("Za co").append(crlf);
        pz.append("! U1 SETLP FSS08PT.CPF 0 16").append(crlf);
        pz.append(hackPol(doc.numberFull)).append(crlf);
        pz.append(crlf);
        pz.append("! U1 SETLP FRE08BPT.CPF 0 16").append(crlf);
        pz.append("Kwota").append(crlf);
        pz.append("! U1 SETLP FSS08PT.CPF 0 16").append(crlf);
        pz.append(hackPol(doc.grossAmount) + " PLN").append(crlf);
        pz.append(crlf);
        pz.append("! U1 SETLP FSS08PT.CPF 0 20").append(crlf);
        pz.append("S³ownie: ").append(zap).append(crlf);
        pz.append("! U1 END-PAGE").append(crlf);

        mZebraPrinterConnection.write(pz.toString().getBytes("windows-1252"));
        delay();


        String podp = "! 0 200 200 330 1\r\nLABEL\r\nCONTRAST 0\r\nTONE 0\r\nSPEED 5\r\nPAGE-WIDTH 580\r\nBAR-SENSE\r\nLINE 80 211 465 211 1\r\nT Fss08pt.cpf 0 130 220 " + hackPol("KP otrzyma³em") + "\r\nT Fss08pt.cpf 0 130 245 " + hackPol("(imiê, nazwisko i podpis)") + "\r\nLINE 80 75 465 75 1\r\nT Fss08pt.cpf 0 130 84 " + hackPol("Przyjmuj¹cy wp³atê") + "\r\nT Fss08pt.cpf 0 130 109 " + hackPol("(imiê, nazwisko i podpis)") + "\r\nPRINT\r\n";

        mZebraPrinterConnection.write(podp.getBytes("windows-1252"));

        delay(1500);
    }


    /**
     * Sends one sample line of Polish letters through hackPol in line-print mode; on any failure
     * it logs, disconnects and returns false.
     */
    private boolean testPrint() {
        try {
            String utfData = hackPol("zażółć gęślą jaźń :D");
            byte[] configLabel = ("! U1 BEGIN-PAGE" + "\r\n"
                    + "! U1 IN-DOTS" + "\r\n"
                    + "! U1 PAGE-WIDTH 580" + "\r\n"
                    + "! U1 LMARGIN 5" + "\r\n"
                    + "! U1 SETLP FRE08BPT.CPF 0 16" + "\r\n"
                    + utfData + "\r\n"
                    + "! U1 RY 10" + "\r\n").getBytes("windows-1252");
            mZebraPrinterConnection.write(configLabel);
            delay();
            delay(1000);
        } catch (Exception e) {
            Log.e("yar", "Exception: " + e.getMessage());
            disconnect();
            return false;
        }

        return true;
    }


    // zamiana polskich znaków na kody czcionek drukarki
    private String hackPol(String inputStr) {
        // Each Polish letter is swapped for a single character that windows-1252 can encode, so
        // getBytes yields one byte per letter for the printer font; all other characters pass
        // through unchanged. Input must be non-null, because replace is called on it.
        inputStr = inputStr.replace('Ą', '¥');
        inputStr = inputStr.replace('ą', '¹');
        inputStr = inputStr.replace('Ć', 'Æ');
        inputStr = inputStr.replace('ć', 'æ');
        inputStr = inputStr.replace('Ę', 'Ê');
        inputStr = inputStr.replace('ę', 'ê');
        inputStr = inputStr.replace('Ł', '£');
        inputStr = inputStr.replace('ł', '³');
        inputStr = inputStr.replace('Ń', 'Ñ');
        inputStr = inputStr.replace('ń', 'ñ');
        inputStr = inputStr.replace('Ś', 'Œ');
        inputStr = inputStr.replace('ś', 'œ');
        inputStr = inputStr.replace('Ż', '¯');
        inputStr = inputStr.replace('ż', '¿');
        inputStr = inputStr.replace('Ź', '\u008F');
        inputStr = inputStr.replace('ź', '\u0178');

        return inputStr;
    }

    /**
     * A fixed 500 ms pause used after most writes; an interrupt ends it early and only prints the
     * stack trace.
     */
    private void delay() {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void delay(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports success to the caller and closes; it is posted to the UI thread once the job ends.
     */
    private void printSuccessful() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Reuses one dialog and only changes its message when the dialog already exists. The
     * keep-screen-on flag is added when the dialog is created, so the display stays on while it
     * shows.
     */
    private void showProgressDialog(String message) {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage(message);
            mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            mProgressDialog.setMessage(message);
        }
        mProgressDialog.show();
    }

    /**
     * Clearing the field makes the next showProgressDialog build a new dialog.
     */
    private void hideProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.cancel();
        }

        mProgressDialog = null;
    }

    /**
     * Retry restarts the whole flow through findPrinterAndPrint, and quit finishes with
     * RESULT_CANCELED. It must run on the UI thread, which is why worker callers post it with
     * runOnUiThread.
     */
    private void errorDialog(String errorMessage) {
        hideProgressDialog();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(errorMessage)
                .setCancelable(false)
                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        findPrinterAndPrint();
                    }
                })
                .setNegativeButton(R.string.quit, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * OK finishes with the given result code. The dialog is cancelable, so back only dismisses it
     * and leaves the activity open.
     */
    private void messageDialogQuit(int messageId, int resultCode) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);

        builder.setMessage(messageId)
                .setCancelable(true)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        setResult(resultCode);
                        finish();
                    }
                });
        android.app.AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Logs the detail to the database when it is non-empty, shows a generic contact-admin message,
     * and finishes on OK without calling setResult, so the caller receives the default
     * RESULT_CANCELED.
     */
    private void dataError(String errorMessage) {
        if (errorMessage != null && errorMessage.length() > 0)
            App.getInstance().getDb().logErr("Okno wydruku dokumentu: " + errorMessage);

        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setCancelable(false);
        adb.setMessage(mRes.getString(R.string.data_error_contact_admin));
        adb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                finish();
            }
        });
        adb.create().show();
    }

    /**
     * Compares the label by string equality against the entries of
     * Document.WAY_OF_PAYMENT_NO_DELAYED.
     */
    private boolean isCashPayment(String way) {
        return Arrays.asList(Document.WAY_OF_PAYMENT_NO_DELAYED).contains(way);
    }


    // kwota słownie; civilization: 1 = zł, 2 = $, 3 = €
    private String slownie(String valueToConvert, int civilization)
    {
        // Each form array is ordered: index 0 serves most counts, index 1 exactly one, and index 2
        // endings 2 to 4 outside 12 to 14.
        String[] wplJM = {"z³otych", "z³oty", "z³ote"};
        String[] wplG = {"groszy", "grosz", "grosze"};
        String[] euJM = {"euro", "euro", "euro"};
        String[] euG = {"eurocentów", "eurocent", "eurocenty"};
        String[] usJM = {"dolarów", "dolar", "dolary"};
        String[] usG = {"centów", "cent", "centy"};

        String[] jedn;
        String[] grosz;
        String jedn_odm;
        String grosz_odm;

        // civilization must be 1, 2 or 3; any other value leaves both arrays null, and the first
        // lookup below throws NullPointerException.
        switch (civilization) {
            case 1:  //[zł]
                jedn = wplJM;
                grosz = wplG;
                break;

            case 2:  //[$]
                jedn = usJM;
                grosz = usG;
                break;

            case 3:  //[€]
                jedn = euJM;
                grosz = euG;
                break;

            default:
                jedn = null;
                grosz = null;
        }


        // Splits at the first point, so 123.45 gives 123 and 45. A value without a point makes
        // substring(0, -1) throw, so callers must pass a decimal string.
        String[] tmp = {valueToConvert.substring(0, valueToConvert.indexOf('.')), valueToConvert.substring(valueToConvert.indexOf('.') + 1)};

        // The unit form follows the integer part. Exactly 1 takes index 1, and a last digit of 2
        // to 4 takes index 2 unless the last two digits are 12 to 14; everything else takes index
        // 0. So 1 gives [1], 22 gives [2], while 12, 21 and 105 give [0].
        switch (tmp[0].charAt(tmp[0].length() - 1)) {
            case '1':
                if (tmp[0].length() > 1) {
                    String s = tmp[0].substring(tmp[0].length() - 2);
                    if (tmp[0].compareTo("1") == 0) jedn_odm = jedn[1];
                    else jedn_odm = jedn[0];
                } else jedn_odm = jedn[1];
                break;
            case '2':
                if (tmp[0].length() > 1) {
                    if (tmp[0].substring(tmp[0].length() - 2).compareTo("12") == 0)
                        jedn_odm = jedn[0];
                    else jedn_odm = jedn[2];
                } else jedn_odm = jedn[2];

                break;
            case '3':
                if (tmp[0].length() > 1) {
                    if (tmp[0].substring(tmp[0].length() - 2).compareTo("13") == 0)
                        jedn_odm = jedn[0];
                    else jedn_odm = jedn[2];
                } else jedn_odm = jedn[2];
                break;

            case '4':
                if (tmp[0].length() > 1) {
                    if (tmp[0].substring(tmp[0].length() - 2).compareTo("14") == 0)
                        jedn_odm = jedn[0];
                    else jedn_odm = jedn[2];
                } else jedn_odm = jedn[2];
                break;

            case '0':
                jedn_odm = jedn[0];
                break;
            case '5':
                jedn_odm = jedn[0];
                break;
            case '6':
                jedn_odm = jedn[0];
                break;
            case '7':
                jedn_odm = jedn[0];
                break;
            case '8':
                jedn_odm = jedn[0];
                break;
            case '9':
                jedn_odm = jedn[0];
                break;

            default:
                jedn_odm = null;
        }


        // The fraction form follows similar rules with a two-digit exception. 01 takes index 1,
        // and 02 to 04 and 22 to 24 take index 2. 11 to 14, 21, and endings 0 or 5 to 9 take index
        // 0.
        switch (tmp[1].charAt(tmp[1].length() - 1)) {
            case '1':
                if (tmp[1].length() > 1) {
                    String s = tmp[1].substring(tmp[1].length() - 2);
                    if (tmp[1].compareTo("1") == 0) grosz_odm = grosz[1];
                    else if (s.compareTo("01") == 0) grosz_odm = grosz[1];
                    else grosz_odm = grosz[0];
                } else grosz_odm = grosz[0];
                break;
            case '2':
                if (tmp[1].length() > 1) {
                    if (tmp[1].substring(tmp[1].length() - 2).compareTo("12") == 0)
                        grosz_odm = grosz[0];
                    else grosz_odm = grosz[2];
                } else grosz_odm = grosz[0];

                break;
            case '3':
                if (tmp[1].length() > 1) {
                    if (tmp[1].substring(tmp[1].length() - 2).compareTo("13") == 0)
                        grosz_odm = grosz[0];
                    else grosz_odm = grosz[2];
                } else grosz_odm = grosz[2];
                break;

            case '4':
                if (tmp[1].length() > 1) {
                    if (tmp[1].substring(tmp[1].length() - 2).compareTo("14") == 0)
                        grosz_odm = grosz[0];
                    else grosz_odm = grosz[2];
                } else grosz_odm = grosz[2];
                break;

            case '0':
                grosz_odm = grosz[0];
                break;
            case '5':
                grosz_odm = grosz[0];
                break;
            case '6':
                grosz_odm = grosz[0];
                break;
            case '7':
                grosz_odm = grosz[0];
                break;
            case '8':
                grosz_odm = grosz[0];
                break;
            case '9':
                grosz_odm = grosz[0];
                break;

            default:
                grosz_odm = null;
        }


        // Every d2w word starts with a space, so the result reads integer words, unit, i, fraction
        // words, unit. For 12.50 it is d2w(12) + jedn[0] + " i" + d2w(50) + grosz[0].
        return d2w(tmp[0]) + jedn_odm + " i" + d2w(tmp[1]) + grosz_odm;
    }


    /**
     * Spells a non-negative integer string as words, each led by a space, consuming digits from
     * the least significant end. enteridx tracks the place within a group of three (0 units, 1
     * tens, 2 hundreds) and trojkaidx the group. The group's name from trojki is prepended in the
     * form chosen from its last two digits.
     */
    private String d2w(String iloscNo) {
        final String[] jednosci = {"", " jeden", " dwa", " trzy", " cztery", " piêæ", " szeœæ", " siedem", " osiem", " dziewiêæ"};
        final String[] dziesiatki = {" dziesieæ", " jedenaœcie", " dwanaœcie", " trzynaœcie", " czternaœcie", " piêtnaœcie", " szesnaœcie", " siedemnaœcie", " osiemnaœcie", " dziewiêtnaœcie"};
        // setki supplies the word at enteridx 1 (the tens place) and jednoSetki the word at
        // enteridx 2 (the hundreds place); dziesiatki is used when the tens digit is 1, indexed by
        // the units digit.
        final String[] setki = {"", " dziesiêæ", " dwadzieœcia", " trzydzieœci", " czterdzieœci", " piêædziesi¹t", " szeœædziesi¹t", " siedemdziesi¹t", " osiemdziesi¹t", " dziewiêædziesi¹t"};
        final String[] jednoSetki = {"", " sto", " dwieœcie", " trzysta", " czterysta", " piêæset", " szeœæset", " siedemset", " osiemset", " dziewiêæset"};
        final String[][] trojki = {{"", "", ""}, {" tysi¹c", " tysi¹ce", " tysiêcy"}, {" milion", " miliony", " milionów"}, {" miliard", " miliardy", " miliardów"},
                {" bilion", " biliony", " bilionów"}, {" biliard", " biliardy", " biliardów"}, {" trylion", " tryliony", " tryliardów"}};

        String ret;
        // parseInt limits input to the int range; a negative number skips the loop and returns a
        // single space.
        int num = Integer.parseInt(iloscNo);
        int enteridx = 0;
        int trojkaidx = 0;

        if (num == 0) ret = " zero ";
        else ret = " ";

        while (num > 0) {
            // j is the current digit and d the current digit plus the next one up; after num /=
            // 10, num holds only the higher digits.
            int j = num % 10, d = num % 100;
            num /= 10;

            // At a group's units digit, the group name is prepended when any of its three digits
            // is non-zero. Two-digit endings 10 to 21, or endings in 0, 1 or 5 to 9, take index 2;
            // a lone 1 takes index 0; and 2 to 4 take index 1. So 1234 gets trojki[1][0] and 5000
            // gets trojki[1][2].
            if (enteridx == 0 && (num % 100 != 0 || j != 0)) {
                // odmiana nazwy rzędu (tysiąc / tysiące / tysięcy)
                int odmiana;
                if (d >= 10)
                {
                    if (d < 22 || j == 0 || j == 1 || j >= 5)
                        odmiana = 2;
                    else odmiana = 1;
                } else {
                    if (j == 0) odmiana = 2;
                    else if (j == 1) odmiana = 0;
                    else if (j >= 5) odmiana = 2;
                    else odmiana = 1;
                }
                ret = trojki[trojkaidx][odmiana] + ret;
            }
            // When the next digit is 1, the pair forms a word from dziesiatki, the tens digit is
            // consumed at once, and enteridx jumps to 2 so the next pass handles hundreds. For
            // 1215, the first pass uses dziesiatki[5] and the next pass jednoSetki[2].
            if (enteridx == 0 && num % 10 != 1) ret = jednosci[j] + ret;
            if (enteridx == 0 && num % 10 == 1) {
                ret = dziesiatki[j] + ret;
                num /= 10;
                enteridx += 2;
                continue;
            }
            if (enteridx == 1) ret = setki[j] + ret;
            // After the hundreds digit, the place counter wraps to 0 and the group index moves up
            // one power of a thousand.
            if (enteridx == 2) {
                ret = jednoSetki[j] + ret;
                enteridx = -1;
                trojkaidx++;
            }
            enteridx++;
        }

        return ret;
    }

    /**
     * Lists the printer's stored files through mPrinter and records in mFontsNotInstalled whether
     * any of the three CPCL font files used by the layouts is missing. It returns false when one
     * is, and a connection failure propagates as an exception to printDocument's catch.
     */
    private boolean testStoreFonts() throws ZebraPrinterConnectionException, ZebraIllegalArgumentException {
        String[] fonts = new String[]{"FRE08BPT.CPF", "FRE11BPT.CPF", "FSS08PT.CPF"};

        if (!Arrays.asList(mPrinter.getFileUtil().retrieveFileNames()).containsAll(Arrays.asList(fonts))) {
            mFontsNotInstalled = true;
        } else {
            mFontsNotInstalled = false;
        }

        return !mFontsNotInstalled;
    }

}
