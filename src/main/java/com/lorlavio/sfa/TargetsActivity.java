/*
 * Shows the latest targets message and a list of targets read from the shared database adapter.
 * onCreate loads the message first and leaves the screen if none is stored. If the message has not
 * yet been shown, it pops a dialog whose OK button marks it as shown. It then fills the header
 * with the message's date and day counts and hands the targets cursor to the bar-style adapter.
 * Each row binds name, project, totals, a progress bar and a colored D value. A second adapter
 * binds a values layout with colored D, W and M texts.
 */
package com.lorlavio.sfa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.lorlavio.sfa.data.DBAdapter;
import com.lorlavio.sfa.datadefs.TargetsMessage;
import com.lorlavio.ui.TargetBar;

public class TargetsActivity extends Activity {

	/**
	 * Latest targets message, loaded in onCreate; the dialog's OK handler changes its shown flag
	 * and writes it back through mDb.
	 */
	private TargetsMessage mTargetsMessage;
	/**
	 * Database adapter taken from the App singleton and used both for the message and for the
	 * targets cursor.
	 */
	private DBAdapter mDb;
	private TextView mDateTV;
	private TextView mDaysPassedTV;
	private TextView mDaysTotalTV;
	private ListView mTargetsLV;

	//--------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.registerExceptionHandler(this);
		mDb = App.getInstance().getDb();

		setContentView(R.layout.activity_targets);
		((TextView) findViewById(R.id.headerBarTVScreenName)).setText(R.string.targets);
		
		// A null result means no targets message is stored, and the screen then closes instead of
		// showing empty fields.
		mTargetsMessage = mDb.getLatestTargetsMessage();
		
		if (mTargetsMessage == null) {
			// The return matters: without it, the code below would read fields of a null message
			// and throw a NullPointerException at the header setText calls.
			onBackPressed();
			return;			
		}
		
		// The dialog appears once per message only if OK is pressed. The dialog is cancelable, so
		// dismissing it with back leaves shown false and the dialog appears again next time the
		// screen opens.
		if (!mTargetsMessage.shown) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(mTargetsMessage.msg);
			builder.setCancelable(true);
			builder.setPositiveButton(
					"OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// The flag is set before the update so that the stored row records the
							// message as shown.
							mTargetsMessage.shown = true;
							mDb.updateTargetsMessage(mTargetsMessage);
							dialog.dismiss();
						}
					});
			// show() does not block, so the header and list below are filled while the dialog is
			// on screen.
			AlertDialog alert = builder.create();
			alert.show();
		}
		
		
		mDateTV = (TextView) findViewById(R.id.targetsTVDate);
		mDaysPassedTV = (TextView) findViewById(R.id.targetsTVDaysPassed);
		mDaysTotalTV = (TextView) findViewById(R.id.targetsTVDaysTotal);
		mTargetsLV = (ListView) findViewById(R.id.targetsLV);
		
		mDateTV.setText(mTargetsMessage.date);
		// days_passed and days_total are objects whose toString is called, so both must be
		// non-null here or onCreate throws.
		mDaysPassedTV.setText(mTargetsMessage.days_passed.toString());
		mDaysTotalTV.setText(mTargetsMessage.days_total.toString());

		Cursor targetsCursor = mDb.getTargetsCursor();
		// Lets the activity deactivate, requery and close the cursor along with its own lifecycle,
		// so it is not closed by hand anywhere.
		startManagingCursor(targetsCursor);
		// autoRequery true makes the adapter requery the cursor when its content changes,
		// refreshing the rows.
		TargetsAdapterBarLayout adapter = new TargetsAdapterBarLayout(this, targetsCursor,true);
		mTargetsLV.setAdapter(adapter);
	}
	
	//--------------------------------------------------------------------------
	private class TargetsAdapterBarLayout extends CursorAdapter {
		private int layout = R.layout.list_item_targets_bar;
		
		/**
		 * Cached column indexes; getColumnIndex returns -1 for a column the query does not return,
		 * and reading such an index would fail when a row is bound.
		 */
		private final int colId;
		private final int colTarName;
		private final int colProjName;
		private final int colValue;
		private final int colTarget;
		private final int colPercent;
		private final int colPercentVal;
		private final int colExpectedVal;
		private final int colMessage;
		private final int colDVal;
		private final int colDExp;
		private final int colDOK;
		private final int colDRangeComp;
		private final int colWVal;
		private final int colWOK;
		private final int colWRangeComp;
		private final int colMVal;
		private final int colMOK;
		private final int colMRangeComp;		

		/**
		 * Indexes are resolved once from the cursor passed in, so any cursor later given to this
		 * adapter must keep the same column order.
		 */
		public TargetsAdapterBarLayout(Context context, Cursor cursor, boolean autoRequery) {
			super(context, cursor, autoRequery);
			
			//Save the column index's. Can't be changed, this makes it faster.
			colId = cursor.getColumnIndex("_id");
			colTarName = cursor.getColumnIndex("tar_name");
			colProjName = cursor.getColumnIndex("p_name");
			colValue = cursor.getColumnIndex("tar_total");
			colTarget = cursor.getColumnIndex("tar_target");
			colPercent = cursor.getColumnIndex("tar_percent");
			colPercentVal = cursor.getColumnIndex("tar_percent_val");
			colExpectedVal = cursor.getColumnIndex("tar_expected_val");
			colMessage = cursor.getColumnIndex("tar_message");
			colDVal = cursor.getColumnIndex("tar_d_value");
			colDExp = cursor.getColumnIndex("tar_d_exp");
			colDOK = cursor.getColumnIndex("tar_d_ok");
			colDRangeComp = cursor.getColumnIndex("tar_d_range_comp");
			colWVal = cursor.getColumnIndex("tar_w_value");
			colWOK = cursor.getColumnIndex("tar_w_ok");
			colWRangeComp = cursor.getColumnIndex("tar_w_range_comp");
			colMVal = cursor.getColumnIndex("tar_m_value");
			colMOK = cursor.getColumnIndex("tar_m_ok");
			colMRangeComp = cursor.getColumnIndex("tar_m_range_comp");
		}
		@Override
		public void bindView(View v, Context context, Cursor c) {
			TextView tvName = (TextView) v.findViewById(R.id.targetTVName);
			TextView tvProjName = (TextView) v.findViewById(R.id.targetTVProject);
			TextView tvValue = (TextView) v.findViewById(R.id.targetTVValue);
			TextView tvTarget = (TextView) v.findViewById(R.id.targetTVTarget);
			TextView tvDValExp = (TextView) v.findViewById(R.id.targetTVDExpVal);
			TextView tvDVal = (TextView) v.findViewById(R.id.targetTVDVal);
			TargetBar targetBar = (TargetBar) v.findViewById(R.id.targetProgressBar);
			TextView tvMessage = (TextView) v.findViewById(R.id.targetTVMessage);

			final String v_tarName = c.getString(colTarName);
			final String v_projName = c.getString(colProjName);
			final String v_value = c.getString(colValue);
			final String v_target = c.getString(colTarget);
			final float v_percentVal = c.getFloat(colPercentVal);
			final float v_expectedVal = c.getFloat(colExpectedVal);
			final String v_message = c.getString(colMessage);
			final String v_dVal = c.getString(colDVal);
			final String v_dExp = c.getString(colDExp);
			// Flags are stored as integers, and any nonzero value counts as true: 1 or 2 gives
			// true, 0 gives false.
			final boolean v_dOK = c.getInt(colDOK) != 0;
			final boolean v_dRangeComp = c.getInt(colDRangeComp) != 0;
			final boolean v_mOK = c.getInt(colMOK) != 0;
			
			tvName.setText(v_tarName);
			// The project name is wrapped in parentheses, so "North" shows as "(North)"; a null
			// name would show as "(null)" through string concatenation.
			tvProjName.setText("(" + v_projName + ")");
			tvValue.setText(v_value);
			tvTarget.setText(v_target);
			tvMessage.setText(v_message);
			//Draw the new target values.
			targetBar.setPercent(v_percentVal);
			targetBar.setIndicator(v_expectedVal);
			// The bar color follows the M OK flag, while the text coloring below follows the D
			// flags.
			targetBar.setBarColor(v_mOK);
			tvDVal.setText(v_dVal);
			tvDValExp.setText(v_dExp);
			// The D text is colored only when the range comparison applies. Otherwise it takes the
			// plain color of the name, so a recycled row loses an earlier row's status color.
			if (v_dRangeComp) {
				if (v_dOK) {
					tvDVal.setTextColor(getResources().getColor(
							R.color.color_targets_text_ok));
				} else {
					tvDVal.setTextColor(getResources().getColor(
							R.color.color_targets_text_warning));
				}
			} else {
				// getTextColors returns the name's full color state list, so the D text matches it
				// in every view state.
				tvDVal.setTextColor(tvName.getTextColors());
			}
		}
		@Override
		public View newView(Context context, Cursor c, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			return inflater.inflate(R.layout.list_item_targets_bar, parent, false);
		}
	}
	
	//--------------------------------------------------------------------------
	private class TargetsAdapterValuesLayout extends ResourceCursorAdapter {
		private int layout;
		
		private final int colId;
		private final int colTarName;
		private final int colProjName;
		private final int colValue;
		private final int colTarget;
		private final int colPercent;
		private final int colDVal;
		private final int colDOK;
		private final int colDRangeComp;
		private final int colWVal;
		private final int colWOK;
		private final int colWRangeComp;
		private final int colMVal;
		private final int colMOK;
		private final int colMRangeComp;

		//----------------------------------------------------------------------
		public TargetsAdapterValuesLayout(Context context, int layout, Cursor c, boolean autoRequery) {
			super(context, layout, c, autoRequery);
			//Save the column index's. Can't be changed, this makes it faster.
			colId = c.getColumnIndex("_id");
			colTarName = c.getColumnIndex("tar_name");
			colProjName = c.getColumnIndex("p_name");
			colValue = c.getColumnIndex("tar_total");
			colTarget = c.getColumnIndex("tar_target");
			colPercent = c.getColumnIndex("tar_percent");
			colDVal = c.getColumnIndex("tar_d_value");
			colDOK = c.getColumnIndex("tar_d_ok");
			colDRangeComp = c.getColumnIndex("tar_d_range_comp");
			colWVal = c.getColumnIndex("tar_w_value");
			colWOK = c.getColumnIndex("tar_w_ok");
			colWRangeComp = c.getColumnIndex("tar_w_range_comp");
			colMVal = c.getColumnIndex("tar_m_value");
			colMOK = c.getColumnIndex("tar_m_ok");
			colMRangeComp = c.getColumnIndex("tar_m_range_comp");
		}
		
		//----------------------------------------------------------------------
		@Override
		public void bindView(View v, Context context, Cursor c) {
			TextView tvName = (TextView) v.findViewById(R.id.targetTVName);
			TextView tvProjName = (TextView) v.findViewById(R.id.targetTVProject);
			TextView tvValue = (TextView) v.findViewById(R.id.targetTVValue);
			TextView tvTarget = (TextView) v.findViewById(R.id.targetTVTarget);
			TextView tvPercent = (TextView) v.findViewById(R.id.targetTVPercent);
			TextView tvDVal = (TextView) v.findViewById(R.id.targetTVDVal);
			TextView tvWVal = (TextView) v.findViewById(R.id.targetTVWVal);
			TextView tvMVal = (TextView) v.findViewById(R.id.targetTVMVal);

			final String v_tarName = c.getString(colTarName);
			final String v_projName = c.getString(colProjName);
			final String v_value = c.getString(colValue);
			final String v_target = c.getString(colTarget);
			// Percent is read as a string here, so it is shown exactly as stored without
			// formatting.
			final String v_percent = c.getString(colPercent);
			final String v_dVal = c.getString(colDVal);
			final boolean v_dOK = c.getInt(colDOK) != 0;
			final boolean v_dRangeComp = c.getInt(colDRangeComp) != 0;
			final String v_wVal = c.getString(colWVal);
			final boolean v_wOK = c.getInt(colWOK) != 0;
			final boolean v_wRangeComp = c.getInt(colWRangeComp) != 0;
			final String v_mVal = c.getString(colMVal);
			final boolean v_mOK = c.getInt(colMOK) != 0;
			final boolean v_mRangeComp = c.getInt(colMRangeComp) != 0;

			tvName.setText(v_tarName);
			tvProjName.setText("(" + v_projName + ")");
			tvValue.setText(v_value);
			tvTarget.setText(v_target);
			tvPercent.setText(v_percent);
			tvDVal.setText(v_dVal);
			// D and W are colored only when their range comparison flag is set, and otherwise take
			// the plain color of the name.
			if (v_dRangeComp) {
				if (v_dOK) {
					tvDVal.setTextColor(getResources().getColor(
							R.color.color_targets_text_ok));
				} else {
					tvDVal.setTextColor(getResources().getColor(
							R.color.color_targets_text_warning));
				}
			} else {
				tvDVal.setTextColor(tvName.getTextColors());
			}
			tvWVal.setText(v_wVal);
			// W follows the same rule as D: the OK or warning color applies only when its range
			// flag is nonzero.
			if (v_wRangeComp) {
				if (v_wOK) {
					tvWVal.setTextColor(getResources().getColor(
							R.color.color_targets_text_ok));
				} else {
					tvWVal.setTextColor(getResources().getColor(
							R.color.color_targets_text_warning));
				}
			} else {
				tvWVal.setTextColor(tvName.getTextColors());
			}
			tvMVal.setText(v_mVal);
			// M is colored by its OK flag alone, green-style ok or warning, whatever
			// tar_m_range_comp holds.
			if (v_mOK) {
				tvMVal.setTextColor(getResources().getColor(
						R.color.color_targets_text_ok));
			} else {
				tvMVal.setTextColor(getResources().getColor(
						R.color.color_targets_text_warning));
			}
		}
		
		//----------------------------------------------------------------------
		@Override
		public View newView(Context context, Cursor c, ViewGroup parent) {
			// Inflates through the activity's inflater service; the row is returned unattached and
			// filled later by bindView.
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			return inflater.inflate(R.layout.list_item_targets, parent, false);
		}
	}
	
}
