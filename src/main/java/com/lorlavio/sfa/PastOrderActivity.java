/*
 * Shows a past order on a screen where nothing can be edited. getPastOrder supplies the header
 * (company, notes, email flag) and getPastOrderLines supplies the products. populateArrayList
 * fills mArrayList, which MainAdapter renders, and writes the net, tax and gross totals into their
 * labels, so onCreate must find those labels first. Both the back key and the cancel button finish
 * the activity.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlavio.sfa.data.DBAdapter;
import com.lorlavio.sfa.datadefs.PastDocumentLine;
import com.lorlavio.sfa.datadefs.PastOrder;
import com.yarmobile.ui.NumberPicker;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Locale;

public class PastOrderActivity extends Activity {

	/**
	 * If this extra is absent, mOrderNumber stays null and is still passed to getPastOrder and
	 * getPastOrderLines.
	 */
	public static String ORDER_NUMBER = "order_number";

	private Resources mRes;
	private DBAdapter mDb;

	private ArrayList<PastDocumentLine> mArrayList;

	private String mOrderNumber;
	private PastOrder mOrderHeader;

	private ListView mList;
	private EditText mNotesET;
	private CheckBox mEmailCB;
	private LinearLayout mDistributorRow;
	private TextView mDistributorTV;

	private MainAdapter mAdapter;

	private boolean mSentVisit;
	private boolean mChanges;

	private BigDecimal mTotalNet, mTotalTax, mTotalGross;
	private TextView mOrderTVTotalNet, mOrderTVTotalTax, mOrderTVTotalGross;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.registerExceptionHandler(this);

		setContentView(R.layout.activity_past_order);

		mRes = getResources();

		((TextView)findViewById(R.id.headerBarTVScreenName)).setText(R.string.order);

		mSentVisit = true;
		mDb = App.getInstance().getDb();

		// pobierz nr zamówienia
		mOrderNumber = getIntent().hasExtra(ORDER_NUMBER) ? getIntent().getStringExtra(ORDER_NUMBER) : null;
		// The header's company, notes and email flag fill the widgets below; the notes field and
		// the checkbox are disabled, so they only display.
		mOrderHeader = mDb.getPastOrder(mOrderNumber);

		mDistributorRow = (LinearLayout) findViewById(R.id.orderDistributorRow);
		mDistributorTV = (TextView)findViewById(R.id.orderTVDistributor);
		mDistributorTV.setText(mOrderHeader.order_company);

		// notatki (edittext)
		mNotesET = (EditText) findViewById(R.id.orderETNotes);
		mNotesET.setText(mOrderHeader.order_notes);
		mNotesET.setEnabled(false);

		// wysyłka emailem (checkbox)
		mEmailCB = (CheckBox) findViewById(R.id.orderCBEmail);
		boolean isSent = mOrderHeader.order_email;
		mEmailCB.setChecked(isSent);
		mEmailCB.setEnabled(false);

		// zamówienie (lista zamawianych produktów)
		mOrderTVTotalNet = (TextView) findViewById(R.id.orderTVTotalNet);
		mOrderTVTotalTax = (TextView) findViewById(R.id.orderTVTotalTax);
		mOrderTVTotalGross = (TextView) findViewById(R.id.orderTVTotalGross);

		mArrayList = new ArrayList<PastDocumentLine>();
		populateArrayList();
		mList = (ListView) findViewById(R.id.orderListView);
		mAdapter = new MainAdapter(this, mArrayList);
		mList.setAdapter(mAdapter);

		// przycisk "wstecz"
		Button cancelBT = (Button) findViewById(R.id.orderBTCancel);
		cancelBT.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		finish();
	}


	/**
	 * Resets all three totals to zero first, so each call sums from scratch, then adds every
	 * returned line to both the list and the totals. With no lines it shows noDataDialog and
	 * returns before any total label is written.
	 */
	private void populateArrayList() {
		mArrayList.clear();
		mTotalGross = mTotalNet = mTotalTax = BigDecimal.ZERO;

		PastDocumentLine[] arrayLines =  mDb.getPastOrderLines(mOrderNumber);
		if(arrayLines.length <= 0){
			noDataDialog();
			return;
		}
		for ( PastDocumentLine line : arrayLines){
			mArrayList.add(line);
			// Totals are summed exactly. Tax per line is gross minus net, e.g. 24.60 - 20.00 adds
			// 4.60.
			BigDecimal lineNetValue = line.netto_discount;
			BigDecimal lineGrossValue = line.brutto_discount;
			mTotalNet = mTotalNet.add(lineNetValue);
			mTotalTax = mTotalTax.add(lineGrossValue.subtract(lineNetValue));
			mTotalGross = mTotalGross.add(lineGrossValue);
		}

		// Locale.US keeps a dot as the decimal separator, and %.2f rounds a BigDecimal half-up to
		// two places, so 4.605 shows as 4.61 and 20 as 20.00.
		mOrderTVTotalNet.setText(String.format(Locale.US, "%.2f", mTotalNet));
		mOrderTVTotalTax.setText(String.format(Locale.US, "%.2f", mTotalTax));
		mOrderTVTotalGross.setText(String.format(Locale.US, "%.2f", mTotalGross));

	}

	private class MainAdapter extends BaseAdapter {

		private ArrayList<PastDocumentLine> mItems;
		private LayoutInflater mInflater;

		/**
		 * Holds the same list object that populateArrayList fills; getItemId reports the line's
		 * product_id.
		 */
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
				// kept as the row's tag. Every field is rebound on each call, so a recycled row
				// shows only the current line.
				convertView = mInflater.inflate(R.layout.list_item_order, null);
				viewHolder.productName       = (TextView) convertView.findViewById(R.id.ordersItemTVProductName);
				viewHolder.tax               = (TextView) convertView.findViewById(R.id.ordersItemTVTax);
				viewHolder.basePrice         = (TextView) convertView.findViewById(R.id.ordersItemTVPrice);
				viewHolder.netValue          = (TextView) convertView.findViewById(R.id.ordersItemTVNetAmount);
				viewHolder.taxValue          = (TextView) convertView.findViewById(R.id.ordersItemTVTaxAmount);
				viewHolder.grossValue        = (TextView) convertView.findViewById(R.id.ordersItemTVGrossAmount);
				viewHolder.unit              = (TextView) convertView.findViewById(R.id.ordersItemTVUnit);
				viewHolder.qtyNP             = (NumberPicker)convertView.findViewById(R.id.ordersItemNPQuantity);
				convertView.setTag(viewHolder);
				viewHolder.productName.setLongClickable(true);

			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			viewHolder.productName.setText(item.product_name);
			viewHolder.tax.setText(String.valueOf(item.vat_rate) + "%");
			viewHolder.basePrice.setText(String.format(Locale.US, "%.2f", item.discount_price));
			viewHolder.netValue.setText(String.format(Locale.US, "%.2f", item.netto_discount));
			// Line tax is gross minus net, computed at full precision and rounded only by the
			// format, so 24.605 - 20.000 shows as 4.61.
			viewHolder.taxValue.setText(String.format(Locale.US, "%.2f", item.brutto_discount.subtract(item.netto_discount)));
			viewHolder.grossValue.setText(String.format(Locale.US, "%.2f", item.brutto_discount));
			viewHolder.unit.setText(item.unit_name);
			viewHolder.productName.setTag(item.product_id);
			// The picker's tag is the row position, while the product name's tag is the product
			// id.
			viewHolder.qtyNP.setTag(position);
			viewHolder.qtyNP.setValue(item.qty);
			viewHolder.qtyNP.requestEditTextFocus(false);
			// The picker is disabled on every bind, so the quantity can be viewed but not edited.
			viewHolder.qtyNP.setEnabled(false);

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

	}
	/**
	 * Logs a prefixed entry when message is non-empty, then shows a non-cancellable dialog with a
	 * generic contact-admin text; its OK button finishes the activity.
	 */
	private void dataError(String message) {
		if (message!= null && message.length() > 0)
			mDb.logErr("Okno zamówienia: " + message);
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
	 * Logs a fixed entry and shows the no-data text in the same non-cancellable dialog; OK closes
	 * the order screen.
	 */
	private void noDataDialog() {
		mDb.logErr("Okno zamówienia: brak produktów");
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

}
