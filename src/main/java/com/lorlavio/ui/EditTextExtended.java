/*
 * An EditText that reports the keyboard closing through one listener. The Done action and the back
 * key both lead to onKeyboardClose. Without a listener set, both paths fall through to the default
 * behaviour.
 */
package com.lorlavio.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

/**
 * An EditText that tells when the soft keyboard is closed (back key or the Done action).
 */
public class EditTextExtended extends EditText {

	public interface OnKeyboardCloseListener {
		void onKeyboardClose();
	}

	private OnKeyboardCloseListener mListener;

	public EditTextExtended(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the Done action is handled. Returning true consumes it, while other actions
				// return false and keep their default handling.
				if (actionId == EditorInfo.IME_ACTION_DONE && mListener != null) {
					mListener.onKeyboardClose();
					return true;
				}
				return false;
			}
		});
	}

	public void setOnKeyboardCloseListener(OnKeyboardCloseListener listener) {
		mListener = listener;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Reacts only on key up, so each back press fires once. onKeyPreIme sees the key before
		// the keyboard handles it.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && mListener != null)
			mListener.onKeyboardClose();
		// The event is still passed on, so the keyboard still closes.
		return super.onKeyPreIme(keyCode, event);
	}
}
