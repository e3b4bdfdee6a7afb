package com.lorlavio.fix;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;

/**
 * A list row that goes to the scrap heap gives up its focus, so that a focused field does not
 * carry typed text into the row of another question.
 */
public class UnfocusRecyclerListener implements AbsListView.RecyclerListener {

	private final Context mContext;

	public UnfocusRecyclerListener(Context context) {
		mContext = context;
	}

	@Override
	public void onMovedToScrapHeap(View view) {
		View focused = view.findFocus();
		if (focused != null) {
			focused.clearFocus();
			InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
		}
	}
}
