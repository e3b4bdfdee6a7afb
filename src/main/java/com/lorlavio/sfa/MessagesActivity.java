/*
 * Lists the stored messages and opens one in a dialog when its row is tapped. reloadData closes
 * the previous cursor, runs a new query, copies each row into a SimpleMessage for MessagesAdapter,
 * and installs a click listener. That listener moves the shared mCursorMessages to the tapped
 * position and passes it to showMessage. The list is built in cursor order, so list positions and
 * cursor rows line up. In the dialog, the close button marks the message as shown; the confirm
 * button confirms it and then reloads the whole list.
 */
package com.lorlavio.sfa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlavio.sfa.data.DBAdapter;
import com.lorlavio.sfa.env.EnvParams;

import java.util.ArrayList;

/**
 * This activity displays messages stored in the database.
 */

public class MessagesActivity extends Activity {
	private Resources mRes;
	private DBAdapter mDb; // Database adapter
	/**
	 * Stays open after reloadData returns, because row clicks and dialog buttons read their data
	 * from it later.
	 */
	private Cursor mCursorMessages;
	ListView mMessagesListView;
	
	/**
	 * The same list instance is reused on every reload, and the adapter holds a reference to it
	 * rather than a copy.
	 */
	private ArrayList<SimpleMessage> simpleMessages = new ArrayList<SimpleMessage>(); 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_messages);
		App.registerExceptionHandler(this);

		// Get resources
		mRes = getResources();
		
     	RelativeLayout headerBar = (RelativeLayout) findViewById(R.id.include);
     	if (EnvParams.IS_DEV) {
     		headerBar.setBackgroundColor(getResources().getColor(R.color.color_header_bar_background_dev));
     	}
     	
		// Get DB adapter
		mDb = App.getInstance().getDb();
		
		TextView tvTitle = (TextView) findViewById(R.id.headerBarTVScreenName);
		tvTitle.setText(R.string.message_page);

		mMessagesListView = (ListView) findViewById(R.id.messagesListView);

		// Must run after mMessagesListView is found, since reloadData sets the adapter and
		// listener on it.
		reloadData();
	}
	
	public void reloadData() {
		// Cleared first so that a reload does not append duplicates of rows already listed.
		simpleMessages.clear();
		
		// The field is replaced on each reload, after the previous cursor is closed. The click
		// listener reads the field at click time, so it always uses the newest cursor.
		if (mCursorMessages != null)
			mCursorMessages.close();
		mCursorMessages = mDb.getAllMessagesCursor();

		// Create simple message list
		while (mCursorMessages.moveToNext()) {
			SimpleMessage simpleMessage = new SimpleMessage();
			simpleMessage.id_messenger = mCursorMessages.getInt(mCursorMessages.getColumnIndex("id_messenger"));
			simpleMessage.subject = mCursorMessages.getString(mCursorMessages.getColumnIndex("um_subject"));
			simpleMessage.content = mCursorMessages.getString(mCursorMessages.getColumnIndex("um_content"));
			simpleMessage.confirmed = mCursorMessages.getInt(mCursorMessages.getColumnIndex("um_confirm"));
			simpleMessage.username = mCursorMessages.getString(mCursorMessages.getColumnIndex("um_username"));
			simpleMessages.add(simpleMessage);
		}
		
		// Set adapter
		MessagesAdapter adapter = new MessagesAdapter(simpleMessages);
		mMessagesListView.setAdapter(adapter);
		
		mMessagesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Get clicked item
				mCursorMessages.moveToPosition(position);
				
				// Show message in dialog
				showMessage(mCursorMessages);
			}
		});
	}
	
	/* Show message.
	 * @param currentMessageCursor cursor which points to current message.
	 */
	private void showMessage(final Cursor currentMessageCursor) {
		
		// Title, content and the confirm check are read from the cursor's current row while the
		// dialog is built; the listeners read the message id again when a button is clicked.
		AlertDialog.Builder messageShowDialogBuilder = new AlertDialog.Builder(this);
		
		DialogInterface.OnClickListener closeDialogWithMarkingMessageAsShownListener =
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					
					// Close dialog
					if (dialog != null) dialog.dismiss();
					
					// Set message as shown
					if (currentMessageCursor.getPosition() >= 0) {
						int msgIdIndex = currentMessageCursor.getColumnIndex("id_messenger");
						int msgId = currentMessageCursor.getInt(msgIdIndex);
						try {
							mDb.setMessageShown(msgId);
						} catch (Exception e) {
						}
					}
				}
		};
		
		// Reads the id before calling reloadData, because reloadData closes this cursor; the
		// reload then redraws the state labels.
		DialogInterface.OnClickListener confirmMessageAndCloseDialogListener =
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Close dialog
						if (dialog != null) dialog.dismiss();
						
						// Confirm message
						if (currentMessageCursor.getPosition() >= 0) {
							int msgIdIndex = currentMessageCursor.getColumnIndex("id_messenger");
							int msgId = currentMessageCursor.getInt(msgIdIndex);
							try {
								mDb.setMessageConfirm(msgId);
							}
							catch (Exception e) {
							}
						}
						
						// Reload message list
						reloadData();

					}
		};
		
		// Cancelling with back dismisses the dialog without calling either listener, so the
		// message is neither marked shown nor confirmed.
		messageShowDialogBuilder.setCancelable(true);
		messageShowDialogBuilder.setNegativeButton("Zamknij\n", closeDialogWithMarkingMessageAsShownListener);
		// Check if confirmation is needed
		boolean confirmNeed =
				(currentMessageCursor.getInt(currentMessageCursor.getColumnIndex("um_confirm")) < 1);
		// For example, um_confirm 0 gives 0 < 1, so the confirm button is added; a value of 1
		// leaves only the close button.
		if (confirmNeed) {
			messageShowDialogBuilder.setPositiveButton("Potwierdzam przeczytanie", confirmMessageAndCloseDialogListener);
		}
		messageShowDialogBuilder.setTitle(currentMessageCursor.getString(currentMessageCursor.getColumnIndex("um_subject")));
		messageShowDialogBuilder.setMessage(currentMessageCursor.getString(currentMessageCursor.getColumnIndex("um_content")));
		
		messageShowDialogBuilder.create().show();
	}
	

	
	/**
	 * Reads the shared list directly, so a count or row changes whenever that list changes.
	 */
	public class MessagesAdapter extends BaseAdapter {

		public ArrayList<SimpleMessage> dataset;

		public MessagesAdapter(ArrayList<SimpleMessage> data) {

			this.dataset = data;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return dataset.size();
		}

		@Override
		public SimpleMessage getItem(int position) {
			return dataset.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Uses the message id as the row id, which list listeners receive as their id
			// argument; the click listener in reloadData uses the position instead.
			return getItem(position).id_messenger;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// A recycled row already carries its ViewHolder in its tag, so the child views are
			// looked up only once per inflated row.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(parent.getContext());
				convertView = inflater.inflate(R.layout.list_item_message, parent, false);

				holder = new ViewHolder();
				holder.textViewSubject = (TextView) convertView.findViewById(R.id.subject);
				holder.textViewContent = (TextView) convertView.findViewById(R.id.content);
				holder.textViewDate = (TextView) convertView.findViewById(R.id.date);
				holder.textViewState = (TextView) convertView.findViewById(R.id.state);
				
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			SimpleMessage item = getItem(position);
			holder.textViewSubject.setText(item.subject);
			holder.textViewContent.setText(item.content);
			// Blanks the field when there is no username, so a recycled row does not keep the
			// previous row's text.
			if (item.username!=null && item.username.length()>0) {
				holder.textViewDate.setText(item.username);
			}
			else {
				holder.textViewDate.setText("");
			}
			// For example, confirmed 1 gives the green confirmed label, while 0 or a negative
			// value gives the red unconfirmed one.
			if (item.confirmed>0) {
				holder.textViewState.setText("POTWIERDZONY");
				holder.textViewState.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
			}
			else {
				holder.textViewState.setText("NIEPOTWIERDZONY");
				holder.textViewState.setTextColor(getResources().getColor(android.R.color.holo_red_light));
			}
			return convertView;
		}

		class ViewHolder {
			public TextView textViewSubject, textViewContent, textViewDate, textViewState;
		}
	}

	/**
	 * Holds the copied column values of one message row for the adapter.
	 */
	private class SimpleMessage {
		public int id_messenger, confirmed;
		public String subject, content;
		public String username;
	}
	
}
