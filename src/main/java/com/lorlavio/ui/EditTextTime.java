/*
 * A text field that holds a time as 24-hour HH:mm, and the field itself cannot be typed into. A
 * click opens a TimePickerDialog that starts on the field's current time, or on the time now. The
 * choice is written back in the same format that setLocalTime uses and getLocalTime parses.
 */
package com.lorlavio.ui;

import android.app.TimePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import com.yarmobile.ui.ExtendedEditText;

import org.joda.time.LocalTime;

/**
 * A time field (HH:mm) picked from a time dialog.
 */
public class EditTextTime extends ExtendedEditText {

	private String mFieldTitle;

	public EditTextTime(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Not focusable, so the keyboard does not open; the time is only entered through the
		// dialog.
		setFocusable(false);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isEnabled())
					return;
				// Starts the dialog on the field's time, or on the time now when the field is
				// empty or does not hold a time.
				LocalTime time = getLocalTime() != null ? getLocalTime() : LocalTime.now();
				// The final true argument makes the dialog use 24-hour mode, which matches the
				// HH:mm format.
				TimePickerDialog dialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hour, int minute) {
						// Seconds are dropped, so picking 9:05 writes "09:05".
						setText(new LocalTime(hour, minute).toString("HH:mm"));
					}
				}, time.getHourOfDay(), time.getMinuteOfHour(), true);
				dialog.setTitle(mFieldTitle);
				dialog.show();
			}
		});
	}

	public void setFieldTitle(String title) {
		mFieldTitle = title;
		setHint(title);
	}

	public void setLocalTime(LocalTime time) {
		// A null time empties the field.
		setTextOverride(time != null ? time.toString("HH:mm") : "");
	}

	/**
	 * null when the field is empty or holds no time.
	 */
	public LocalTime getLocalTime() {
		try {
			String text = getText().toString();
			// Empty text gives null; text that does not parse as a time throws
			// IllegalArgumentException, which gives null below.
			return text.length() > 0 ? new LocalTime(text) : null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
