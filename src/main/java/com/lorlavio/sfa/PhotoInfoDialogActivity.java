/*
 * Shows one photo file and its description in a dialog hosted by this activity, then returns the
 * photo's position and the edited description as an OK result. Closing the keyboard or cancelling
 * the dialog calls save, which removes emoji from the text, sets the result, dismisses the dialog
 * and finishes. The position extra is sent back unchanged, so the caller can tell which photo the
 * description belongs to.
 */
package com.lorlavio.sfa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.lorlavio.sfa.data.DBAdapter;
import com.lorlavio.ui.EditTextExtended;
import com.nostra13.universalimageloader.core.ImageLoader;

public class PhotoInfoDialogActivity extends Activity {

    /**
     * The position and description keys serve as both input extras and result extras.
     */
    public static String EXTRA_PHOTO_PATH = "photo_path";
    public static String EXTRA_PHOTO_DESC = "photo_desc";
    public static String EXTRA_PHOTO_POS = "photo_pos";
    public static String EXTRA_PHOTO_DESC_BLOCKED = "photo_desc_blocked";
    private DBAdapter mDb;
    private EditTextExtended mDescriptionET;
    private ImageView mPhotoIV;
    private Resources mRes;
    private AlertDialog mDialog;
    private String path;
    private String desc;
    private int pos = 0;
    private boolean desc_blocked = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.registerExceptionHandler(this);

        LayoutInflater li;
        View v;
        AlertDialog.Builder builder;
        Window window = getWindow();

        // db
        mDb = App.getInstance().getDb();

        // input
        path = getIntent().getStringExtra(EXTRA_PHOTO_PATH);
        desc = getIntent().getStringExtra(EXTRA_PHOTO_DESC);
        pos = getIntent().getIntExtra(EXTRA_PHOTO_POS, 0);
        desc_blocked = getIntent().getBooleanExtra(EXTRA_PHOTO_DESC_BLOCKED, false);

        // prepare the dialog
        Rect rectangle = new Rect();
        // The visible display frame sets the sizes: minimum dialog width is 90% of the frame width
        // (1080 px gives 972) and maximum photo height is half its height.
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        li = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        v = li.inflate(R.layout.activity_photo_info_dialog, (ViewGroup) findViewById(R.id.photoInfoDialogLayout));
        v.setMinimumWidth((int) (rectangle.width() * 0.9f));
        builder = new AlertDialog.Builder(this).setView(v).setCancelable(true);

        // Back or an outside tap cancels the dialog, which still saves, so a cancel returns
        // RESULT_OK with the current text.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                save();
                finish();
            }
        });

        mDialog = builder.create();
        mDescriptionET = (EditTextExtended) v.findViewById(R.id.photoDescriptionET);
        mPhotoIV = (ImageView) v.findViewById(R.id.photoIV);

        mPhotoIV.setMaxHeight(rectangle.height() / 2);

        // Hiding the keyboard also saves, which finishes the activity.
        mDescriptionET.setOnKeyboardCloseListener(new EditTextExtended.OnKeyboardCloseListener() {
            @Override
            public void onKeyboardClose() {
                save();
            }
        });

        // display photo
        ImageLoader.getInstance().displayImage("file://" + path, mPhotoIV);

        // desc
        mDescriptionET.setText(desc);

        // When blocked, the text is shown but cannot be edited, and save still returns it
        // unchanged apart from emoji removal.
        if(desc_blocked) {
            mDescriptionET.setEnabled(false);
        }

        mDescriptionET.requestFocus();

        mDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                InputMethodManager inputMethodManager =
                        (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Forces the soft keyboard open once the dialog is on screen, so editing can start
                // at once.
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        });
        mDialog.show();

    }

    private void save() {
        String desc = mDescriptionET.getText().toString();

        // Emoji are removed only from non-empty text. The cleaned text is written back into the
        // field, which is then read again for the result.
        if(desc != null && desc.length() > 0) {
            String descNew = App.clearEmoji(desc);
            mDescriptionET.setText(descNew);
        }

        Intent data = new Intent();
        data.putExtra(EXTRA_PHOTO_POS, pos);
        data.putExtra(EXTRA_PHOTO_DESC, mDescriptionET.getText().toString());
        setResult(RESULT_OK, data);
        mDialog.dismiss();
        finish();
    }

}
