/*
 * Shows the details of one localization record in a dialog and finishes the activity when that
 * dialog is cancelled. onCreate reads the localization id from the intent and looks the record up
 * in the selected project. If that fails it retries with no project, and if that fails too it logs
 * the problem and shows a blocking error message instead. Each optional field is written into its
 * text view when non-empty; otherwise its whole row group is hidden. When a phone number is
 * present, a button places a call to it.
 */
package com.lorlavio.sfa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlavio.sfa.data.DBAdapter;
import com.lorlavio.sfa.datadefs.Localization;

public class LocalizationInfoDialogActivity extends Activity {

	/**
	 * Intent extra carrying the localization id; a missing extra reads as 0.
	 */
	public static String LOC_ID = "loc_id";

	private DBAdapter mDb;
	private Localization mLoc;
	private int mLocId;

	private AlertDialog mDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.registerExceptionHandler(this);

		mDb = App.getInstance().getDb();

		mLocId  = getIntent().getIntExtra(LOC_ID, 0);

		// With no selected project the first lookup uses 0 as the project id; if it finds nothing,
		// getLocalization is retried with a null project.
		Integer projectId = App.getSelectedProjectId();

		if (projectId == null) {
			projectId = 0;
		}

		mLoc = mDb.getLocalization(projectId, mLocId);

		if (mLoc == null) {
			mLoc = mDb.getLocalization(null, mLocId);
		}

		// Both lookups failed: dataError shows the error and the return here keeps every later
		// line away from the null record, so mDialog stays null in this case.
		if (mLoc == null) {
			dataError("Lokalizacja " + mLocId + " nieznaleziona w projekcie " + projectId);
			return;
		}

		// The visible display frame leaves out the system bars; the content is then made at least
		// 90 percent of its width, e.g. 648 px on a 720 px frame.
		Rect displayRectangle = new Rect();
		Window window = getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.activity_localization_info_dialog,
				(ViewGroup) findViewById(R.id.localizInfoDialogLayout));   

		view.setMinimumWidth((int)(displayRectangle.width() * 0.9f));  

		mDialog = new AlertDialog.Builder(this)
		.setView(view)
		.setTitle(mLoc.name)
		.create();

		// onCreate sets no content view, so the dialog is all the activity shows; cancelling it
		// therefore finishes the activity as well.
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});

		TextView tvCity = (TextView) view.findViewById(R.id.locInfoTVTown);
		tvCity.setText(mLoc.city);

		// Every optional field follows the same pattern: non-null and non-empty fills the text
		// view, otherwise the enclosing group is set to GONE so no empty row remains.
		if (mLoc.description != null && mLoc.description.length() > 0) {
			TextView tvDescription = (TextView) view.findViewById(R.id.locInfoTVDescription);
			tvDescription.setText(mLoc.description);
		}
		else {
			LinearLayout tvDescriptionGroup = (LinearLayout) view.findViewById(R.id.locInfoTVDescriptionGroup);
			tvDescriptionGroup.setVisibility(View.GONE);
		}

		if (mLoc.street != null && mLoc.street.length() > 0) {
			TextView tvStreet = (TextView) view.findViewById(R.id.locInfoTVStreet);
			// Street, then a space and the street number if present, then the flat number appended
			// directly; street "Main", number "5" and flat "A" give "Main 5A". The flat number is
			// dropped when there is no street number.
			String street = mLoc.street +
					((mLoc.street_no != null && mLoc.street_no.length() > 0) ?
							" " + mLoc.street_no + ((mLoc.flat_no != null && mLoc.flat_no.length() > 0) 
									? mLoc.flat_no : "") : "");
			tvStreet.setText(street);
		}
		else {
			LinearLayout tvStreetGroup = (LinearLayout) view.findViewById(R.id.locInfoTVStreetGroup);
			tvStreetGroup.setVisibility(View.GONE);
		}

		if (mLoc.province != null && mLoc.province.length() > 0) {
			TextView tvProvince = (TextView) view.findViewById(R.id.locInfoTVProvince);
			// Province with an optional ", pow. " plus subprovince suffix: province "A" and
			// subprovince "B" give "A, pow. B".
			String prov = mLoc.province +
					((mLoc.subprovince != null && mLoc.subprovince.length() > 0) ?
							", pow. " + mLoc.subprovince : "");
			tvProvince.setText(prov);
		}
		else {
			LinearLayout tvProvinceGroup = (LinearLayout) view.findViewById(R.id.locInfoTVProvinceGroup);
			tvProvinceGroup.setVisibility(View.GONE);
		}

		if (mLoc.region != null && mLoc.region.length() > 0) {
			TextView tvRegion = (TextView) view.findViewById(R.id.locInfoTVRegion);
			// Region and subregion joined by a comma and space; an empty subregion leaves just the
			// region.
			String regStr = mLoc.region +
					((mLoc.subregion != null && mLoc.subregion.length() > 0) ?
							", " + mLoc.subregion : "");
			tvRegion.setText(regStr);
		}
		else {
			LinearLayout tvRegionGroup = (LinearLayout) view.findViewById(R.id.locInfoTVRegionGroup);
			tvRegionGroup.setVisibility(View.GONE);
		}

		if (mLoc.network != null && mLoc.network.length() > 0) {
			TextView tvNetwork = (TextView) view.findViewById(R.id.locInfoTVNetwork);
			tvNetwork.setText(mLoc.network);
		}
		else {
			LinearLayout tvNetworkGroup = (LinearLayout) view.findViewById(R.id.locInfoTVNetworkGroup);
			tvNetworkGroup.setVisibility(View.GONE);
		}

		if (mLoc.taxno != null && mLoc.taxno.length() > 0) {
			TextView tvTaxNo = (TextView) view.findViewById(R.id.locInfoTVTaxNo);
			tvTaxNo.setText(mLoc.taxno);
		}
		else {
			LinearLayout tvTaxNoGroup = (LinearLayout) view.findViewById(R.id.locInfoTVTaxNoGroup);
			tvTaxNoGroup.setVisibility(View.GONE);
		}

		if (mLoc.client_localization_number != null && mLoc.client_localization_number.length() > 0) {
			TextView tvClientLocNo = (TextView) view.findViewById(R.id.locInfoTVClientLocNo);
			tvClientLocNo.setText(mLoc.client_localization_number);
		}
		else {
			LinearLayout tvClientLocNoGroup = (LinearLayout) view.findViewById(R.id.locInfoTVClientLocNoGroup);
			tvClientLocNoGroup.setVisibility(View.GONE);
		}

		if (mLoc.localization_category != null && mLoc.localization_category.length() > 0) {
			TextView tvLocCat = (TextView) view.findViewById(R.id.locInfoTVLocCat);
			tvLocCat.setText(mLoc.localization_category);
		}
		else {
			LinearLayout tvLocCatGroup = (LinearLayout) view.findViewById(R.id.locInfoTVLocCatGroup);
			tvLocCatGroup.setVisibility(View.GONE);
		}

		if (mLoc.localization_type != null && mLoc.localization_type.length() > 0) {
			TextView tvLocType = (TextView) view.findViewById(R.id.locInfoTVLocType);
			tvLocType.setText(mLoc.localization_type);
		}
		else {
			LinearLayout tvLocTypeGroup = (LinearLayout) view.findViewById(R.id.locInfoTVLocTypeGroup);
			tvLocTypeGroup.setVisibility(View.GONE);
		}

		if (mLoc.note != null && mLoc.note.length() > 0) {
			TextView tvNote = (TextView) view.findViewById(R.id.locInfoTVNote);
			tvNote.setText(mLoc.note);
		}
		else {
			LinearLayout tvNoteGroup = (LinearLayout) view.findViewById(R.id.locInfoTVNoteGroup);
			tvNoteGroup.setVisibility(View.GONE);
		}

		if (mLoc.contact_person != null && mLoc.contact_person.length() > 0) {
			TextView tvContactPerson = (TextView) view.findViewById(R.id.locInfoTVContactPerson);
			tvContactPerson.setText(mLoc.contact_person);
		}
		else {
			LinearLayout tvContactPersonGroup = (LinearLayout) view.findViewById(R.id.locInfoTVContactPersonGroup);
			tvContactPersonGroup.setVisibility(View.GONE);
		}

		if (mLoc.email != null && mLoc.email.length() > 0) {
			TextView tvEmail = (TextView) view.findViewById(R.id.locInfoTVEmail);
			tvEmail.setText(mLoc.email);
		}
		else {
			LinearLayout tvEmailGroup = (LinearLayout) view.findViewById(R.id.locInfoTVEmailGroup);
			tvEmailGroup.setVisibility(View.GONE);
		}

		// The call button is wired only in this branch; without a phone number both the phone row
		// and the button are hidden, so callPhoneNo is reached only with a non-empty number.
		if (mLoc.phone != null && mLoc.phone.length() > 0) {
			TextView tvPhone = (TextView) view.findViewById(R.id.locInfoTVPhone);
			tvPhone.setText(mLoc.phone);

			final Button btCall = (Button) view.findViewById(R.id.locInfoBTCall);
			btCall.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					callPhoneNo();
				}
			});
		}
		else {
			LinearLayout tvPhoneGroup = (LinearLayout) view.findViewById(R.id.locInfoTVPhoneGroup);
			tvPhoneGroup.setVisibility(View.GONE);
			Button btnCall = (Button) view.findViewById(R.id.locInfoBTCall);
			btnCall.setVisibility(View.GONE);
		}

		// Shown only after every row has been filled or hidden, so the dialog opens in its final
		// layout.
		mDialog.show();
	}

	private void callPhoneNo() {
		if (mLoc.phone.length() > 0) {
			// ACTION_CALL starts the call directly instead of opening the dialer with the number
			// filled in.
			Intent callIntent = new Intent(Intent.ACTION_CALL);
			callIntent.setData(Uri.parse("tel:" + mLoc.phone));
			startActivity(callIntent);
		}
	}	

	/**
	 * Logs the message with a fixed prefix through the database adapter, then shows a
	 * non-cancelable message whose only button closes both dialogs and finishes the activity.
	 */
	private void dataError(String s) {
		mDb.logErr("Dialog informacji o lokalizacji: " + s);

		String dataErrStr = getResources().getString(R.string.data_error_contact_admin);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false).setMessage(dataErrStr)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// the info dialog is not created yet when the localization is missing
				if (mDialog != null) {
					mDialog.dismiss();
				}
				finish();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}


}
