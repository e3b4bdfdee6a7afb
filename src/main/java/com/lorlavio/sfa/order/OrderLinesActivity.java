/*
 * Shows an order's lines as an editable list, where changing a quantity redraws that row, picks
 * the order-level discount again for the new base total and redraws the totals. The lines arrive
 * as a serializable extra or from saved state, are filtered into visibleLines for the adapter, and
 * go back to the caller only through save. DiscountSelector picks a discount from the project's
 * discounts, while recalculateDiscount, the discount dialog result and setCurrentDiscountPercent
 * keep mDiscountPercent, its fraction and every line's percent in step. Read-only mode disables
 * quantity editing, saving and the discount dialog, and starts with the quantity filter on.
 */
package com.lorlavio.sfa.order;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlavio.sfa.App;
import com.lorlavio.sfa.DiscountDialogActivity;
import com.lorlavio.sfa.ProductInfoDialogActivity;
import com.lorlavio.sfa.R;
import com.lorlavio.sfa.data.DBAdapter;
import com.lorlavio.sfa.datadefs.OrderLine;
import com.lorlavio.sfa.datadefs.Rabat;
import com.lorlavio.ui.SearchPanel;
import com.lorlavio.util.discount.DiscountSelector;
import com.lorlavio.util.discount.MultipleDiscountTypesException;
import com.yarmobile.ui.NumberPicker;
import com.yarmobile.ui.OnNumberChangeListener;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;

public class OrderLinesActivity extends Activity {

	public static final String TAG = "OrderLinesActivity";

	// Extras
	public static final String EXTRA_DISCOUNT_PERCENT = "discount_percent";
	public static String EXTRA_LINES = "extra_lines";
	public static String EXTRA_READ_ONLY = "extra_read_only";

	// result stuff
	public static String RESULT_LINES = "result_lines";
	public static String STATE_LINES = "state_lines";

	// request types
	public static final int REQUEST_DISCOUNT_DIALOG = 2;

	private MainAdapter adapter;
	private ListView listView;
	/**
	 * Filtered subset the adapter shows; list positions and NumberPicker tags index into this, not
	 * into lines, so refreshList must rebuild it whenever a filter changes.
	 */
	private List<OrderLine> visibleLines;

	/**
	 * The full order, edited in place by the rows, returned whole by save and stored by
	 * onSaveInstanceState.
	 */
	private OrderLines lines;

	private boolean readOnly;

	private Resources res;

	// GUI
	private TextView mOrderTVTotalNet;
	private TextView mOrderTVTotalTax;
	private TextView mOrderTVTotalGross;
	private TextView mOrderTVTotalDiscount;

	/**
	 * Discount picked for the current base total, or null when none applies; its type decides
	 * whether the percent is forced, capped or left to the user.
	 */
	private Rabat mCurrentDiscount;
	/**
	 * Sum of qty times orginalPrice over lines with a positive quantity, each product rounded to
	 * two places.
	 */
	private BigDecimal mTotalBase;

	// current (actual) discount percent as a fraction
	private BigDecimal mDiscountPercentBigDec = null;
	/**
	 * Whole percent shown in the totals bar and sent to the discount dialog; set only through
	 * setCurrentDiscountPercent so the fraction stays in step.
	 */
	private int mDiscountPercent = 0;

	private DiscountSelector mDiscounts;

	// Filters
	private boolean qtyFilter = false;
	// search filter
	private String searchStr = null;

	private DBAdapter mDb;

	/**
	 * Lines come from saved state when present, else from the intent extra, and one of them must
	 * supply them because getLines is called on them at once. The percent is set and checked
	 * before the first totals are drawn.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		App.registerExceptionHandler(this);

		res = getResources();
		mDb = App.getInstance().getDb();

		Intent intent = getIntent();
		readOnly = intent.getBooleanExtra(EXTRA_READ_ONLY, false);
		// Read-only screens start filtered to lines with a quantity; the checkbox is set to match
		// further down.
		if (readOnly)
			qtyFilter = true;

		if (savedInstanceState != null
				&& savedInstanceState.containsKey(STATE_LINES))
			lines = (OrderLines) savedInstanceState
					.getSerializable(STATE_LINES);
		else
			lines = (OrderLines) intent
					.getSerializableExtra(OrderLinesActivity.EXTRA_LINES);

		setContentView(R.layout.activity_order_lines);
		((TextView) findViewById(R.id.headerBarTVScreenName))
				.setText(R.string.order);

		listView = (ListView) findViewById(R.id.orderListView);
		visibleLines = lines.getLines(qtyFilter, searchStr);
		adapter = new MainAdapter(this);
		listView.setAdapter(adapter);

		// searchbox and filter
		SearchPanel searchPanel = (SearchPanel) findViewById(R.id.orderFilter);
		searchPanel.setSearchPanelListener(searchListener);
		CheckBox cbFilter = (CheckBox) findViewById(R.id.orderCBFilter);
		cbFilter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				qtyFilter = isChecked;
				refreshList();
			}
		});
		// Checking the box fires the listener above, which rebuilds visibleLines; the adapter
		// already exists here, so refreshList can notify it.
		if (qtyFilter)
			cbFilter.setChecked(qtyFilter);

		// *** DISCOUNT ***
		// load discounts and create discount selector
		Rabat[] discounts = mDb.getDiscounts(App.getSelectedProjectId());
		// When the constructor throws MultipleDiscountTypesException the user is warned and an
		// empty selector takes its place, so the rest of the screen runs with no discount rows.
		try {
			mDiscounts = new DiscountSelector(discounts);
		} catch (MultipleDiscountTypesException e) {
			displayDialog(R.string.warning_discounts_disabled);
			mDiscounts = new DiscountSelector(new Rabat[] {});
		}

		// *** TOTALS ***
		mOrderTVTotalNet = (TextView) findViewById(R.id.orderTVTotalNet);
		mOrderTVTotalTax = (TextView) findViewById(R.id.orderTVTotalTax);
		mOrderTVTotalGross = (TextView) findViewById(R.id.orderTVTotalGross);
		mOrderTVTotalDiscount = (TextView) findViewById(R.id.orderTVTotalDiscount);

		// The percent comes from this extra, or after recreation from the lines, which keep the
		// percent picked in the discount dialog. recalculateDiscount then checks it against the
		// discount for the current order state: a fixed one forces its percent, a TYPE_MANUAL one caps
		// it, and with none it falls to 0.
		setCurrentDiscountPercent(savedInstanceState != null ? lines.getCurrentDiscount()
				: getIntent().getIntExtra(EXTRA_DISCOUNT_PERCENT, 0));
		// calculate discount for current order state
		recalculateDiscount();

		// and now draw totals correctly
		refreshTotals();

		// *** BUTTONS ***
		// save
		Button btn = (Button) findViewById(R.id.orderBTSave);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		// Read-only screens keep the save button but disabled, so only back or cancel leaves.
		if (readOnly)
			btn.setEnabled(false);

		// cancel
		((Button) findViewById(R.id.orderBTCancel))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});
	}

	// Refresh totals labels
	private void refreshTotals() {
		OrderLines.Totals totals = lines.getTotals();

		mOrderTVTotalNet.setText(String.format(Locale.US, "%.2f",
				totals.netValue));
		mOrderTVTotalTax.setText(String.format(Locale.US, "%.2f",
				totals.taxValue));
		mOrderTVTotalGross.setText(String.format(Locale.US, "%.2f",
				totals.grossValue));
		mOrderTVTotalDiscount.setText(mDiscountPercent + "%");
	}

	/**
	 * Back finishes without setting a result, which drops any edits, so editable screens ask
	 * first; read-only screens finish at once. The cancel button takes this same path.
	 */
	@Override
	public void onBackPressed() {
		if (!readOnly) {
			AlertDialog dialog = new AlertDialog.Builder(this)
					.setMessage(R.string.unsaved_changes).setCancelable(true)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
						}
					}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create();
			dialog.show();
		} else
			finish();
	}

	// Report OK, set results and finish
	private void save() {
		// The whole OrderLines goes back under RESULT_LINES, including zero-quantity and
		// filtered-out lines.
		Intent data = new Intent();
		data.putExtra(RESULT_LINES, lines);
		setResult(Activity.RESULT_OK, data);
		finish();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// Storing lines lets onCreate restore the edited quantities and percents after recreation
		// instead of the original extra.
		if (lines != null)
			outState.putSerializable(STATE_LINES, lines);

		super.onSaveInstanceState(outState);
	}

	// method to set (actual) Discount Percent
	private void setCurrentDiscountPercent(int percent) {
		mDiscountPercent = percent;

		if (mDiscountPercent != 0) {
			// Example: 15 becomes 15/100f, which Float.toString writes as "0.15", so BigDecimal
			// gets that short decimal rather than the float's binary value; it is then scaled to
			// two places, rounding half up.
			mDiscountPercentBigDec = new BigDecimal(Float.toString(Float
					.valueOf(mDiscountPercent) / 100f));
			mDiscountPercentBigDec = mDiscountPercentBigDec.setScale(2,
					BigDecimal.ROUND_HALF_UP);
		} else {
			// Zero keeps scale 0, unlike the two-place nonzero case.
			mDiscountPercentBigDec = new BigDecimal(0);
		}
	}

	/**
	 * Read-only mode hides the icon whatever the caller asks.
	 */
	private void setDiscountEditIconVisible(boolean isVisible) {
		View discountEditBT = findViewById(R.id.discountIMGEdit);

		if (isVisible && !readOnly) {
			discountEditBT.setVisibility(View.VISIBLE);
		} else {
			discountEditBT.setVisibility(View.GONE);
		}
	}

	// launch edit discount dialog
	public void onDiscountClick(View v) {
		// Only a TYPE_MANUAL discount opens the edit dialog, and never in read-only mode.
		if (this.mCurrentDiscount != null
				&& this.mCurrentDiscount.r_type == Rabat.TYPE_MANUAL
				&& !readOnly) {
			// start update dialog

			Intent i = new Intent(this, DiscountDialogActivity.class);

			// The dialog gets the discount and the current percent; its answer returns through
			// onActivityResult under REQUEST_DISCOUNT_DIALOG.
			i.putExtra(DiscountDialogActivity.EXTRA_DISCOUNT,
					this.mCurrentDiscount);
			i.putExtra(DiscountDialogActivity.EXTRA_PERCENT, mDiscountPercent);

			startActivityForResult(i, REQUEST_DISCOUNT_DIALOG);
		}
	}

	// *** DISCOUNT LOGICS ***
	// recalculate current discount for the order total, apply it to the lines
	// and refresh totals
	private boolean recalculateDiscount() {
		// isBlocked stays true when this call forced the percent (TYPE_AUTO, or TYPE_MANUAL over
		// its cap) or found no discount, and becomes false when the current percent was left
		// alone; both callers here ignore it.
		boolean isBlocked = true;
		// calculate base total

		mTotalBase = new BigDecimal(0);
		// Every line counts, filters ignored, so the discount depends on the whole order. Example:
		// qty 3 at orginalPrice 1.999 gives 3.00 × 1.999 ≈ 5.997, rounded to 6.00.
		for (OrderLine line : lines.getLines(false, null)) {
			if (line.qty > 0) {
				BigDecimal temp = new BigDecimal(line.qty)
						.setScale(2, BigDecimal.ROUND_HALF_UP);
				temp = temp.multiply(new BigDecimal(line.orginalPrice));
				temp = temp.setScale(2, BigDecimal.ROUND_HALF_UP);

				mTotalBase = mTotalBase.add(temp);
			}
		}

		// get valid discount

		Rabat validDiscount = mDiscounts.findDiscount(mTotalBase);
		// The previous discount is kept for the warning when a TYPE_MANUAL discount stops applying.
		Rabat lastDiscount = mCurrentDiscount;
		mCurrentDiscount = validDiscount;

		// process found discount - show/hide discount edit icon and refresh
		// totals and discounts if needed
		if (mCurrentDiscount != null) {
			// TYPE_AUTO is a fixed percent applied to all lines with no edit icon. The int cast drops
			// any fraction.
			if (mCurrentDiscount.r_type == Rabat.TYPE_AUTO) {

				setDiscountEditIconVisible(false);
				setCurrentDiscountPercent((int) mCurrentDiscount.percent);
				// Lines take the percent before refreshTotals reads their values.
				lines.setDiscount((int) mCurrentDiscount.percent);
				refreshTotals();

			} else if (mCurrentDiscount.r_type == Rabat.TYPE_MANUAL) {

				// The icon shows for TYPE_MANUAL even when the percent is clamped just below.
				setDiscountEditIconVisible(true);

				// TYPE_MANUAL lets the user choose up to the discount's percent. A higher current
				// percent is warned about and clamped to that cap.
				if (mDiscountPercent > (int) mCurrentDiscount.percent) {
					displayDialog(R.string.warning_discount_wrong_total);
					setCurrentDiscountPercent((int) mCurrentDiscount.percent);
					lines.setDiscount((int) mCurrentDiscount.percent);
					refreshTotals();
				} else
					isBlocked = false;
			} else
				isBlocked = false;
		} else {
			// Warn only when a nonzero TYPE_MANUAL percent no longer fits the new total.
			if (lastDiscount != null && lastDiscount.r_type == Rabat.TYPE_MANUAL
					&& mDiscountPercent > 0) {
				displayDialog(R.string.warning_discount_wrong_total);
			}

			// no discount valid; hide discount edit icon and reset totals and
			// discount settings
			setDiscountEditIconVisible(false);
			// Both the stored percent and every line go back to 0, so no line keeps a percent the
			// new total no longer allows.
			setCurrentDiscountPercent(0);
			lines.setDiscount(0);
			refreshTotals();
		}

		return isBlocked;
	}

	/**
	 * Only an OK result from the discount dialog is handled, and a missing extra means 0. The
	 * percent goes to every line without another recalculateDiscount, and notifyDataSetChanged
	 * rebinds rows to the new line values.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == REQUEST_DISCOUNT_DIALOG
				&& resultCode == Activity.RESULT_OK) {
			int percent = data.getIntExtra(DiscountDialogActivity.EXTRA_PERCENT,
					0);

			setCurrentDiscountPercent(percent);
			lines.setDiscount(percent);
			refreshTotals();
			adapter.notifyDataSetChanged();
		}
	}

	// *** UTILS ***
	// Display dialog with string param and wait for confirmation
	private void displayDialog(String msg) {
		// Not cancelable, so back or an outside tap leaves it open until OK is pressed.
		AlertDialog alertDialog = new AlertDialog.Builder(this).setCancelable(false)
				.setMessage(msg).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();

		alertDialog.show();
	}

	// Display dialog with string resource and wait for confirmation
	private void displayDialog(int resId) {
		displayDialog(res.getString(resId));
	}

	/**
	 * Rebuilds the filtered list from both filters and redraws; positions shift, so the picker
	 * tags are set again as rows rebind.
	 */
	private void refreshList() {
		visibleLines = lines.getLines(qtyFilter, searchStr);
		adapter.notifyDataSetChanged();
	}

	// LIST adapter
	private class MainAdapter extends BaseAdapter implements
			OnNumberChangeListener {

		private LayoutInflater mInflater;

		public MainAdapter(Context context) {
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return visibleLines.size();
		}

		public OrderLine getItem(int position) {
			return visibleLines.get(position);
		}

		public long getItemId(int position) {
			return getItem(position).productId;
		}

		/**
		 * Rows are recycled: a new row builds its ViewHolder and listeners once, a reused one
		 * takes them from its tag, and every field is then rebound from the line at pos.
		 */
		public View getView(int pos, View convertView, ViewGroup parent) {

			OrderLine line = getItem(pos);

			ViewHolder holder;

			if (convertView == null) { // inflate new ROW
				holder = new ViewHolder();

				convertView = mInflater.inflate(R.layout.list_item_order, null);

				holder.productName = (TextView) convertView
						.findViewById(R.id.ordersItemTVProductName);
				holder.tax = (TextView) convertView
						.findViewById(R.id.ordersItemTVTax);
				holder.basePrice = (TextView) convertView
						.findViewById(R.id.ordersItemTVPrice);

				holder.netValue = (TextView) convertView
						.findViewById(R.id.ordersItemTVNetAmount);
				holder.taxValue = (TextView) convertView
						.findViewById(R.id.ordersItemTVTaxAmount);
				holder.grossValue = (TextView) convertView
						.findViewById(R.id.ordersItemTVGrossAmount);

				holder.unit = (TextView) convertView
						.findViewById(R.id.ordersItemTVUnit);

				holder.qtyNP = (NumberPicker) convertView
						.findViewById(R.id.ordersItemNPQuantity);
				// The adapter itself listens and finds the line from the picker's tag, set on each
				// bind below.
				holder.qtyNP.setOnNumberChangeListener(this);

				convertView.setTag(holder);

				holder.productName.setLongClickable(true);
				holder.productName
						.setOnLongClickListener(onHeaderLongClickListener);

			} else { // use old
				holder = (ViewHolder) convertView.getTag();
			}

			// set texts
			holder.productName.setText(line.name);
			// A non-empty EAN is shown after the name, joined by " | ".
			if (line.ean != null && line.ean.length() > 0)
				holder.productName.setText(line.name + " | "
						+ line.ean);

			// The tax rate is shown as a whole percent; the int cast drops any fraction.
			holder.tax.setText((int) line.tax + "%");
			holder.basePrice.setText(String.format(Locale.US, "%.2f",
					line.basePrice));
			holder.netValue.setText(String.format(Locale.US, "%.2f",
					line.netValue));
			holder.taxValue.setText(String.format(Locale.US, "%.2f",
					line.taxValue));
			holder.grossValue.setText(String.format(Locale.US, "%.2f",
					line.grossValue));
			holder.unit.setText(line.unit);

			// The long-click listener reads this product id to open product info.
			holder.productName.setTag(line.productId);

			// set tag for order quantity
			holder.qtyNP.setTag(pos);
			holder.qtyNP.setValue(line.qty);
			holder.qtyNP.requestEditTextFocus(false);

			// Both branches set a color, since a recycled row may still carry the other one.
			if (!line.marked)
				holder.productName.setBackgroundColor(OrderLinesActivity.this
						.getResources().getColor(R.color.color_list_background));
			else
				holder.productName.setBackgroundColor(OrderLinesActivity.this
						.getResources().getColor(
								R.color.color_marked_background));

			// Only ever disabled here, which is enough because readOnly does not change while the
			// activity runs.
			if (readOnly)
				holder.qtyNP.setEnabled(false);

			return convertView;
		}

		/**
		 * Negative values are stored as 0. The edited row's amount fields are found through the
		 * picker's parent layout and written directly, and the null checks skip any that the
		 * layout lacks. Discount and totals are then recomputed and every row on screen is
		 * redrawn, since recalculateDiscount may give every line a new percent. visibleLines is
		 * not rebuilt, so a line set to 0 stays listed under the quantity filter until the next
		 * refresh.
		 */
		@Override
		public void onNumberChanged(View view, int tag, int value) {
			OrderLine line = getItem(tag);
			line.setQty(value < 0 ? 0 : value);

			LinearLayout itemLL = (LinearLayout) view.getParent();

			TextView viewNet = (TextView) itemLL
					.findViewById(R.id.ordersItemTVNetAmount);
			TextView viewTax = (TextView) itemLL
					.findViewById(R.id.ordersItemTVTaxAmount);
			TextView viewGross = (TextView) itemLL
					.findViewById(R.id.ordersItemTVGrossAmount);

			if (viewNet != null)
				viewNet.setText(String.format(Locale.US, "%.2f", line.netValue));
			if (viewTax != null)
				viewTax.setText(String.format(Locale.US, "%.2f", line.taxValue));
			if (viewGross != null)
				viewGross.setText(String.format(Locale.US, "%.2f",
						line.grossValue));
			// update discount
			recalculateDiscount();

			// recalculateDiscount refreshes totals only in some branches, so this call covers a
			// TYPE_MANUAL discount within its cap and any other type.
			refreshTotals();
			updateVisibleLines();

		}

		/**
		 * Caches a row's child views as its tag so recycled rows skip findViewById.
		 */
		private class ViewHolder {
			public TextView productName;
			public TextView tax;
			public TextView basePrice;
			public NumberPicker qtyNP;
			public TextView unit;
			public TextView netValue;
			public TextView taxValue;
			public TextView grossValue;
		}

		/**
		 * Walks only the rows on screen, mapping child i to adapter position firstPosition + i
		 * after header rows are subtracted, and rewrites their price and amount fields; names and
		 * pickers are left as they are.
		 */
		private void updateVisibleLines() {
			int firstPosition = listView.getFirstVisiblePosition()
					- listView.getHeaderViewsCount();
			int childCount = listView.getChildCount();
			for (int i = 0; i < childCount; i++) {
				OrderLine line = getItem(firstPosition + i);
				ViewHolder holder = (ViewHolder) listView.getChildAt(i).getTag();

				holder.basePrice.setText(String.format(Locale.US, "%.2f",
						line.basePrice));
				holder.netValue.setText(String.format(Locale.US, "%.2f",
						line.netValue));
				holder.taxValue.setText(String.format(Locale.US, "%.2f",
						line.taxValue));
				holder.grossValue.setText(String.format(Locale.US, "%.2f",
						line.grossValue));
			}
		}

	} // Adapter list end

	// Long click to display product information
	private View.OnLongClickListener onHeaderLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View view) {
			// The tag is the product id stored in getView, read back with the Integer cast;
			// returning true consumes the long click.
			int prodId = ((Integer) view.getTag()).intValue();

			Intent i = new Intent(OrderLinesActivity.this,
					ProductInfoDialogActivity.class);
			i.putExtra(ProductInfoDialogActivity.EXTRA_PROD_ID, prodId);
			startActivity(i);

			return true;
		}
	}; // onHeaderLongClickListener

	/**
	 * A search replaces searchStr and clear sets it to null, which turns the text filter off; both
	 * rebuild the list with the current quantity filter.
	 */
	private SearchPanel.SearchPanelListener searchListener = new SearchPanel.SearchPanelListener() {
		@Override
		public void onSearch(String search) {
			searchStr = search;
			refreshList();
		}

		@Override
		public void onClear() {
			searchStr = null;
			refreshList();
		}
	}; // SearchPanelListener searchListener
}
