/*
 * Shows the lines of one past document in a list. onCreate requires the document number and type
 * as intent extras; if either is missing it logs the problem and shows a dialog that closes the
 * screen. populateArrayList fills mDocLinesArrayList from the database, and MainAdapter holds that
 * same list object, so each row shows what populateArrayList put there. The layout's filter panel,
 * net/gross area and bottom buttons are hidden.
 */
package com.lorlavio.sfa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlavio.sfa.data.DBAdapter;
import com.lorlavio.sfa.datadefs.PastDocumentLine;
import com.lorlavio.ui.SearchPanel;
import com.yarmobile.ui.NumberPicker;

import java.math.BigDecimal;
import java.util.ArrayList;

public class PastDocumentLinesActivity extends Activity {

	/**
	 * Each extra is checked with hasExtra; if one is absent, dataError runs and onCreate returns
	 * before the list is built.
	 */
	public static final String EXTRA_DOCUMENT_FULL_NUMBER = "document_full_number";
	public static final String EXTRA_DOCUMENT_TYPE = "document_type";

	private Resources mRes;
	private DBAdapter mDb;

	/**
	 * Created in onCreate and then filled in place by populateArrayList; getLineByProduct also
	 * searches this list.
	 */
	private ArrayList<PastDocumentLine> mDocLinesArrayList = null;

	private String mDocFullNo;
	private int mDocumentType;

	private ListView mList;
	private MainAdapter mAdapter;

	private boolean mChanges;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.registerExceptionHandler(this);

		setContentView(R.layout.activity_document_lines);

		mRes = getResources();
		// mRes and mDb are set before the extras are checked because dataError and noDataDialog
		// both use them.
		mDb = App.getInstance().getDb();

		((TextView)findViewById(R.id.headerBarTVScreenName)).setText(R.string.document_lines);

		if (!getIntent().hasExtra(EXTRA_DOCUMENT_FULL_NUMBER)) {
			dataError("brak parametru - nr dokumentu!!");
			return;
		}
		mDocFullNo = getIntent().getStringExtra(EXTRA_DOCUMENT_FULL_NUMBER);

		if (!getIntent().hasExtra(EXTRA_DOCUMENT_TYPE)) {
			dataError("brak parametru - document type!");
			return;
		}
		mDocumentType = getIntent().getIntExtra(EXTRA_DOCUMENT_TYPE, -1);


		SearchPanel filter = (SearchPanel) findViewById(R.id.documentLinesFilter);


		// adapter listy
		mDocLinesArrayList = new ArrayList<PastDocumentLine>();
		// The list is filled before MainAdapter is created, so the adapter starts with the loaded
		// rows and no change notification is needed.
		populateArrayList();
		mList = (ListView) findViewById(R.id.documentLinesListView);
		mAdapter = new MainAdapter(this, mDocLinesArrayList);
		mList.setAdapter(mAdapter);

		// hide unused
		filter.setVisibility(View.GONE);
		findViewById(R.id.documentLinesNetGrossLayout).setVisibility(View.GONE);
		findViewById(R.id.documentLinesBottomButtons).setVisibility(View.GONE);

	}

	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * Clears the list, fetches the lines for mDocumentType and mDocFullNo, and copies the non-null
	 * entries in order, so a result of [A, null, B] leaves [A, B]. An empty array shows
	 * noDataDialog and leaves the list empty.
	 */
	private void populateArrayList() {
		mDocLinesArrayList.clear();

		PastDocumentLine[] newLines = mDb.getPastDocumentLines(mDocumentType, mDocFullNo);
		if(newLines.length  <= 0){
			noDataDialog();
			return;
		}
		for (PastDocumentLine line : newLines){
			if(line != null){
				mDocLinesArrayList.add(line);
			}
		}
	}

	/**
	 * Logs a prefixed entry only when message is non-empty. The user sees a generic contact-admin
	 * text, not message. The dialog cannot be cancelled, so its OK button, which also finishes the
	 * activity, is the only way out.
	 */
	private void dataError(String message) {
		if (message!= null && message.length() > 0)
			mDb.logErr("Okno linii dokumentu: " + message);
		new AlertDialog.Builder(this)
				.setCancelable(false)
				.setMessage( mRes.getString(R.string.data_error_contact_admin) )
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				})
				.create()
				.show();

	}
	/**
	 * Follows the same non-cancellable pattern as dataError, with a fixed log entry and the
	 * no-data text; OK closes the screen.
	 */
	private void noDataDialog() {
		mDb.logErr("Okno linii dokumentu: brak linii");
		new AlertDialog.Builder(this)
				.setCancelable(false)
				.setMessage(mRes.getString(R.string.no_data))
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				})
				.create()
				.show();

	}
	/**
	 * Here the OK button only dismisses the dialog and leaves the activity open.
	 */
	private void displayDialog(String message) {
		new AlertDialog.Builder(this)
				.setCancelable(false)
				.setMessage(message)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.create()
				.show();
	}

	/**
	 * Has the public void name(View) shape that an android:onClick layout attribute binds to; the
	 * body takes no action.
	 */
	@SuppressWarnings("UnusedParameters")
	public void onDiscountClick(View vis) {
	}

	/**
	 * Reads rows straight from the list passed in; getItemId reports the line's product_id.
	 */
	private class MainAdapter extends BaseAdapter {

		private ArrayList<PastDocumentLine> mItems;
		private LayoutInflater mInflater;

		public MainAdapter(Context context,
		                   ArrayList<PastDocumentLine> items) {
			mItems = items;
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public PastDocumentLine getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return getItem(position).product_id;
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			PastDocumentLine item = getItem(position);

			if (convertView == null) {
				viewHolder = new ViewHolder();
				// Each inflated row looks up its child views once and caches them in a ViewHolder
				// stored as the row's tag. Every bound field is overwritten below, so a recycled
				// row keeps no values from its previous line.
				convertView = mInflater.inflate(R.layout.list_item_document, null);
				viewHolder.productName       = (TextView) convertView.findViewById(R.id.documentLineTVProductName);
				viewHolder.tax               = (TextView) convertView.findViewById(R.id.documentLineTVTax);
				viewHolder.basePrice         = (TextView) convertView.findViewById(R.id.documentLineTVPrice);
				viewHolder.netValue          = (TextView) convertView.findViewById(R.id.documentLineTVNetAmount);
				viewHolder.taxValue          = (TextView) convertView.findViewById(R.id.documentLineTVTaxAmount);
				viewHolder.grossValue        = (TextView) convertView.findViewById(R.id.documentLineTVGrossAmount);
				viewHolder.unit              = (TextView) convertView.findViewById(R.id.documentLineTVUnit);
				viewHolder.qtyNP             = (NumberPicker)convertView.findViewById(R.id.documentLineNPQuantity);
				// The picker is disabled only at inflation; recycled rows were created on this
				// path, so they stay disabled.
				viewHolder.qtyNP.setEnabled(false);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// Tax is gross minus net, rounded half-up to two places, so 24.605 - 20.000 = 4.605
			// becomes 4.61. The other amounts are shown with toString and keep whatever scale they
			// carry.
			BigDecimal valueTax = item.brutto_discount.subtract(item.netto_discount );
			valueTax = valueTax.setScale(2, BigDecimal.ROUND_HALF_UP);

			viewHolder.productName.setText(item.product_name);
			// Three views carry the product id as their tag, while the quantity picker carries the
			// list position.
			viewHolder.productName.setTag(item.product_id);
			viewHolder.tax.setText(item.vat_rate + "%");
			viewHolder.tax.setTag(item.product_id);
			viewHolder.basePrice.setText(item.discount_price.toString());
			viewHolder.basePrice.setTag(item.product_id);
			viewHolder.netValue.setText(item.netto_discount.toString());
			viewHolder.taxValue.setText(valueTax.toString());
			viewHolder.grossValue.setText(item.brutto_discount.toString());
			viewHolder.unit.setText(item.unit_name);
			viewHolder.qtyNP.setTag(position);
			viewHolder.qtyNP.setValue(item.qty);
			viewHolder.qtyNP.requestEditTextFocus(false);

			return convertView;
		}

		private class ViewHolder {
			public TextView productName;
			public TextView tax;
			public TextView basePrice;
			public TextView netValue;
			public TextView taxValue;
			public TextView grossValue;
			public TextView unit;
			public NumberPicker qtyNP;
		}

		/**
		 * Searches the activity's line list in order and returns the first line with that product
		 * id, or null when none matches.
		 */
		private PastDocumentLine getLineByProduct(int product_id) {
			for (PastDocumentLine line : mDocLinesArrayList) {
				if (line.product_id == product_id)
					return line;
			}
			return null;
		}

	}

}
