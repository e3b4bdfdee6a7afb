/*
 * A text field that holds a date as yyyy-MM-dd, and the field itself cannot be typed into. A click
 * opens a DatePickerDialog that starts on the current date in the field, or on today. The chosen
 * date is written back as text, which getLocalDate parses again.
 */
package com.lorlavio.ui;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;

import com.yarmobile.ui.ExtendedEditText;

import org.joda.time.LocalDate;

/**
 * A date field (yyyy-MM-dd) picked from a date dialog.
 */
public class EditTextDate extends ExtendedEditText {

	private String mFieldTitle;

	public EditTextDate(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Not focusable, so the keyboard does not open; the date is only entered through the
		// dialog.
		setFocusable(false);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isEnabled())
					return;
				// Starts the dialog on the field's date, or on today when the field is empty or
				// does not hold a date.
				LocalDate date = getLocalDate() != null ? getLocalDate() : LocalDate.now();
				// DatePickerDialog counts months from 0, so the month is passed as
				// getMonthOfYear() - 1.
				DatePickerDialog dialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int month, int day) {
						// The month gets +1 back; LocalDate.toString gives yyyy-MM-dd, the form
						// getLocalDate parses.
						setText(new LocalDate(year, month + 1, day).toString());
					}
				}, date.getYear(), date.getMonthOfYear() - 1, date.getDayOfMonth());
				dialog.setTitle(mFieldTitle);
				dialog.show();
			}
		});
	}

	public void setFieldTitle(String title) {
		mFieldTitle = title;
		setHint(title);
	}

	public void setLocalDate(LocalDate date) {
		// A null date empties the field.
		setTextOverride(date != null ? date.toString() : "");
	}

	/**
	 * null when the field is empty or holds no date.
	 */
	public LocalDate getLocalDate() {
		try {
			String text = getText().toString();
			// Empty text gives null without parsing; text that does not parse throws
			// IllegalArgumentException, which is caught below.
			return text.length() > 0 ? new LocalDate(text) : null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
