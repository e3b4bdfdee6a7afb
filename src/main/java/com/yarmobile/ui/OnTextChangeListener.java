package com.yarmobile.ui;

import android.view.View;

/**
 * Called after the user changes the text of a field: the field's Integer tag, the field and its
 * text.
 */
public interface OnTextChangeListener {
	void onTextChange(int id, View view, String newString);
}
