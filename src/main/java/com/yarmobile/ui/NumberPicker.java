/*
 * A compound view of a minus button, a numeric EditText and a plus button, holding an int between
 * mMinimum and an effective maximum built from mMaximum and mAbsoluteMaximum. Buttons and typing
 * go through notifyUser, which calls the change listener and then the click listener. Programmatic
 * text goes through setText, whose mSettingText flag keeps the TextWatcher from reporting it.
 * setMaximum resets the absolute maximum, so setAbsoluteMaximum must follow it to take effect.
 */
package com.yarmobile.ui;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * A number field between − and + buttons. A maximum of 0 means no limit; the absolute maximum is
 * a hard cap over it. -1 stands for an empty field. Only user changes (typing, −, +) reach the
 * change listener and the click listener; setValue reports nothing.
 */
public class NumberPicker extends LinearLayout {

	private final EditText mEditText;
	private final Button mMinusButton;
	private final Button mPlusButton;
	private int mMinimum = 0;
	private int mMaximum = 0;
	private int mAbsoluteMaximum = Integer.MAX_VALUE;
	private OnNumberChangeListener mChangeListener;
	private OnClickListener mClickListener;
	private boolean mSettingText;

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);

		mMinusButton = new Button(context);
		mMinusButton.setText("−");
		mEditText = new EditText(context);
		mEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
		mEditText.setGravity(Gravity.CENTER);
		mEditText.setMinEms(3);
		mPlusButton = new Button(context);
		mPlusButton.setText("+");
		addView(mMinusButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(mEditText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(mPlusButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		mMinusButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int value = getValue();
				// An empty field (-1) jumps to the minimum; otherwise the step is clamped, so
				// minus at the minimum stays there.
				userChange(value < 0 ? mMinimum : value - 1);
			}
		});
		mPlusButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int value = getValue();
				// Example: maximum 5 and value 5 gives 6, which clamp brings back to 5.
				userChange(value < 0 ? mMinimum : value + 1);
			}
		});
		mEditText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mClickListener != null)
					mClickListener.onClick(NumberPicker.this);
			}
		});
		mEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (mSettingText)
					return;
				int value = parse(s.toString());
				// Typing cannot go above the maximum; the field is corrected at once.
				if (value > effectiveMaximum()) {
					value = effectiveMaximum();
					// setText raises mSettingText, so this correction does not re-enter the
					// watcher before the single notifyUser call.
					setText(value);
				}
				notifyUser(value);
			}
		});
	}

	private int effectiveMaximum() {
		// A maximum of 0 or less counts as no limit. Example: maximum 10 with absolute maximum 4
		// gives 4; maximum 0 with absolute maximum 4 also gives 4.
		return Math.min(mMaximum > 0 ? mMaximum : Integer.MAX_VALUE, mAbsoluteMaximum);
	}

	private int clamp(int value) {
		// If the minimum exceeds the effective maximum, the minimum wins because max is applied
		// last.
		return Math.max(mMinimum, Math.min(value, effectiveMaximum()));
	}

	private static int parse(String text) {
		try {
			// Blank text, non-digits and values too large for an int all give -1, the empty
			// marker.
			return text.trim().length() == 0 ? -1 : Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private void setText(int value) {
		String text = value < 0 ? "" : Integer.toString(value);
		// Skipping unchanged text avoids a redundant watcher callback and keeps the cursor where
		// it is.
		if (text.equals(mEditText.getText().toString()))
			return;
		mSettingText = true;
		try {
			mEditText.setText(text);
			mEditText.setSelection(text.length());
		} finally {
			mSettingText = false;
		}
	}

	private void userChange(int value) {
		value = clamp(value);
		setText(value);
		notifyUser(value);
	}

	private void notifyUser(int value) {
		if (mChangeListener != null)
			mChangeListener.onNumberChanged(this, getTag() instanceof Integer ? (Integer) getTag() : -1, value);
		if (mClickListener != null)
			mClickListener.onClick(this);
	}

	public void setOnNumberChangeListener(OnNumberChangeListener listener) {
		mChangeListener = listener;
	}

	@Override
	public void setOnClickListener(OnClickListener listener) {
		mClickListener = listener;
	}

	public void setMinimum(int minimum) {
		mMinimum = minimum;
	}

	/**
	 * 0 means no limit. It also lifts the absolute maximum, which a recycled row may still carry.
	 */
	public void setMaximum(int maximum) {
		mMaximum = maximum;
		mAbsoluteMaximum = Integer.MAX_VALUE;
	}

	public void setAbsoluteMaximum(int absoluteMaximum) {
		mAbsoluteMaximum = absoluteMaximum;
	}

	/**
	 * -1 empties the field; other values are brought into the limits.
	 */
	public void setValue(int value) {
		setText(value < 0 ? -1 : clamp(value));
	}

	public int getValue() {
		int value = parse(mEditText.getText().toString());
		// A typed value outside the limits is returned clamped, while the field still shows what
		// was typed.
		return value < 0 ? -1 : clamp(value);
	}

	public void requestEditTextFocus(boolean focus) {
		if (focus)
			mEditText.requestFocus();
		else
			mEditText.clearFocus();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Child views are enabled together with the picker, since the layout's own enabled flag
		// does not reach them.
		mEditText.setEnabled(enabled);
		mMinusButton.setEnabled(enabled);
		mPlusButton.setEnabled(enabled);
	}
}
