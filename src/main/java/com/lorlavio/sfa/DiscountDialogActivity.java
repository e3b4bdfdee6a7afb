/*
 * Lets the user pick a discount percentage in a dialog with a NumberPicker and a SeekBar, over a
 * range from 0 to the percent of the Rabat passed in the intent. The starting value comes from
 * EXTRA_PERCENT. OK returns the current percent under that same key with RESULT_OK, and cancelling
 * finishes with no result set. Each control's listener updates percent and then moves the other
 * control, so the two stay in step.
 */
package com.lorlavio.sfa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.lorlavio.sfa.datadefs.Rabat;
import com.yarmobile.ui.NumberPicker;
import com.yarmobile.ui.OnNumberChangeListener;

public class DiscountDialogActivity extends Activity {
	public static String EXTRA_DISCOUNT = "discount";
	public static String EXTRA_PERCENT = "percent";

	protected Rabat discount;
	protected int percent;
	protected NumberPicker numberPicker;
	protected SeekBar seekBar;

	protected View.OnClickListener numberPickerClick = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
		}
	};

	protected OnNumberChangeListener numberPickerChange = new OnNumberChangeListener() {
		public void onNumberChanged(View view, int old, int number) {
			percent = numberPicker.getValue();
			setValueSeekBar(percent);
		};
	};

	protected int max;
	protected int min;

	protected SeekBar.OnSeekBarChangeListener seekBarChange = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// SeekBar progress is offset by min. With min 0, progress 15 gives percent 15; with
			// min 5 it would give 20.
			percent = progress + min;
			setValueNumberPicker(percent);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The Rabat extra is dereferenced below, so it must be present. Its percent is cast to int
		// to become the upper bound.
		discount = (Rabat) getIntent().getSerializableExtra(EXTRA_DISCOUNT);
		percent = getIntent().getIntExtra(EXTRA_PERCENT, 0);

		Rect frame = new Rect();
		Activity activity = this;
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);

		LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.activity_discount_dialog, (ViewGroup) findViewById(R.id.discountDialogLayout));
		// The dialog content is at least 90% of the visible window width: a 1080 px frame gives
		// 972 px.
		v.setMinimumWidth((int) (frame.width() * 0.9f));

		numberPicker = (NumberPicker) v.findViewById(R.id.numberPicker);
		seekBar = (SeekBar) v.findViewById(R.id.seekBar);

		// The range is set before the values, so the picker bounds and the seek bar offset are in
		// place when the starting percent is applied.
		setRange(0, (int) discount.percent);
		setValueNumberPicker(percent);
		setValueSeekBar(percent);

		numberPicker.setTag(0);
		numberPicker.setOnClickListener(numberPickerClick);
		numberPicker.setOnNumberChangeListener(numberPickerChange);
		seekBar.setOnSeekBarChangeListener(seekBarChange);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity)
		.setView(v)
		.setTitle(String.format(getResources().getString(R.string.discount_dialog_title), max))
		.setPositiveButton(R.string.ok,	new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Intent data = new Intent();
				data.putExtra(EXTRA_PERCENT, percent);
				setResult(Activity.RESULT_OK, data);
				finish();
			}
		});

		alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});

		alertDialogBuilder.create().show();
	}

	/**
	 * The seek bar runs from 0 to max-min, and its progress is mapped back by adding min. For a
	 * range of 0..30, the seek bar max is 30.
	 */
	protected void setRange(int min, int max) {
		this.min = min;
		this.max = max;
		numberPicker.setMinimum(min);
		numberPicker.setMaximum(max);
		seekBar.setMax(max - min);
	}

	protected void setValueNumberPicker(int number) {
		numberPicker.setValue(number);
	}

	protected void setValueSeekBar(int number) {
		seekBar.setProgress(number - min);
	}
}
