/*
 * Shows a per-product summary for the selected project, with quantities and net, tax and gross
 * values, in one of four views: sold, in store, sold plus in store, or ordered. onCreate loads all
 * four lists from the database up front and then checks one checkbox by default. When that default
 * check changes the box's state, it fires onCheckedChanged. That handler keeps "ordered" exclusive
 * with the other two boxes, copies the box states into the show flags and calls updateViews.
 * updateViews picks the matching list, recomputes the footer totals and installs a fresh adapter
 * that fills recycled rows through a ViewHolder.
 */
package com.lorlavio.sfa;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlavio.sfa.data.DBAdapter;
import com.lorlavio.sfa.datadefs.ProjectOptions;
import com.lorlavio.sfa.datadefs.SummaryLine;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Displays sold, warehouse or ordered products with their quantities and
 * values.
 */
public class SummaryActivity extends Activity implements
        CompoundButton.OnCheckedChangeListener {
    private DBAdapter mDb;
    private TextView mTVTotalNet;
    private TextView mTVTotalTax;
    private TextView mTVTotalGross;
    private CheckBox mCBSold;
    private CheckBox mCBNotSold;
    private CheckBox mCBOrdered;
    private ListView listView;
    private Cursor mCursor;

    /**
     * Mirror the checkbox states; they are refreshed only in onCheckedChanged and read only by
     * updateViews.
     */
    private boolean mBShowSold = false;
    private boolean mBShowNotSold = false;
    private boolean mBShowOrdered = false;

    /**
     * Built once in onCreate with one entry per store-product row. The store, sold and combined
     * lists are filled in the same loop, so each product sits at the same position in all three.
     */
    private ArrayList<SummaryLine> mSoldAndStoreList;
    private ArrayList<SummaryLine> mSoldList;
    private ArrayList<SummaryLine> mStoreList;
    private ArrayList<SummaryLine> mOrderList;

    /**
     * Hold the totals of whichever list is currently displayed; updateTotals overwrites them on
     * every view change.
     */
    private float mTotalNet;
    private float mTotalTax;
    private float mTotalGross;

    /**
     * Set while onCheckedChanged unchecks other boxes itself, so those nested callbacks return
     * early instead of refreshing the view mid-update.
     */
    private boolean ignoreCheckboxEvents = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        App.registerExceptionHandler(this);

        setContentView(R.layout.activity_summary);
        mDb = App.getInstance().getDb();

        ((TextView) findViewById(R.id.headerBarTVScreenName))
                .setText(R.string.summary);

        mTVTotalNet = (TextView) findViewById(R.id.summaryTVTotalNet);
        mTVTotalTax = (TextView) findViewById(R.id.summaryTVTotalTax);
        mTVTotalGross = (TextView) findViewById(R.id.summaryTVTotalGross);
        mCBSold = (CheckBox) findViewById(R.id.summaryCBSold);
        mCBNotSold = (CheckBox) findViewById(R.id.summaryCBNotSold);
        mCBOrdered = (CheckBox) findViewById(R.id.summaryCBOrdered);
        mCBSold.setOnCheckedChangeListener(this);
        mCBNotSold.setOnCheckedChangeListener(this);
        mCBOrdered.setOnCheckedChangeListener(this);
        listView = (ListView) findViewById(R.id.summaryListView);

        mSoldList = new ArrayList<SummaryLine>();
        mStoreList = new ArrayList<SummaryLine>();
        mSoldAndStoreList = new ArrayList<SummaryLine>();

        // The three lists must already exist here, because populateStoreAndSoldLists appends to
        // them.
        populateStoreAndSoldLists();
        mOrderList = new ArrayList<SummaryLine>();
        populateOrderList();

        ProjectOptions opts = App.getSelectedProject().options;
        // A project with orders but no invoices has no sales to show, so the Ordered view is the
        // default; otherwise Sold is.
        boolean isOnlyOrdered = opts.hasOrders && !opts.hasInvoices;

        if (isOnlyOrdered) {
            mCBOrdered.setChecked(true);
        } else {
            mCBSold.setChecked(true);
        }
    }

    @Override
    public void onDestroy() {
        if (mCursor != null)
            mCursor.close();
        mCursor = null;
        super.onDestroy();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (ignoreCheckboxEvents)
            return;

        // Only a newly checked box enforces exclusivity; unchecking a box just refreshes. Example:
        // Sold is checked and the user checks Ordered, so Sold and Not sold are cleared silently
        // and the flags end as ordered only.
        if (isChecked) {
            ignoreCheckboxEvents = true;

            // "Ordered" is exclusive with "sold" / "not sold"
            if (buttonView == mCBOrdered) {
                mCBSold.setChecked(false);
                mCBNotSold.setChecked(false);
            } else {
                mCBOrdered.setChecked(false);
            }

            ignoreCheckboxEvents = false;
        }

        // Read after any adjustments above, so the flags reflect the final combination of boxes.
        mBShowSold = mCBSold.isChecked();
        mBShowNotSold = mCBNotSold.isChecked();
        mBShowOrdered = mCBOrdered.isChecked();
        updateViews();
    }

    /**
     * For each store product, builds a store line from its stock quantity, a sold line from a
     * separate per-product sales query, and a combined line adding the two field by field.
     */
    private void populateStoreAndSoldLists() {
        mStoreList.clear();
        Cursor cursor = mDb.getStoreProducts(App.getSelectedProjectId());

        final int colindex_id = cursor.getColumnIndex("_id");
        final int colindex_name = cursor.getColumnIndex("name");
        final int colindex_qty = cursor.getColumnIndex("quantity");
        // Column name used exactly as the query returns it.
        final int colindex_basePrice = cursor.getColumnIndex("base_pice");
        final int colindex_vat_rate = cursor.getColumnIndex("vat_rate");
        final int colindex_unit = cursor.getColumnIndex("unit");

        while (cursor.moveToNext()) {
            int product_id = cursor.getInt(colindex_id);
            String name = cursor.getString(colindex_name);
            String unit = cursor.getString(colindex_unit);
            // A NULL stock quantity counts as 0, giving zero net, tax and gross for the store
            // line.
            int inStoreNum = cursor.isNull(colindex_qty) ? 0 : cursor.getInt(colindex_qty);
            int vatRate = cursor.getInt(colindex_vat_rate);
            float basePrice = cursor.getFloat(colindex_basePrice);
            // Example: base price 10.00, quantity 3 and VAT 23 give net 30.00, tax 6.90 and gross
            // 36.90.
            float net = basePrice * inStoreNum;
            float tax_perc_multi = vatRate / 100.0f;
            float tax = net * tax_perc_multi;
            float gross = net + tax;

            SummaryLine itemInStore = new SummaryLine(product_id,
                    name,
                    unit,
                    inStoreNum,
                    vatRate,
                    basePrice,
                    net,
                    gross,
                    tax);
            mStoreList.add(itemInStore);

            // Sold amounts come pre-summed from the database under the keys "qty", "netto" and
            // "brutto". Tax is derived as gross minus net instead of being recomputed from the VAT
            // rate.
            Bundle itemSold_bundle = mDb.getProductSoldSummaryData(App.getSelectedProjectId(), product_id);
            int soldQty = itemSold_bundle.getInt("qty");
            float soldNet = itemSold_bundle.getFloat("netto");
            float soldGross = itemSold_bundle.getFloat("brutto");
            float soldTax = soldGross - soldNet;

            SummaryLine itemSold = new SummaryLine(product_id,
                    name,
                    unit,
                    soldQty,
                    vatRate,
                    basePrice,
                    soldNet,
                    soldGross,
                    soldTax);
            mSoldList.add(itemSold);

            // Example: 5 in store and 2 sold give a combined quantity of 7, with net, gross and
            // tax added the same way. Unit price and VAT rate are copied unchanged.
            int totalQty = itemInStore.qty + itemSold.qty;
            float totalNet = itemInStore.nettoSum + itemSold.nettoSum;
            float totalGross = itemInStore.bruttoSum + itemSold.bruttoSum;
            float totalTax = itemInStore.taxSum + itemSold.taxSum;

            SummaryLine itemSoldAndInStore = new SummaryLine(product_id,
                    name,
                    unit,
                    totalQty,
                    vatRate,
                    basePrice,
                    totalNet,
                    totalGross,
                    totalTax);
            mSoldAndStoreList.add(itemSoldAndInStore);
        }

        cursor.close();
    }

    /**
     * Builds order lines from the order-products query, using the same net, tax and gross formula
     * as the store lines.
     */
    private void populateOrderList() {
        mOrderList.clear();

        // Reset here, but updateTotals recomputes all three totals whenever a view is shown.
        mTotalGross = 0.0f;
        mTotalTax = 0.0f;
        mTotalNet = 0.0f;

        Cursor cursor = mDb.getOrderProducts(App.getSelectedProjectId());

        final int colindex_id = cursor.getColumnIndex("_id");
        final int colindex_name = cursor.getColumnIndex("name");
        final int colindex_qty = cursor.getColumnIndex("quantity");
        final int colindex_basePrice = cursor.getColumnIndex("base_pice");
        final int colindex_vat_rate = cursor.getColumnIndex("vat_rate");
        final int colindex_unit = cursor.getColumnIndex("unit");

        while (cursor.moveToNext()) {

            int product_id = cursor.getInt(colindex_id);
            String name = cursor.getString(colindex_name);
            String unit = cursor.getString(colindex_unit);
            // A NULL ordered quantity counts as 0.
            int qty = cursor.isNull(colindex_qty) ? 0 : cursor.getInt(colindex_qty);
            int vatRate = cursor.getInt(colindex_vat_rate);
            float basePrice = cursor.getFloat(colindex_basePrice);

            float net = basePrice * qty;
            float tax_perc_multi = vatRate / 100.0f;
            float tax = net * tax_perc_multi;
            float gross = net + tax;

            SummaryLine orderItem = new SummaryLine(product_id,
                    name,
                    unit,
                    qty,
                    vatRate,
                    basePrice,
                    net,
                    gross,
                    tax);
            mOrderList.add(orderItem);
        }
        cursor.close();
    }

    private void updateViews() {
        ArrayList<SummaryLine> itemList;
        // Ordered takes precedence over the other flags. Sold alone shows sales, Not sold alone
        // shows stock, and both together show the combined list. With nothing checked, an empty
        // list is shown and the totals read 0.00.
        if (mBShowOrdered) {
            itemList = mOrderList;
        } else if (mBShowSold && !mBShowNotSold) {
            itemList = mSoldList;
        } else if (!mBShowSold && mBShowNotSold) {
            itemList = mStoreList;
        } else if (mBShowSold && mBShowNotSold) {
            itemList = mSoldAndStoreList;
        } else
            itemList = new ArrayList<SummaryLine>();

        updateTotals(itemList);

        // A new adapter is installed on every change, so the ListView rebuilds from the chosen
        // list rather than being notified of changes.
        MainAdapter adapter = new MainAdapter(this, itemList);
        listView.setAdapter(adapter);
    }

    /**
     * Sums the net, tax and gross fields of the given list into the total fields and shows each
     * with two decimals.
     */
    private void updateTotals(List<SummaryLine> itemList) {
        mTotalNet = 0.0f;
        mTotalTax = 0.0f;
        mTotalGross = 0.0f;

        for (SummaryLine item : itemList) {
            mTotalNet += item.nettoSum;
            mTotalTax += item.taxSum;
            mTotalGross += item.bruttoSum;

        }

        // Locale.US forces a dot decimal separator whatever the device locale. Example: 36.9 is
        // shown as 36.90.
        mTVTotalNet.setText(String.format(Locale.US, "%.2f", mTotalNet));
        mTVTotalTax.setText(String.format(Locale.US, "%.2f", mTotalTax));
        mTVTotalGross.setText(String.format(Locale.US, "%.2f", mTotalGross));
    }


    /**
     * Presents a list of summary lines as rows. It keeps a reference to the list it is given, so
     * it reads that same list.
     */
    private class MainAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private ArrayList<SummaryLine> mItems;

        public MainAdapter(Context context, ArrayList<SummaryLine> items) {
            super();
            mItems = items;
            // The inflater is obtained from the enclosing activity's system services.
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public SummaryLine getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is the product id, so a product keeps the same id across the sold, store
            // and combined lists.
            return getItem(position).productId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SummaryLine item = getItem(position);

            ViewHolder holder;

            // A fresh row is inflated and its views looked up once, then stored in the tag.
            // Recycled rows reuse those cached views.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.list_item_summary,
                        null);
                holder.productName = (TextView) convertView
                        .findViewById(R.id.summaryLineTVProductName);
                holder.tax = (TextView) convertView
                        .findViewById(R.id.summaryLineTVTax);
                holder.basePrice = (TextView) convertView
                        .findViewById(R.id.summaryLineTVPrice);
                holder.netValue = (TextView) convertView
                        .findViewById(R.id.summaryLineTVNetAmount);
                holder.taxValue = (TextView) convertView
                        .findViewById(R.id.summaryLineTVTaxAmount);
                holder.grossValue = (TextView) convertView
                        .findViewById(R.id.summaryLineTVGrossAmount);
                holder.qty = (TextView) convertView.findViewById(R.id.summaryLineTVQuantity);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.productName.setText(item.productName);
            // The VAT rate is an integer percentage, so 23 is shown as "23%".
            holder.tax.setText(item.tax + "%");
            holder.basePrice.setText(String.format(Locale.US, "%.2f", item.unitPrice));
            holder.netValue.setText(String.format(Locale.US, "%.2f", item.nettoSum));
            holder.taxValue.setText(String.format(Locale.US, "%.2f", item.taxSum));
            holder.grossValue.setText(String.format(Locale.US, "%.2f", item.bruttoSum));
            // The quantity is shown with its unit appended, for example "7 kg".
            holder.qty.setText(item.qty + " " + item.unit);

            return convertView;
        }


        /**
         * Caches one row's text views so a recycled row needs no findViewById calls.
         */
        private class ViewHolder {
            public TextView productName;
            public TextView tax;
            public TextView basePrice;
            public TextView netValue;
            public TextView taxValue;
            public TextView grossValue;
            public TextView qty;
        }

    }

}
