/*
 * Downloads history for the project and location passed as int extras, using a background
 * HistoryLoader thread while a non-cancelable spinner dialog is shown, and finishes with RESULT_OK
 * when that succeeds. The loader reports back through mDataLoaderProgressHandler, which runs on
 * the main thread: MSG_TEXT updates the spinner text, MSG_OK finishes, and MSG_ERROR offers a
 * retry dialog. mRunning is set in onResume and cleared in onPause; it decides whether a dialog is
 * shown or the activity simply finishes with a failure result. When the device is offline, only a
 * message is shown and nothing is loaded.
 */
package com.lorlavio.sfa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

import com.lorlavio.sfa.data.DataLoader;
import com.lorlavio.sfa.data.HistoryLoader;

public class HistorySyncActivity extends Activity {

    /**
     * Extra keys for the ids handed to HistoryLoader; a missing extra reads as 0.
     */
    public static final String EXTRA_ID_PROJECT = "id_proj";
    public static final String EXTRA_ID_LOCALIZATION = "id_loc";

    /**
     * True only between onResume and onPause, so dialogs are created only while the activity is in
     * the foreground.
     */
    private boolean mRunning;
    private ProgressDialog mProgressDialog;
    private AlertDialog.Builder mDialogBuilder;
    private Resources mRes;
    private Handler mDataLoaderProgressHandler;
    private int mProjectId;
    private int mLocalizationId;

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        App.registerExceptionHandler(this);
        mRes = getResources();

        //Setup progress dialog
        createProgressDialog();
        mLocalizationId = getIntent().getIntExtra(EXTRA_ID_LOCALIZATION, 0);
        mProjectId = getIntent().getIntExtra(EXTRA_ID_PROJECT, 0);
        // Created on the main thread without a Looper argument, so messages posted from the loader
        // thread are handled on the main thread, where touching dialogs is allowed.
        mDataLoaderProgressHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                // Ignores messages that arrive after finish() has been called.
                if (HistorySyncActivity.this != null && !HistorySyncActivity.this.isFinishing()) {
                    // Progress text comes as a String in msg.obj.
                    switch (msg.what) {

                        // sukces
                        case DataLoader.MSG_OK:

                            // The spinner is cancelled before the activity finishes or a new
                            // dialog opens, so the two never overlap.
                            mProgressDialog.cancel();
                            HistorySyncActivity.this.synchronizationSuccessful();
                            break;

                        // blad polaczenia
                        case DataLoader.MSG_ERROR:

                            mProgressDialog.cancel();
                            HistorySyncActivity.this.showReconnectDialog(getResources().getText(R.string.connection_error).toString());

                            break;

                        // komunikat postepu
                        case DataLoader.MSG_TEXT:

                            if (mRunning) {
                                // msg.obj is cast to String; in the background the text is dropped
                                // and the spinner keeps its previous message.
                                mProgressDialog.setMessage((String) msg.obj);
                            }

                            break;

                        default:

                            break;
                    }
                }
                super.handleMessage(msg);
            }
        };


        loadData();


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

    private void createProgressDialog() {

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setTitle(R.string.synchronization);
        mProgressDialog.setMessage(mRes.getString(R.string.history_syncing));
        //podswietlenia nie wylaczaj tak dlugo jak okno nie jest zamkniete
        mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    private void showTextDialog(final String message) {

        if (mRunning) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            finishUnsuccessful();
                        }
                    });
            builder.create().show();

        } else {
            finishUnsuccessful();
        }
    }

    /**
     * In the foreground, Yes starts the load again and No finishes with a failure result. In the
     * background it finishes with a failure result at once.
     */
    private void showReconnectDialog(final String message) {

        if (mRunning) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            loadData();
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            finishUnsuccessful();
                        }
                    });
            builder.create().show();
        } else {

            finishUnsuccessful();
        }
    }

    /**
     * The builder is created once and then reused, with only its message replaced. OK just
     * dismisses the dialog, so the activity stays open with no load running.
     */
    private void messageDialog(final String message) {

        if (mDialogBuilder == null) {
            mDialogBuilder = new AlertDialog.Builder(this)
                    .setMessage(message)
                    .setCancelable(true)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
        } else {
            mDialogBuilder.setMessage(message);
        }

        mDialogBuilder.create().show();

    }


    private void synchronizationSuccessful() {

        setResult(RESULT_OK);
        finish();
    }

    /**
     * Checks App.isOnline first. Each online call starts a new loader thread and shows the spinner
     * again, which is how the Yes button on the retry dialog retries.
     */
    private void loadData() {

        if (!App.isOnline()) {

            messageDialog(mRes.getString(R.string.network_not_available));

        } else {
            //jesli online -> odswiez dane
            mProgressDialog.show();
            new Thread(new HistoryLoader(this, mDataLoaderProgressHandler, mProjectId, mLocalizationId)).start();
        }
    }

    private void finishUnsuccessful() {

        // Sets a result code other than RESULT_OK, so the caller can tell a failed or abandoned
        // sync from a successful one.
        setResult(2);
        finish();
    }


}
