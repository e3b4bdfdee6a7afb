package com.yarmobile.ui;

import android.view.View;

/**
 * Called after the user changes a NumberPicker: the picker, its Integer tag (-1 without one) and
 * the new value (-1 for an empty field).
 */
public interface OnNumberChangeListener {
	void onNumberChanged(View view, int tag, int value);
}
