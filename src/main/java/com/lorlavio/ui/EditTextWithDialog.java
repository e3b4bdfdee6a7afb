/*
 * A text field that opens an AlertDialog when tapped instead of taking keyboard input itself. The
 * dialog's EditText starts with the field's text and the same length limit. OK copies its text
 * back through setText, which the ExtendedEditText watcher reports as an edit, and Cancel changes
 * nothing.
 */
package com.lorlavio.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.lorlavio.sfa.R;
import com.yarmobile.ui.ExtendedEditText;

/**
 * A text field that is edited in a dialog, so that longer answers fit. The dialog's text is
 * written back as a user edit.
 */
public class EditTextWithDialog extends ExtendedEditText {

	private String mFieldTitle;
	private int mMaxLength;

	public EditTextWithDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Not focusable, so a tap reaches the click listener instead of opening the keyboard on
		// the field.
		setFocusable(false);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog();
			}
		});
	}

	public void setFieldTitle(String title) {
		mFieldTitle = title;
		setHint(title);
	}

	/**
	 * 0 or less means no limit.
	 */
	public void setMaxLength(int maxLength) {
		mMaxLength = maxLength;
		// An empty array removes a LengthFilter set by an earlier call.
		setFilters(maxLength > 0 ? new InputFilter[]{new InputFilter.LengthFilter(maxLength)} : new InputFilter[0]);
	}

	private void showDialog() {
		// A disabled field opens no dialog.
		if (!isEnabled())
			return;
		final EditText input = new EditText(getContext());
		input.setText(getText());
		if (mMaxLength > 0)
			input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(mMaxLength)});
		new AlertDialog.Builder(getContext())
				.setTitle(mFieldTitle)
				.setView(input)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setText(input.getText().toString());
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.create().show();
	}
}
