/*
 * An EditText that reports each text change, after it happens, to one OnTextChangeListener, except
 * changes made inside setTextOverride. The mOverriding flag works because the TextWatcher runs
 * synchronously inside setText.
 */
package com.yarmobile.ui;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An EditText that reports user edits to an OnTextChangeListener; text set with setTextOverride
 * is not reported.
 */
public class ExtendedEditText extends EditText {

	private OnTextChangeListener mListener;
	private boolean mOverriding;

	public ExtendedEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (!mOverriding && mListener != null)
					mListener.onTextChange(getTag() instanceof Integer ? (Integer) getTag() : -1, ExtendedEditText.this, s.toString());
			}
		});
	}

	public void setNumeric() {
		// Allows digits with a decimal point.
		setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
	}

	public void setOnTextChangeListener(OnTextChangeListener listener) {
		mListener = listener;
	}

	public void setTextOverride(String text) {
		mOverriding = true;
		try {
			setText(text);
		} finally {
			mOverriding = false;
		}
	}
}
