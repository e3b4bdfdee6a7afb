/*
 * Shows a form for kilometres driven, private kilometres, fuel litres and fuel price. Tapping OK
 * parses the fields into a KilometersData held in the static lastData, which outlives the
 * activity: it refills the form on the next start, and lastParamsToSend turns it into a
 * "user_id=...&data=<json>" string for other code to send with the SEND_METHOD_NAME method. Cancel
 * and back set RESULT_USER_CANCELLED and OK sets RESULT_USER_TAPPED_OK. Every result intent echoes
 * back the start-from-beginning flag that arrived in the launching intent.
 */
package com.lorlavio.sfa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorlavio.sfa.data.DBAdapter;
import com.google.gson.Gson;

public class KilometersActivity extends Activity {

    /**
     * Static, so it is shared by every instance and by the static helpers. It stays null until OK
     * succeeds and is reset by clearLastData.
     */
    private static KilometersData lastData = null;
    private static final String SEND_METHOD_NAME = "SaveKilometers";

    public static final int RESULT_USER_CANCELLED = RESULT_CANCELED;
    public static final int RESULT_USER_TAPPED_OK = RESULT_FIRST_USER;

    public static final String EXTRA_PASSED_START_FROM_BEGINNING_FLAG = "EXTRA_PASSED_START_FROM_BEGINNING_FLAG";

    // Form fields
    private boolean passedStartFromBeginningFlag = true;
    private TextView kmTitleText;
    private EditText kmEditText;
    private EditText privateKmEditText;
    private EditText fuelLitersEditText;
    private EditText fuelPriceEditText;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_kilometers);
        setTitle(getString(R.string.kilometers_title));

        kmTitleText = (TextView) findViewById(R.id.kilometers_km_title);
        DBAdapter db = App.getInstance().getDb();
        // When any project has kilometres-start enabled, the field title switches to the
        // kilometers_km_desc_end text.
        if(db.hasAnyProjectKilometersStartEnabled()) {
            kmTitleText.setText(R.string.kilometers_km_desc_end);
        }

        kmEditText = (EditText) findViewById(R.id.kilometers_km_edit);
        privateKmEditText = (EditText) findViewById(R.id.kilometers_private_km_edit);
        fuelLitersEditText = (EditText) findViewById(R.id.fuel_liters_edit);
        fuelPriceEditText = (EditText) findViewById(R.id.fuel_price_edit);
        Button cancelButton = (Button) findViewById(R.id.cancel_btn);
        Button okButton = (Button) findViewById(R.id.ok_btn);

        // If we have some data saved from last time we show it again in the form
        fillFormFieldsWithLastData();

        // Set action listeners for the buttons
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResultWithPassedExtra(RESULT_USER_CANCELLED);
                finish();
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkAndStoreFormValues();
            }
        });

        // Reading the flag after the listeners are attached is fine, because they run only on
        // later taps.
        Intent intent = getIntent();
        if(intent != null) {
            passedStartFromBeginningFlag = intent.getBooleanExtra(EXTRA_PASSED_START_FROM_BEGINNING_FLAG, true);
        }
    }

    private void fillFormFieldsWithLastData() {
        if(lastData != null) {
            // Optional fields left empty last time come back as "0.0", since they were stored as
            // 0.
            kmEditText.setText(Float.toString(lastData.km));
            privateKmEditText.setText(Float.toString(lastData.private_km));
            fuelLitersEditText.setText(Float.toString(lastData.fuel_liters));
            fuelPriceEditText.setText(Float.toString(lastData.fuel_price));
        }
    }

    /**
     * Kilometres are required and the other three fields default to 0 when empty. lastData is
     * replaced only when all four fields parse. On a parse error or a missing required field a
     * dialog shows, the activity stays open and the previous lastData is kept. The timestamp is
     * stored in seconds.
     */
    protected void checkAndStoreFormValues() {

        try {
            KilometersData data = new KilometersData();

            data.km = parseFieldFloat(kmEditText, false);
            data.private_km = parseFieldFloat(privateKmEditText, true);
            data.fuel_liters = parseFieldFloat(fuelLitersEditText, true);
            data.fuel_price = parseFieldFloat(fuelPriceEditText, true);
            data.timestamp = System.currentTimeMillis() / 1000L;
            lastData = data;

            setResultWithPassedExtra(RESULT_USER_TAPPED_OK);
            finish();
        } catch (NumberFormatException e) {
            infoDialogWithMessageId(R.string.message_wrong_kilometers_numeric_data);
        } catch (FieldEmptyException e) {
            infoDialogWithMessageId(R.string.message_kilometers_field_required);
        }
    }

    /**
     * An empty field throws FieldEmptyException when required and returns 0 when optional. Other
     * text goes to Float.parseFloat, so "12.5" parses while "12,5" throws NumberFormatException,
     * which the caller reports.
     */
    private float parseFieldFloat(EditText field, boolean optional) throws FieldEmptyException {
        if(field.getText().length() == 0) {
            if(!optional) {
                throw new FieldEmptyException();
            } else {
                return 0;
            }
        } else {
            return Float.parseFloat(field.getText().toString());
        }
    }

    //region Dialogi
    private void infoDialogWithMessageId(int msgId) {
        // Non-cancelable dialog with a single OK button that only dismisses it; the form stays
        // open for correction.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(this.getString(msgId))
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
    //endregion

    public String lastParamsToSend() {
        // Passes null, so the id_proj already stored in lastData is kept.
        return lastParamsToSend(null);
    }

    public static String lastParamsToSend(Integer projId) {
        String params;

        if(lastData != null) {

            if(projId != null) {
                // Writes the project id into the shared lastData itself, so later calls without an
                // id send the same id_proj.
                lastData.id_proj = projId;
            }

            // For user id 7 this gives "user_id=7&data=" followed by the Gson JSON of km,
            // private_km, fuel_liters, fuel_price, timestamp and id_proj. It returns null when
            // nothing has been saved.
            params = "user_id=" + App.getLoginUser().id;
            params += "&data=" + new Gson().toJson(lastData, KilometersData.class);
        } else {
            params = null;
        }
        return params;
    }

    public static void clearLastData() {
        lastData = null;
    }

    public static boolean hasData() {
        return lastData != null;
    }

    static public String sendMethodName() {
        return SEND_METHOD_NAME;
    }

    /**
     * Every result carries the start-from-beginning flag, so the caller gets back the value it
     * passed in.
     */
    private void setResultWithPassedExtra(int result) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_PASSED_START_FROM_BEGINNING_FLAG, passedStartFromBeginningFlag);
        setResult(result, intent);
    }

    @Override
    public void onBackPressed() {
        setResultWithPassedExtra(RESULT_USER_CANCELLED);
        super.onBackPressed();
    }

    /**
     * Gson uses these field names as the JSON keys in the sent data.
     */
    public static class KilometersData {
        public float km;
        public float private_km;
        public float fuel_liters;
        public float fuel_price;
        public long timestamp;
        public int id_proj;
    }

    /**
     * Checked exception raised only by parseFieldFloat for an empty required field, so
     * checkAndStoreFormValues can show a message separate from the one for bad numbers.
     */
    private class FieldEmptyException extends Exception {

    }
}
