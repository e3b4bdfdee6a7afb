/*
 * A horizontal bar of a single-line query field and two buttons that report searches and clears to
 * one SearchPanelListener. The search button and the keyboard's action key both run search, which
 * trims the query, hides the soft keyboard, and sends onSearch for text or onClear for a blank
 * query. The clear button empties the field and sends onClear directly. With no listener set, the
 * keyboard is still hidden and nothing is reported.
 */
package com.lorlavio.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A search field with "Szukaj" and "Wyczyść" buttons.
 */
public class SearchPanel extends LinearLayout {

	public interface SearchPanelListener {
		void onSearch(String query);

		void onClear();
	}

	private final EditText mQuery;
	private SearchPanelListener mListener;

	public SearchPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);

		mQuery = new EditText(context);
		mQuery.setSingleLine(true);
		mQuery.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		mQuery.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Every editor action, whatever its actionId, runs a search and is consumed by
				// returning true.
				search();
				return true;
			}
		});
		Button searchButton = new Button(context);
		searchButton.setText("Szukaj");
		searchButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				search();
			}
		});
		Button clearButton = new Button(context);
		clearButton.setText("Wyczyść");
		clearButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mQuery.setText("");
				if (mListener != null)
					mListener.onClear();
			}
		});
		// Zero width with weight 1 lets the query field take the space the two buttons leave.
		addView(mQuery, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		addView(searchButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(clearButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	private void search() {
		String query = mQuery.getText().toString().trim();
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mQuery.getWindowToken(), 0);
		if (mListener == null)
			return;
		// Example: a query of two spaces trims to an empty string, so it clears rather than
		// searching for blanks.
		if (query.length() > 0)
			mListener.onSearch(query);
		else
			mListener.onClear();
	}

	public void setSearchPanelListener(SearchPanelListener listener) {
		mListener = listener;
	}
}
