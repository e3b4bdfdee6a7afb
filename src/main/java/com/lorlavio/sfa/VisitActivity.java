/*
 * Runs one visit at a shop for App's selected project: onCreate checks its inputs, creates the
 * report if there is none yet, and shows only the buttons the project options enable; a sent
 * report opens read-only. Sub-screens for forms, photos, order, documents, printing, history, shop
 * edit and location come back through onActivityResult, routed by request code, with forms at
 * REQUEST_CODE_FORM plus their data type. Document numbers come from the login user's counters:
 * nextNumber proposes one, and useNumber consumes it only after the document is stored or a WZ is
 * printed. mDocType and mDocNo carry a document across the payment dialogs and the print round
 * trip. The visit's open time and start position live in preferences from the first opening until
 * finishVisit stores the report as done and removes them.
 */
package com.lorlavio.sfa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlavio.sfa.data.DBAdapter;
import com.lorlavio.sfa.datadefs.Document;
import com.lorlavio.sfa.datadefs.Localization;
import com.lorlavio.sfa.datadefs.LoginUser;
import com.lorlavio.sfa.datadefs.OrderLine;
import com.lorlavio.sfa.datadefs.Project;
import com.lorlavio.sfa.datadefs.ProjectField;
import com.lorlavio.sfa.datadefs.ProjectOptions;
import com.lorlavio.sfa.datadefs.VisitReport;
import com.lorlavio.sfa.form.FormActivity;
import com.lorlavio.sfa.form.FormFragment;
import com.lorlavio.sfa.order.OrderLines;
import com.lorlavio.sfa.order.OrderLinesActivity;
import com.lorlavio.sfa.validator.Nip;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * A visit at one shop: the parts that the selected project's options switch on (forms, photos,
 * order, documents, shop history and data), then the end of the visit, which stores the report
 * done with its start and end, ready for sending. A sent report opens read-only.
 */
public class VisitActivity extends Activity {

	/**
	 * Required: a missing or 0 value ends the screen with a data error.
	 */
	public static final String EXTRA_LOC_ID = "loc_id";
	/**
	 * Defaults to 0 when absent; it is part of every report, photo, document and preference key.
	 */
	public static final String EXTRA_REPORT_ID = "report_id";

	/** Preference keys holding the open time and start position of a visit. */
	public static final String PREF_VISIT_OPEN = "VISIT_OPEN_";

	// Request codes for starting other activities
	public static final int
		REQUEST_CODE_PHOTOS			= 1,
		REQUEST_CODE_ORDER			= 2,
		REQUEST_CODE_NEW_DOCUMENT	= 3,
		REQUEST_CODE_EDIT_DOCUMENT	= 4,
		REQUEST_CODE_PRINT			= 5,
		REQUEST_CODE_PRINT_WZ		= 6,
		REQUEST_CODE_HISTORY		= 7,
		REQUEST_CODE_SHOP_EDIT		= 8,
		REQUEST_CODE_LOCATION		= 9,
		REQUEST_CODE_FORM			= 100; // plus the form's data type

	/**
	 * Arguments are the number, the user's no_ph and the year. Example: number 7 and no_ph 12 give
	 * "7/12/" followed by the year.
	 */
	private static final String DEFAULT_NUMBER_FORMAT = "%1$d/%2$s/%3$d";

	private Resources mRes;
	private DBAdapter mDb;
	private Project mProject;
	private ProjectOptions mOptions;
	private Localization mLoc;
	private int mLocId;
	private int mReportId;
	private boolean mReadOnly;
	/**
	 * Last list position per form data type, indexed by that type, so data types must stay below
	 * 7.
	 */
	private int[] mListPositions = new int[7];

	// document being made or printed
	private int mDocType, mDocNo;
	/**
	 * Kept so the print result can mark this same WZ number printed on the report.
	 */
	private String mWzNoFull;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.registerExceptionHandler(this);
		mRes = getResources();
		setContentView(R.layout.activity_visit);
		mDb = App.getInstance().getDb();

		((TextView) findViewById(R.id.headerBarTVScreenName)).setText(R.string.visit);

		// Each failed check shows the error and returns with mLoc still null, which makes
		// onActivityResult ignore every later result.
		mLocId = getIntent().getIntExtra(EXTRA_LOC_ID, 0);
		if (mLocId == 0) {
			dataError("brak parametru - id lokalizacji!");
			return;
		}
		mReportId = getIntent().getIntExtra(EXTRA_REPORT_ID, 0);
		mProject = App.getSelectedProject();
		if (mProject == null || mProject.options == null) {
			dataError("brak wybranego projektu");
			return;
		}
		mOptions = mProject.options;
		mLoc = mDb.getLocalization(mProject.id, mLocId);
		if (mLoc == null) {
			dataError("lokalizacja " + mLocId + " nieznaleziona w projekcie " + mProject.id);
			return;
		}

		// The open time and start position are kept until the visit ends.
		String[] start = visitOpen();
		// The first opening creates the report with its open time. The shop's uuid goes in only
		// for shops that exist only in the app.
		VisitReport report = mDb.getVisitReport(mProject.id, mLocId, mReportId);
		if (report == null) {
			mDb.createReport(mProject.id, mLocId, mReportId, Long.parseLong(start[0]), mLoc.existsOnlyInApp() ? mLoc.uuid : null);
		}
		// A newly created report never opens read-only; only an existing report with the sent
		// status does.
		mReadOnly = report != null && report.status == VisitReport.STATUS_SENT;

		showLocalization();
		setupButtons();
		showDocuments();
	}

	//------------------------------------------------------------------ open time

	private String visitOpenKey() {
		// Example: project 3, shop 120 and report 0 give "VISIT_OPEN_3_120_0", so each visit has
		// its own entry.
		return PREF_VISIT_OPEN + mProject.id + "_" + mLocId + "_" + mReportId;
	}

	/**
	 * The open time and start position of this visit: time;lat;lon;acc;fromGps, stored on the first
	 * opening.
	 */
	private String[] visitOpen() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String value = prefs.getString(visitOpenKey(), null);
		// Written on the first opening only; later openings reuse the stored start, so leaving and
		// re-entering does not reset the open time.
		if (value == null) {
			Location l = App.getLastLocation();
			// Without a location the value is "<millis>;;;;0". A provider of GPS stores 1 in the
			// last field, any other provider 0.
			value = System.currentTimeMillis() + ";" + (l != null ? l.getLatitude() + ";" + l.getLongitude() + ";" + l.getAccuracy()
					+ ";" + (LocationManager.GPS_PROVIDER.equals(l.getProvider()) ? 1 : 0) : ";;;0");
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(visitOpenKey(), value);
			editor.commit();
		}
		// The -1 limit keeps empty fields: "<millis>;;;;0" splits into five strings, so start[3]
		// and start[4] always exist.
		return value.split(";", -1);
	}

	//------------------------------------------------------------------ views

	private void showLocalization() {
		((TextView) findViewById(R.id.visitTVLocName)).setText(mLoc.name);
		// A null city gives an empty start; the street number is added whenever it is non-null,
		// the flat only when non-empty.
		StringBuilder address = new StringBuilder(mLoc.city != null ? mLoc.city : "");
		if (mLoc.street != null && mLoc.street.length() > 0) {
			address.append(", ").append(mLoc.street);
			if (mLoc.street_no != null) address.append(" ").append(mLoc.street_no);
			if (mLoc.flat_no != null && mLoc.flat_no.length() > 0) address.append(" m.").append(mLoc.flat_no);
		}
		((TextView) findViewById(R.id.visitTVLocAddr)).setText(address.toString());
	}

	/**
	 * The listener is set even when the button is hidden.
	 */
	private void button(int id, boolean visible, View.OnClickListener listener) {
		View b = findViewById(id);
		b.setVisibility(visible ? View.VISIBLE : View.GONE);
		b.setOnClickListener(listener);
	}

	private void setupButtons() {
		button(R.id.visitBTQuestionnaire, mOptions.hasGeneralQuestions, formOpener(FormFragment.DATA_QUESTIONAIRE));
		button(R.id.visitBTLocQuestions, mOptions.hasLocalizationQuestions, formOpener(FormFragment.DATA_LOCALIZATION));
		button(R.id.visitBTProducts, mOptions.products != null && mOptions.products.hasItems, formOpener(FormFragment.DATA_PRODUCTS));
		button(R.id.visitBTGratis, mOptions.gratis != null && mOptions.gratis.hasItems, formOpener(FormFragment.DATA_GRATIS));
		button(R.id.visitBTPos, mOptions.pos != null && mOptions.pos.hasItems, formOpener(FormFragment.DATA_POS));
		// A project-specific label replaces the products button text.
		if (mOptions.productsName != null)
			((Button) findViewById(R.id.visitBTProducts)).setText(mOptions.productsName);
		button(R.id.visitBTPhotos, mOptions.hasPhotos, new View.OnClickListener() {
			@Override public void onClick(View v) {
				Intent i = new Intent(VisitActivity.this, Photos2Activity.class);
				i.putExtra(Photos2Activity.EXTRA_ID_PROJECT, mProject.id);
				i.putExtra(Photos2Activity.EXTRA_ID_LOCALIZATION, mLocId);
				i.putExtra(Photos2Activity.EXTRA_ID_REPORT, mReportId);
				i.putExtra(Photos2Activity.EXTRA_COLLECTION, "");
				i.putExtra(Photos2Activity.EXTRA_READ_ONLY, mReadOnly);
				startActivityForResult(i, REQUEST_CODE_PHOTOS);
			}
		});
		button(R.id.visitBTOrder, mOptions.hasOrders, new View.OnClickListener() {
			@Override public void onClick(View v) {
				openOrder();
			}
		});
		// New documents cannot be made on a read-only visit.
		button(R.id.visitBTInvoice, mOptions.hasInvoices && !mReadOnly, documentOpener(Document.TYPE_INVOICE));
		button(R.id.visitBTReceipt, mOptions.hasReceipts && !mReadOnly, documentOpener(Document.TYPE_RECEIPT));
		button(R.id.visitBTWz, mOptions.hasWZ && !mReadOnly, documentOpener(Document.TYPE_WZ));
		button(R.id.visitBTHistory, mOptions.paymentsHistory || mOptions.hasOrders || mOptions.hasDocuments(), new View.OnClickListener() {
			@Override public void onClick(View v) {
				// History that was never synced is fetched first when the device is online;
				// otherwise the local history is shown as it is.
				if (!mLoc.history_synced && App.isOnline()) {
					Intent i = new Intent(VisitActivity.this, HistorySyncActivity.class);
					i.putExtra(HistorySyncActivity.EXTRA_ID_PROJECT, mProject.id);
					i.putExtra(HistorySyncActivity.EXTRA_ID_LOCALIZATION, mLocId);
					startActivityForResult(i, REQUEST_CODE_HISTORY);
				} else {
					showHistory();
				}
			}
		});
		button(R.id.visitBTShopInfo, true, new View.OnClickListener() {
			@Override public void onClick(View v) {
				Intent i = new Intent(VisitActivity.this, LocalizationInfoDialogActivity.class);
				i.putExtra(LocalizationInfoDialogActivity.LOC_ID, mLocId);
				startActivity(i);
			}
		});
		button(R.id.visitBTShopEdit, !mReadOnly, new View.OnClickListener() {
			@Override public void onClick(View v) {
				Intent i = new Intent(VisitActivity.this, NewLocalizationDialogActivity.class);
				i.putExtra(NewLocalizationDialogActivity.LOC_ID, mLocId);
				// Lets the edit dialog mark the fields that fail isShopDataInvalid.
				i.putExtra(NewLocalizationDialogActivity.MARK_INVALID_DATA, isShopDataInvalid());
				startActivityForResult(i, REQUEST_CODE_SHOP_EDIT);
			}
		});
		button(R.id.visitBTEnd, !mReadOnly, new View.OnClickListener() {
			@Override public void onClick(View v) {
				endVisit();
			}
		});
		findViewById(R.id.visitTVDocuments).setVisibility(mOptions.hasDocuments() || mOptions.hasReceipts ? View.VISIBLE : View.GONE);
	}

	/**
	 * True when a field the project requires is empty, or the NIP is wrong.
	 */
	private boolean isShopDataInvalid() {
		// A tax number is checked only when one is present; an empty one is judged only by the
		// required-field rule below.
		if (mLoc.taxno != null && mLoc.taxno.length() > 0 && !Nip.isValid(mLoc.taxno))
			return true;
		// Only required fields with a known code name are checked, and unknown codes are skipped.
		// A city is stored as id_city, so 0 counts as empty.
		for (ProjectField f : mProject.fields != null ? mProject.fields : new ProjectField[0]) {
			if (!f.required)
				continue;
			String value = null;
			if (f.code_name.equals("nazwa_lokalizacji")) value = mLoc.name;
			else if (f.code_name.equals("adres_miasto")) value = mLoc.id_city != 0 ? "" + mLoc.id_city : null;
			else if (f.code_name.equals("adres_ulica")) value = mLoc.street;
			else if (f.code_name.equals("adres_kod")) value = mLoc.zipcode;
			else if (f.code_name.equals("nip")) value = mLoc.taxno;
			else if (f.code_name.equals("telefon")) value = mLoc.phone;
			else if (f.code_name.equals("email")) value = mLoc.email;
			else continue;
			if (value == null || value.trim().length() == 0)
				return true;
		}
		return false;
	}

	//------------------------------------------------------------------ forms

	private View.OnClickListener formOpener(final int dataType) {
		// Example: data type 3 starts the form with request code 103, and onActivityResult
		// subtracts REQUEST_CODE_FORM to get 3 back.
		return new View.OnClickListener() {
			@Override public void onClick(View v) {
				Intent i = new Intent(VisitActivity.this, FormActivity.class);
				i.putExtra(FormFragment.EXTRA_ID_PROJECT, mProject.id);
				i.putExtra(FormFragment.EXTRA_ID_LOCALIZATION, mLocId);
				i.putExtra(FormFragment.EXTRA_ID_REPORT, mReportId);
				i.putExtra(FormFragment.EXTRA_READ_ONLY, mReadOnly);
				i.putExtra(FormFragment.EXTRA_DATA_TYPE, dataType);
				i.putExtra(FormFragment.EXTRA_LIST_POSITION, mListPositions[dataType]);
				startActivityForResult(i, REQUEST_CODE_FORM + dataType);
			}
		};
	}

	private void formSaved(int dataType, Intent data) {
		// The saved position is passed back next time so the form reopens where the user left it.
		// A missing validation flag counts as validated.
		mListPositions[dataType] = data.getIntExtra("listview_pos", 0);
		boolean validated = data.getBooleanExtra("data_validated", true);
		mDb.setReportFormValidated(mProject.id, mLocId, mReportId, dataType, validated);
		// A validated gratis or POS form with items handed out is confirmed by a WZ.
		if (validated && ((dataType == FormFragment.DATA_GRATIS && mOptions.gratisWZ && itemsHandedOut(dataType))
				|| (dataType == FormFragment.DATA_POS && mOptions.posWZ && itemsHandedOut(dataType)))) {
			printWz(dataType == FormFragment.DATA_GRATIS ? Document.TYPE_WZ_GRATIS : Document.TYPE_WZ_POS);
		}
	}

	private boolean itemsHandedOut(int dataType) {
		// Scans every row and is true if any quantity is above 0; the cursor is closed before
		// returning.
		Cursor c = dataType == FormFragment.DATA_GRATIS ? mDb.getGratisList(mProject, mLoc, 0) : mDb.getPosList(mProject, mLoc, 0);
		boolean any = false;
		while (c.moveToNext())
			any |= c.getInt(c.getColumnIndex("quantity")) > 0;
		c.close();
		return any;
	}

	//------------------------------------------------------------------ documents

	/**
	 * The next number of a document type from the user's counters.
	 */
	private int nextNumber(int type) {
		// Example: no_invoice 41 gives 42. The counter itself moves only through useNumber, so a
		// document that is opened but never saved uses up no number. The default branch covers the
		// POS WZ and any other type.
		LoginUser user = App.getLoginUser();
		switch (type) {
			case Document.TYPE_INVOICE: return user.no_invoice + 1;
			case Document.TYPE_RECEIPT: return user.no_bill + 1;
			case Document.TYPE_WZ: return user.no_wz + 1;
			case Document.TYPE_WZ_GRATIS: return user.no_gratis_wz + 1;
			default: return user.no_pos_wz + 1;
		}
	}

	private void useNumber(int type, int number) {
		LoginUser user = App.getLoginUser();
		switch (type) {
			case Document.TYPE_INVOICE: user.no_invoice = number; break;
			case Document.TYPE_RECEIPT: user.no_bill = number; break;
			case Document.TYPE_WZ: user.no_wz = number; break;
			case Document.TYPE_WZ_GRATIS: user.no_gratis_wz = number; break;
			default: user.no_pos_wz = number; break;
		}
		// The changed user is handed back to App, so the next nextNumber call starts from the new
		// counter.
		App.setUser(user);
	}

	/**
	 * The full number: the type's prefix and the project's number format of number, the user's
	 * number and the year.
	 */
	private String fullNumber(int type, int number) {
		// Indexed by the document type, so every type passed here must be a valid index into this
		// array, in this order. Locale.US keeps the digits ASCII whatever the device language.
		String[] prefixes = {"FV", "PAR", "WZ", "WZ-G", "WZ-P"};
		String format = mOptions.invoice_number_format != null ? mOptions.invoice_number_format : DEFAULT_NUMBER_FORMAT;
		return prefixes[type] + " " + String.format(Locale.US, format, number, App.getLoginUser().no_ph,
				Calendar.getInstance().get(Calendar.YEAR));
	}

	private View.OnClickListener documentOpener(final int type) {
		return new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Type and number are kept in fields because the save happens later, after
				// DocumentLinesActivity and the payment dialogs return.
				mDocType = type;
				mDocNo = nextNumber(type);
				// The project's temporary lines are cleared so a new document starts empty.
				mDb.clearDocumentLinesTemp(mProject.id);
				Intent i = new Intent(VisitActivity.this, DocumentLinesActivity.class);
				i.putExtra(DocumentLinesActivity.EXTRA_DOCUMENT_NUMBER, mDocNo);
				i.putExtra(DocumentLinesActivity.EXTRA_DOCUMENT_TYPE, type);
				i.putExtra(DocumentLinesActivity.EXTRA_DISABLE_SAVE, false);
				i.putExtra(DocumentLinesActivity.EXTRA_IT_IS_EDIT, false);
				i.putExtra(DocumentLinesActivity.EXTRA_DISCOUNT_PERCENT, 0);
				startActivityForResult(i, REQUEST_CODE_NEW_DOCUMENT);
			}
		};
	}

	/**
	 * Invoices of shops with delayed payments ask for the payment way and term first.
	 */
	private void documentLinesSaved(final int discount) {
		// Delayed-payment choices are offered only for invoices, when both the project and the
		// shop allow them.
		boolean delayed = mDocType == Document.TYPE_INVOICE && mOptions.delayedPayments && mLoc.delayed_payments != 0;
		final String[] ways = delayed ? Document.WAY_OF_PAYMENT : Document.WAY_OF_PAYMENT_NO_DELAYED;
		final String[] terms = delayed ? Document.PAYMENT_TERM : Document.PAYMENT_TERM_NO_DELAYED;
		// When there is only one way and one term there is nothing to ask, so the document is
		// saved with index 0 for both.
		if (ways.length == 1 && terms.length == 1) {
			saveDocument(discount, 0, 0);
			return;
		}
		new AlertDialog.Builder(this).setTitle(R.string.way_of_payment).setCancelable(false)
				.setItems(ways, new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, final int way) {
						// The chosen way's index is captured and passed on with the term index
						// chosen in the second dialog.
						new AlertDialog.Builder(VisitActivity.this).setTitle(R.string.payment_term).setCancelable(false)
								.setItems(terms, new DialogInterface.OnClickListener() {
									@Override public void onClick(DialogInterface dialog, int term) {
										saveDocument(discount, way, term);
									}
								}).create().show();
					}
				}).create().show();
	}

	private void saveDocument(int discount, int paymentWay, int paymentTerm) {
		long now = System.currentTimeMillis();
		int termDays = 0;
		// The term label is stripped to its digits: a label like "14 days" gives 14, and one
		// without digits gives 0 days. 24L makes the due-date arithmetic long so the milliseconds
		// do not overflow an int.
		String term = Document.PAYMENT_TERM[paymentTerm].replaceAll("\\D", "");
		if (term.length() > 0)
			termDays = Integer.parseInt(term);
		// Invoice address fields are used when the shop has an invoice name; otherwise the shop's
		// own address is used.
		Document d = new Document(mDocType, mDocNo, fullNumber(mDocType, mDocNo), mProject.id, mLocId, now, now,
				now + termDays * 24L * 3600 * 1000, paymentWay, paymentTerm, false, Document.STATUS_CREATED, discount, null, null,
				mLoc.inv_name != null ? mLoc.inv_name : mLoc.name,
				mLoc.inv_name != null ? mLoc.inv_street : mLoc.street,
				mLoc.inv_name != null ? mLoc.inv_street_no : mLoc.street_no,
				mLoc.inv_name != null ? mLoc.inv_flat_no : mLoc.flat_no,
				mLoc.inv_name != null ? mLoc.inv_zipcode : mLoc.zipcode,
				mLoc.inv_name != null ? mLoc.inv_city : mLoc.id_city,
				mLoc.inv_name != null ? mLoc.inv_city_name : mLoc.city,
				mLoc.taxno, now);
		// On failure the error is logged and the number is not consumed, since useNumber runs only
		// after a successful insert.
		try {
			mDb.insertDocument(d, mReportId);
		} catch (Exception e) {
			dataError("zapis dokumentu " + d.numberFull + ": " + e.getMessage());
			return;
		}
		useNumber(mDocType, mDocNo);
		showDocuments();
		new AlertDialog.Builder(this).setMessage(R.string.print_document).setCancelable(false)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Uses the fields rather than captured values; printDocument stores them
						// again for the print result.
						printDocument(mDocType, mDocNo);
					}
				}).setNegativeButton(R.string.no, null).create().show();
	}

	private void printDocument(int type, int number) {
		// Stored so the print result marks this document printed.
		mDocType = type;
		mDocNo = number;
		Intent i = new Intent(this, PrintDocViaBluetoothActivity.class);
		i.putExtra(PrintDocViaBluetoothActivity.DOCUMENT_NUMBER, number);
		i.putExtra(PrintDocViaBluetoothActivity.DOCUMENT_TYPE, type);
		startActivityForResult(i, REQUEST_CODE_PRINT);
	}

	private void printWz(int type) {
		// A WZ number is consumed before printing, and the report records it as not printed until
		// the print screen returns OK.
		int number = nextNumber(type);
		mWzNoFull = fullNumber(type, number);
		mDocType = type;
		useNumber(type, number);
		mDb.setReportWz(mProject.id, mLocId, mReportId, type, mWzNoFull, false);
		Intent i = new Intent(this, PrintDocViaBluetoothActivity.class);
		i.putExtra(PrintDocViaBluetoothActivity.DOCUMENT_NUMBER, number);
		i.putExtra(PrintDocViaBluetoothActivity.DOCUMENT_TYPE, type);
		i.putExtra(PrintDocViaBluetoothActivity.DOCUMENT_NUMBER_FULL, mWzNoFull);
		i.putExtra(PrintDocViaBluetoothActivity.LOCATION_ID, mLocId);
		// The network id is sent only when the shop has one, meaning non-zero.
		if (mLoc.id_network != 0)
			i.putExtra(PrintDocViaBluetoothActivity.LOCATION_NETWORK_ID, mLoc.id_network);
		startActivityForResult(i, REQUEST_CODE_PRINT_WZ);
	}

	/**
	 * The documents of this visit: a tap edits the lines, a long tap prints.
	 */
	private void showDocuments() {
		LinearLayout list = (LinearLayout) findViewById(R.id.visitLLDocuments);
		// The list is rebuilt from scratch each time, so repeated calls do not duplicate rows.
		list.removeAllViews();
		Cursor c = mDb.getReportDocumentsCursor(mProject.id, mLocId, mReportId);
		while (c.moveToNext()) {
			final int type = c.getInt(c.getColumnIndex("type"));
			final int number = c.getInt(c.getColumnIndex("number"));
			final int discount = c.getInt(c.getColumnIndex("discount_rate"));
			// Printed documents open with saving disabled, as do all documents on a read-only
			// visit.
			final boolean printed = c.getInt(c.getColumnIndex("status")) == Document.STATUS_PRINTED;
			TextView row = (TextView) LayoutInflater.from(this).inflate(android.R.layout.simple_list_item_1, list, false);
			// Row text is "<full number> - <gross> PLN".
			row.setText(c.getString(c.getColumnIndex("number_full")) + " - " + c.getString(c.getColumnIndex("gross")) + " PLN");
			row.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					Intent i = new Intent(VisitActivity.this, DocumentLinesActivity.class);
					i.putExtra(DocumentLinesActivity.EXTRA_DOCUMENT_NUMBER, number);
					i.putExtra(DocumentLinesActivity.EXTRA_DOCUMENT_TYPE, type);
					i.putExtra(DocumentLinesActivity.EXTRA_DISABLE_SAVE, mReadOnly || printed);
					i.putExtra(DocumentLinesActivity.EXTRA_IT_IS_EDIT, true);
					i.putExtra(DocumentLinesActivity.EXTRA_DISCOUNT_PERCENT, discount);
					startActivityForResult(i, REQUEST_CODE_EDIT_DOCUMENT);
				}
			});
			row.setOnLongClickListener(new View.OnLongClickListener() {
				@Override public boolean onLongClick(View v) {
					printDocument(type, number);
					return true;
				}
			});
			list.addView(row);
		}
		c.close();
	}

	//------------------------------------------------------------------ order

	private void openOrder() {
		OrderLines lines = new OrderLines();
		int discount = 0;
		Cursor c = mDb.getOrderLinesForVisit(mProject.id, mLocId, mReportId);
		while (c.moveToNext()) {
			OrderLine line = new OrderLine(c.getInt(c.getColumnIndex("_id")), c.getString(c.getColumnIndex("name")),
					c.getInt(c.getColumnIndex("marked")) > 0, c.getInt(c.getColumnIndex("qty")),
					c.getFloat(c.getColumnIndex("base_price")), c.getFloat(c.getColumnIndex("vat")), 0f, 0f, 0f,
					c.getString(c.getColumnIndex("unit")), c.getInt(c.getColumnIndex("discount")), c.getInt(c.getColumnIndex("unit_id")),
					c.getString(c.getColumnIndex("ean")), c.getString(c.getColumnIndex("trademark")), c.getString(c.getColumnIndex("category")));
			line.setQty(line.qty);
			// The order discount is the largest line discount; lines with 0, 5 and 10 give 10.
			discount = Math.max(discount, line.discountInt);
			lines.addLine(line);
		}
		c.close();
		Intent i = new Intent(this, OrderLinesActivity.class);
		i.putExtra(OrderLinesActivity.EXTRA_LINES, lines);
		i.putExtra(OrderLinesActivity.EXTRA_READ_ONLY, mReadOnly);
		i.putExtra(OrderLinesActivity.EXTRA_DISCOUNT_PERCENT, discount);
		startActivityForResult(i, REQUEST_CODE_ORDER);
	}

	/**
	 * Asks for the distributor, notes and the e-mail flag, then stores the order.
	 */
	private void orderLinesSaved(final OrderLines lines) {
		// An order with nothing in lines.getLines(true, null) deletes the stored order and asks
		// nothing.
		if (lines.getLines(true, null).isEmpty()) {
			mDb.deleteOrder(mProject.id, mLocId, mReportId);
			return;
		}
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_order, null);
		final Spinner distributor = (Spinner) view.findViewById(R.id.orderDialogSPDistributor);
		final EditText notes = (EditText) view.findViewById(R.id.orderDialogETNotes);
		final CheckBox email = (CheckBox) view.findViewById(R.id.orderDialogCBEmail);
		final Cursor distributors = mDb.getDistributorsCursor(mProject.id);
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, distributors,
				new String[]{"name"}, new int[]{android.R.id.text1}, 0);
		adapter.setDropDownViewResource(R.layout.dropdown_item_multiline_spinner);
		distributor.setAdapter(adapter);
		// When the project requires the distributor e-mail, the box is ticked and locked.
		email.setChecked(mOptions.distEmailRequired);
		email.setEnabled(!mOptions.distEmailRequired);
		new AlertDialog.Builder(this).setTitle(R.string.order).setView(view).setCancelable(false)
				.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						// An AlertDialog button closes the dialog on its own, so this return only
						// skips saving; the order is not stored and the user must save again.
						if (mOptions.distRequired && distributors.getCount() == 0) {
							Toast.makeText(VisitActivity.this, R.string.select_distributor, Toast.LENGTH_LONG).show();
							return;
						}
						// The spinner's selected id is the distributor row's _id from the cursor
						// adapter.
						mDb.saveOrder(mProject.id, mLocId, mReportId, (int) distributor.getSelectedItemId(), email.isChecked(),
								notes.getText().toString(), lines.getCurrentDiscount(), lines.getLines(true, null));
					}
				}).setNegativeButton(R.string.cancel, null).create().show();
	}

	//------------------------------------------------------------------ history

	private void showHistory() {
		// Three parallel lists share one index; type -1 marks an order, any other value is a
		// document type.
		final List<String> labels = new ArrayList<String>();
		final List<String> numbers = new ArrayList<String>();
		final List<Integer> types = new ArrayList<Integer>();
		Cursor c = mDb.getPastOrdersCursor(mProject.id, mLocId);
		while (c.moveToNext()) {
			// Orders are listed first, then documents, each cursor read by column position.
			labels.add(mRes.getString(R.string.order) + " " + c.getString(1) + " (" + c.getString(2) + ")");
			numbers.add(c.getString(1));
			types.add(-1);
		}
		c.close();
		c = mDb.getPastDocumentsCursor(mProject.id, mLocId);
		while (c.moveToNext()) {
			labels.add(c.getString(2) + " (" + c.getString(3) + ") " + c.getString(4) + " PLN");
			numbers.add(c.getString(2));
			types.add(c.getInt(1));
		}
		c.close();
		// With no orders and no documents only a message is shown.
		if (labels.isEmpty()) {
			new AlertDialog.Builder(this).setMessage(R.string.no_history).setPositiveButton(R.string.ok, null).create().show();
			return;
		}
		new AlertDialog.Builder(this).setTitle(R.string.shop_history)
				.setItems(labels.toArray(new String[0]), new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						Intent i;
						if (types.get(which) < 0) {
							i = new Intent(VisitActivity.this, PastOrderActivity.class);
							i.putExtra(PastOrderActivity.ORDER_NUMBER, numbers.get(which));
						} else {
							i = new Intent(VisitActivity.this, PastDocumentLinesActivity.class);
							i.putExtra(PastDocumentLinesActivity.EXTRA_DOCUMENT_FULL_NUMBER, numbers.get(which));
							i.putExtra(PastDocumentLinesActivity.EXTRA_DOCUMENT_TYPE, types.get(which));
						}
						startActivity(i);
					}
				}).create().show();
	}

	//------------------------------------------------------------------ end of visit

	/**
	 * Checks the visit's photos, takes the location as the project asks, then ends the visit.
	 */
	private void endVisit() {
		// The photo check applies only when photos are on and a minimum above 0 is set.
		if (mOptions.hasPhotos && mOptions.minPhotos > 0) {
			Cursor photos = mDb.getPhotos(mProject.id, mLocId, "", mReportId);
			int count = photos.getCount();
			photos.close();
			if (count < mOptions.minPhotos) {
				Toast.makeText(this, mRes.getQuantityString(R.plurals.not_enough_photos, mOptions.minPhotos, mOptions.minPhotos),
						Toast.LENGTH_LONG).show();
				return;
			}
		}
		// Forced location waits for a fix in LocationServiceActivity unless App turns forcing off;
		// otherwise the last known location is used, which may be null.
		if (mOptions.forcedVisitLocation > 0 && !App.getDisableForceLoc()) {
			Intent i = new Intent(this, LocationServiceActivity.class);
			i.putExtra(LocationServiceActivity.EXTRA_WAIT_FOR_POSITION, true);
			startActivityForResult(i, REQUEST_CODE_LOCATION);
		} else {
			finishVisit(App.getLastLocation(), false);
		}
	}

	private static Double number(String s) {
		// An empty field from the stored start gives null, otherwise the parsed number.
		return s.length() > 0 ? Double.valueOf(s) : null;
	}

	private void finishVisit(Location end, boolean noGps) {
		// Reads the start stored at the first opening and sends it with the end time and position.
		String[] start = visitOpen();
		mDb.finishReport(mProject.id, mLocId, mReportId, Long.parseLong(start[0]), number(start[1]), number(start[2]),
				start[3].length() > 0 ? Float.valueOf(start[3]) : null, "1".equals(start[4]), System.currentTimeMillis(),
				end != null ? end.getLatitude() : null, end != null ? end.getLongitude() : null,
				end != null ? end.getAccuracy() : null, end != null && LocationManager.GPS_PROVIDER.equals(end.getProvider()), noGps);
		// The key is removed so a later visit under the same key gets a new open time.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.remove(visitOpenKey());
		editor.commit();
		setResult(RESULT_OK);
		finish();
	}

	//------------------------------------------------------------------ results

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// mLoc is null only when onCreate stopped early; results are then ignored.
		if (mLoc == null)
			return;

		// Form results come back with their data type added to REQUEST_CODE_FORM.
		if (requestCode > REQUEST_CODE_FORM) {
			if (resultCode == RESULT_OK && data != null)
				formSaved(requestCode - REQUEST_CODE_FORM, data);
			return;
		}
		switch (requestCode) {
		case REQUEST_CODE_ORDER:
			if (resultCode == RESULT_OK && data != null)
				orderLinesSaved((OrderLines) data.getSerializableExtra(OrderLinesActivity.RESULT_LINES));
			break;
		case REQUEST_CODE_NEW_DOCUMENT:
			if (resultCode == RESULT_OK)
				documentLinesSaved(data != null ? data.getIntExtra("discount_rate", 0) : 0);
			break;
		case REQUEST_CODE_EDIT_DOCUMENT:
			// Edits are refreshed whatever the result.
			showDocuments();
			break;
		case REQUEST_CODE_PRINT:
			if (resultCode == RESULT_OK)
				mDb.setDocumentPrinted(mDocType, mDocNo);
			showDocuments();
			break;
		case REQUEST_CODE_PRINT_WZ:
			if (resultCode == RESULT_OK)
				mDb.setReportWz(mProject.id, mLocId, mReportId, mDocType, mWzNoFull, true);
			break;
		case REQUEST_CODE_HISTORY:
			// Reloaded first, because the sync may have changed history_synced and the history.
			// RESULT_OK or result code 2 shows the history; other results only reload.
			mLoc = mDb.getLocalization(mProject.id, mLocId);
			if (resultCode == RESULT_OK || resultCode == 2)
				showHistory();
			break;
		case REQUEST_CODE_SHOP_EDIT:
			if (resultCode == RESULT_OK) {
				mLoc = mDb.getLocalization(mProject.id, mLocId);
				showLocalization();
			}
			break;
		case REQUEST_CODE_LOCATION:
			if (resultCode == RESULT_OK && data != null) {
				// A user who cancels the wait still ends the visit, with no end position and the
				// no-GPS flag set.
				if (data.getBooleanExtra(LocationServiceActivity.EXTRA_CANCELLED_BY_USER, false))
					finishVisit(null, true);
				else
					finishVisit((Location) data.getParcelableExtra(LocationServiceActivity.EXTRA_LOCATION), false);
			}
			break;
		}
	}

	/**
	 * Logs the error under "Okno wizyty" and closes the visit after the message.
	 */
	private void dataError(String message) {
		// Logged with a screen prefix only when there is a message. Dismissing the dialog also
		// finishes the activity, which ends a visit that failed its checks in onCreate.
		if (message != null && message.length() > 0) {
			mDb.logErr("Okno wizyty: " + message);
		}
		new AlertDialog.Builder(this).setCancelable(false)
				.setMessage(mRes.getString(R.string.data_error_contact_admin))
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						finish();
					}
				}).create().show();
	}
}
