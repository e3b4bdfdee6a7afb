/*
 * Runs as a Runnable and reads every report the database offers for sending. buildVisit turns each
 * report into a SentVisitAndLoc from the shop, the times, the answers, the documents and the
 * orders. run posts that object, sendPhotos then posts each photo, and only after that is the row
 * marked. A throw anywhere in that chain marks the row problem-sending, and the loop goes on, so
 * one bad visit does not stop the others. The kilometre posts run once after the loop, and the
 * final handler message covers both parts.
 */
package com.lorlavio.sfa.data;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import com.lorlavio.sfa.App;
import com.lorlavio.sfa.KilometersActivity;
import com.lorlavio.sfa.datadefs.Document;
import com.lorlavio.sfa.datadefs.DocumentSimple;
import com.lorlavio.sfa.datadefs.Localization;
import com.lorlavio.sfa.datadefs.OrderLine;
import com.lorlavio.sfa.datadefs.Project;
import com.lorlavio.sfa.datadefs.Question;
import com.lorlavio.sfa.datadefs.SentVisitAndLoc;
import com.lorlavio.sfa.datadefs.VisitReport;
import com.lorlavio.util.ExceptionHelper;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Sends the finished (DONE) visits to set.php: for each, the SentVisitAndLoc built from the
 * database (SaveVisit), then its photos (SavePhoto); the report turns sent, or problem-sending when
 * any of this fails. Then the kilometres of the projects that keep them (SaveKilometers). Reports
 * through the handler: 3 visits done so far, 1 everything sent, 0 something not sent.
 */
public class VisitSender implements Runnable {

	public static final String SEND_VISIT = "SaveVisit";
	public static final String SEND_PHOTO = "SavePhoto";

	private final Handler mHandler;
	private final DBAdapter mDb;
	/**
	 * One Gson instance is reused for the visit and for every photo in the run.
	 */
	private final Gson mGson = new Gson();

	public VisitSender(Context context, Handler handler) {
		mHandler = handler;
		mDb = App.getInstance().getDb();
	}

	@Override
	public void run() {
		// Set to false by any failed visit or kilometre post; it picks between the OK and error
		// messages at the end.
		boolean allSent = true;
		int done = 0;
		Cursor reports = mDb.getReportsToSend();
		while (reports.moveToNext()) {
			// Read before the try, so the catch can still mark the row when building or posting
			// fails.
			int rowId = reports.getInt(reports.getColumnIndex("_id"));
			try {
				SentVisitAndLoc visit = buildVisit(reports);
				ServerConnection.post(SEND_VISIT, ServerConnection.credentials() + "&data=" + ServerConnection.encode(mGson.toJson(visit)));
				// Photos are posted after the visit, so a failure on any photo sends the row to
				// problem-sending even when the visit post has already succeeded.
				sendPhotos(visit);
				mDb.setReportStatus(rowId, VisitReport.STATUS_SENT);
			} catch (Exception e) {
				allSent = false;
				mDb.setReportStatus(rowId, VisitReport.STATUS_PROBLEM_SENDING);
				// The stack trace text is added to the message, so the log entry shows where the
				// failure happened.
				mDb.logErr("Wysylanie wizyty " + rowId + ": " + e.getMessage() + " - " + ExceptionHelper.stackTraceText(e));
			}
			// Counts every report handled, whether it was sent or not, so the last progress value
			// equals the number of rows in the cursor.
			mHandler.sendMessage(Message.obtain(mHandler, DataLoader.MSG_PROGRESS, ++done));
		}
		reports.close();

		// Kilometres are posted only when App asks for it and KilometersActivity holds data, and
		// only once per run.
		if (App.shouldSendKm() && KilometersActivity.hasData()) {
			try {
				for (Project p : App.getProjects()) {
					// Projects with no options, or without the kilometre switch, are skipped.
					if (p.options != null && p.options.hasKilometers)
						ServerConnection.post(KilometersActivity.sendMethodName(),
								KilometersActivity.lastParamsToSend(p.id) + "&session_id=" + ServerConnection.encode(App.getSessionId()));
				}
				// Cleared only after every kilometre post has succeeded; a throw skips this and
				// the flag reset, so the next run posts the kilometres again.
				KilometersActivity.clearLastData();
				App.setShouldSendKm(false);
			} catch (Exception e) {
				allSent = false;
				mDb.logErr("Wysylanie kilometrow: " + e.getMessage());
			}
		}
		// The handler gets MSG_OK or MSG_ERROR, with the same argument in both cases.
		mHandler.sendMessage(Message.obtain(mHandler, allSent ? DataLoader.MSG_OK : DataLoader.MSG_ERROR, DataLoader.CONNECTION_ERROR));
	}

	private static int day(long millis) {
		// Packs the date into an int of the form yyyyMMdd, in the device's default time zone; zero
		// or negative millis, meaning no time is stored, give 0.
		return millis > 0 ? Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(new Date(millis))) : 0;
	}

	private static String hour(long millis) {
		// Follows the same rule as day: the local time as HH:mm:ss, or null when no time is
		// stored.
		return millis > 0 ? new SimpleDateFormat("HH:mm:ss").format(new Date(millis)) : null;
	}

	/**
	 * The visit with its shop, answers, item quantities, documents and orders.
	 */
	private SentVisitAndLoc buildVisit(Cursor r) {
		SentVisitAndLoc v = new SentVisitAndLoc();
		// The project, shop and report ids also key the answer, document, order and photo queries
		// below.
		int projectId = r.getInt(r.getColumnIndex("id_proj"));
		int locId = r.getInt(r.getColumnIndex("id_loc"));
		int idReport = r.getInt(r.getColumnIndex("id_report"));
		Project project = mDb.getProject(projectId);
		Localization l = mDb.getLocalization(projectId, locId);

		v.user_id = App.getLoginUser().id;
		v.session_id = App.getSessionId();
		v.id_proj = projectId;
		// A missing project leaves the pattern null; a project that is found is expected to carry
		// options.
		v.id_project_pattern = project != null ? project.options.projectPattern : null;
		// l is used without a null check, so the shop must exist in the database for this project.
		v.id_loc = l.id;
		v.id_loc_cat = l.id_localization_category;
		v.id_loc_type = l.id_localization_type;
		v.name = l.name;
		v.zipcode = l.zipcode;
		v.city = l.city;
		v.id_city = l.id_city;
		v.street = l.street;
		v.street_no = l.street_no;
		v.flat_no = l.flat_no;
		v.contact_person = l.contact_person;
		v.phone = l.phone;
		v.email = l.email;
		v.description = l.description;
		v.note = l.note;
		v.taxno = l.taxno;
		v.cl_loc_no = l.client_localization_number;
		v.id_province = l.id_province;
		v.id_subprovince = l.id_subprovince;
		v.id_region = l.id_region;
		v.id_subregion = l.id_subregion;
		v.id_network = l.id_network;
		v.inv_name = l.inv_name;
		v.inv_zipcode = l.inv_zipcode;
		v.inv_city = l.inv_city;
		v.inv_city_name = l.inv_city_name;
		v.inv_street = l.inv_street;
		v.inv_street_no = l.inv_street_no;
		v.inv_flat_no = l.inv_flat_no;

		// A shop made in the app is known to the server by its uuid.
		v.id_report = idReport;
		// For a shop the server already knows, the uuid from the report row is sent instead.
		v.uuid = l.existsOnlyInApp() ? l.uuid : r.getString(r.getColumnIndex("uuid"));
		long start = r.getLong(r.getColumnIndex("start_date"));
		long end = r.getLong(r.getColumnIndex("end_date"));
		v.report_start_date = day(start);
		v.report_start_hour = hour(start);
		// Timestamps are sent in seconds while the row holds milliseconds, so 1500 ms becomes 1.
		v.report_start_timestamp = start / 1000;
		v.report_start_lat = r.getDouble(r.getColumnIndex("start_lat"));
		v.report_start_lon = r.getDouble(r.getColumnIndex("start_lon"));
		v.report_start_acc = r.getFloat(r.getColumnIndex("start_acc"));
		v.report_start_from_gps = r.getInt(r.getColumnIndex("start_from_gps"));
		v.report_end_date = day(end);
		v.report_end_hour = hour(end);
		v.report_end_timestamp = end / 1000;
		v.report_end_lat = r.getDouble(r.getColumnIndex("end_lat"));
		v.report_end_lon = r.getDouble(r.getColumnIndex("end_lon"));
		v.report_end_acc = r.getFloat(r.getColumnIndex("end_acc"));
		v.report_end_from_gps = r.getInt(r.getColumnIndex("end_from_gps"));
		v.no_gps_msg = r.getInt(r.getColumnIndex("no_gps_msg"));
		v.report_status = r.getInt(r.getColumnIndex("status"));
		// The creation date is taken from the start time and the visit date from the end time,
		// both as yyyyMMdd.
		v.report_creat_date = day(start);
		v.report_edit_date = day(r.getLong(r.getColumnIndex("edit_date")));
		v.report_visit_date = day(end);
		v.wz_gratis_no_full = r.getString(r.getColumnIndex("wz_gratis_no_full"));
		v.wz_pos_no_full = r.getString(r.getColumnIndex("wz_pos_no_full"));
		v.wz_gratis_print_count = r.getInt(r.getColumnIndex("wz_gratis_print_count"));
		v.wz_pos_print_count = r.getInt(r.getColumnIndex("wz_pos_print_count"));

		// Without a project the availability question id is 0, so no answer feeds products_avail
		// unless some question has id 0.
		addAnswers(v, projectId, locId, idReport, project != null ? project.options.products_availability_question : 0);
		addDocuments(v, projectId, locId, idReport);
		addOrders(v, projectId, locId, idReport);
		return v;
	}

	/**
	 * Answers by form; the item quantity questions become the item lists.
	 */
	private void addAnswers(SentVisitAndLoc v, int projectId, int locId, int idReport, int availabilityQuestion) {
		List<SentVisitAndLoc.SimpleAnswer> questionnaire = new ArrayList<SentVisitAndLoc.SimpleAnswer>();
		List<SentVisitAndLoc.SimpleAnswer> localization = new ArrayList<SentVisitAndLoc.SimpleAnswer>();
		List<SentVisitAndLoc.SimpleItemAnswer> products = new ArrayList<SentVisitAndLoc.SimpleItemAnswer>();
		List<SentVisitAndLoc.SimpleItemAnswer> gratis = new ArrayList<SentVisitAndLoc.SimpleItemAnswer>();
		List<SentVisitAndLoc.SimpleItemAnswer> pos = new ArrayList<SentVisitAndLoc.SimpleItemAnswer>();
		List<SentVisitAndLoc.ItemWithQty> productQty = new ArrayList<SentVisitAndLoc.ItemWithQty>();
		List<SentVisitAndLoc.ItemWithQty> productAvail = new ArrayList<SentVisitAndLoc.ItemWithQty>();
		List<SentVisitAndLoc.ItemWithQty> gratisQty = new ArrayList<SentVisitAndLoc.ItemWithQty>();
		List<SentVisitAndLoc.ItemWithQty> posQty = new ArrayList<SentVisitAndLoc.ItemWithQty>();

		Cursor c = mDb.getReportAnswers(projectId, locId, idReport);
		while (c.moveToNext()) {
			// Columns are read by position, in this order: form, item, question, numeric answer,
			// text answer, answer type.
			int form = c.getInt(0);
			int item = c.getInt(1);
			int question = c.getInt(2);
			Integer num = c.isNull(3) ? null : c.getInt(3);
			String text = c.getString(4);
			int type = c.getInt(5);
			// Text is preferred over the number. An answer with only a number is sent as its
			// decimal string, and a row with neither is skipped below.
			String answer = text != null ? text : (num != null ? num.toString() : null);
			if (question == Question.ID_QUESTION_PROD_QTY || question == Question.ID_QUESTION_GRATIS_QTY
					|| question == Question.ID_QUESTION_POS_QTY) {
				// Only positive quantities are listed, so 0 or null adds nothing. Any form other
				// than products or gratis goes into the POS list.
				if (num != null && num > 0) {
					SentVisitAndLoc.ItemWithQty qty = v.new ItemWithQty(item, num);
					(form == DBAdapter.FORM_PRODUCTS ? productQty : form == DBAdapter.FORM_GRATIS ? gratisQty : posQty).add(qty);
				}
				// Quantity questions never appear among the plain answers.
				continue;
			}
			if (answer == null)
				continue;
			// Rows of any other form are dropped.
			switch (form) {
				case DBAdapter.FORM_QUESTIONNAIRE:
					questionnaire.add(v.getSimpleAnswer(question, type, answer));
					break;
				case DBAdapter.FORM_LOCALIZATION:
					localization.add(v.getSimpleAnswer(question, type, answer));
					break;
				case DBAdapter.FORM_PRODUCTS:
					products.add(v.getSimpleItemAnswer(question, item, type, answer));
					// The availability answer is also sent as 1 for Question.YES and as 0 for any
					// other number.
					if (question == availabilityQuestion && num != null)
						productAvail.add(v.new ItemWithQty(item, num == Question.YES ? 1 : 0));
					break;
				case DBAdapter.FORM_GRATIS:
					gratis.add(v.getSimpleItemAnswer(question, item, type, answer));
					break;
				case DBAdapter.FORM_POS:
					pos.add(v.getSimpleItemAnswer(question, item, type, answer));
					break;
			}
		}
		c.close();
		// Empty lists become empty arrays rather than null, so each of these keys is present in
		// the JSON.
		v.qstnr_answers = questionnaire.toArray(new SentVisitAndLoc.SimpleAnswer[0]);
		v.loc_answers = localization.toArray(new SentVisitAndLoc.SimpleAnswer[0]);
		v.prod_answers = products.toArray(new SentVisitAndLoc.SimpleItemAnswer[0]);
		v.grat_answers = gratis.toArray(new SentVisitAndLoc.SimpleItemAnswer[0]);
		v.pos_answers = pos.toArray(new SentVisitAndLoc.SimpleItemAnswer[0]);
		v.products = productQty.toArray(new SentVisitAndLoc.ItemWithQty[0]);
		v.products_avail = productAvail.toArray(new SentVisitAndLoc.ItemWithQty[0]);
		v.gratises = gratisQty.toArray(new SentVisitAndLoc.ItemWithQty[0]);
		v.poses = posQty.toArray(new SentVisitAndLoc.ItemWithQty[0]);
	}

	private void addDocuments(SentVisitAndLoc v, int projectId, int locId, int idReport) {
		List<DocumentSimple> documents = new ArrayList<DocumentSimple>();
		Cursor c = mDb.getReportDocumentsCursor(projectId, locId, idReport);
		while (c.moveToNext()) {
			// Each cursor row only names the document; its full data and its lines are loaded by
			// type and number.
			Document d = mDb.getDocument(c.getInt(c.getColumnIndex("type")), c.getInt(c.getColumnIndex("number")));
			DocumentSimple s = new DocumentSimple();
			// The type that is sent is the document's receipt field.
			s.type = d.receipt;
			s.number = d.number;
			s.number_full = d.numberFull;
			s.draw_date = d.drawDate;
			s.sell_date = d.sellDate;
			s.payment_date = d.paymentDate;
			s.payment_way = d.paymentWay;
			s.payment_term = d.paymentTerm;
			s.status = d.status;
			s.discount_rate = d.discountRate;
			s.net = d.netAmount;
			s.gross = d.grossAmount;
			s.lines = mDb.getDocumentLines(d.receipt, d.number);
			documents.add(s);
		}
		c.close();
		v.documents = documents.toArray(new DocumentSimple[0]);
		// Always sent as an empty array.
		v.deleted_documents = new DocumentSimple[0];
	}

	private void addOrders(SentVisitAndLoc v, int projectId, int locId, int idReport) {
		List<SentVisitAndLoc.SimpleOrder> orders = new ArrayList<SentVisitAndLoc.SimpleOrder>();
		Cursor c = mDb.getReportOrders(projectId, locId, idReport);
		while (c.moveToNext()) {
			// Columns 0 to 3 fill the first fields of the order; column 2 becomes true when it is
			// above 0, and column 0 also keys the order's lines.
			SentVisitAndLoc.SimpleOrder o = v.new SimpleOrder(c.getInt(0), c.getInt(1), c.getInt(2) > 0, c.getString(3), null,
					null, false, null);
			List<OrderLine> lines = mDb.getOrderLines(c.getInt(0));
			o.fullProductItems = new SentVisitAndLoc.FullProductItem[lines.size()];
			for (int i = 0; i < lines.size(); i++) {
				o.fullProductItems[i] = v.new FullProductItem(lines.get(i));
				// The order totals are built up by adding each line's totals after discount.
				o.net_amount += o.fullProductItems[i].netto_discount;
				o.gross_amount += o.fullProductItems[i].brutto_discount;
			}
			orders.add(o);
		}
		c.close();
		v.orders = orders.toArray(new SentVisitAndLoc.SimpleOrder[0]);
	}

	/**
	 * Gson serializes this with the field names as keys, and by default it leaves a null latitude
	 * or longitude out of the JSON.
	 */
	private static class SentPhoto {
		int id_proj;
		int id_loc;
		int id_report;
		String uuid;
		String collection;
		String name;
		String description;
		Double latitude;
		Double longitude;
	}

	/**
	 * Each photo of the visit as base64, recompressed unless the user sends them uncompressed.
	 */
	private void sendPhotos(SentVisitAndLoc v) throws Exception {
		Cursor c = mDb.getReportPhotos(v.id_proj, v.id_loc, v.id_report);
		try {
			while (c.moveToNext()) {
				// The path stored for the photo; only its last part is sent as the name.
				File file = new File(c.getString(c.getColumnIndex("path")));
				SentPhoto p = new SentPhoto();
				p.id_proj = v.id_proj;
				p.id_loc = v.id_loc;
				p.id_report = v.id_report;
				// Photos carry the same ids and uuid as the visit post.
				p.uuid = v.uuid;
				p.collection = c.getString(c.getColumnIndex("collection"));
				p.name = file.getName();
				p.description = c.getString(c.getColumnIndex("description"));
				p.latitude = c.isNull(c.getColumnIndex("latitude")) ? null : c.getDouble(c.getColumnIndex("latitude"));
				p.longitude = c.isNull(c.getColumnIndex("longitude")) ? null : c.getDouble(c.getColumnIndex("longitude"));
				// One post per photo, with the metadata as JSON and the image as base64 without
				// line breaks, both URL-encoded in the form body.
				ServerConnection.post(SEND_PHOTO, ServerConnection.credentials() + "&data=" + ServerConnection.encode(mGson.toJson(p))
						+ "&image=" + ServerConnection.encode(Base64.encodeToString(photoBytes(file), Base64.NO_WRAP)));
			}
		} finally {
			// The cursor is closed even when a post throws, before the exception reaches run.
			c.close();
		}
	}

	private static byte[] photoBytes(File file) throws Exception {
		// The whole file is read into memory first; a missing file throws and fails the visit.
		byte[] raw = Files.readAllBytes(file.toPath());
		if (App.getSendUncompressedPhotos())
			return raw;
		Bitmap bitmap = BitmapFactory.decodeByteArray(raw, 0, raw.length);
		// Bytes that BitmapFactory cannot decode are sent as they were read.
		if (bitmap == null)
			return raw;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Re-encodes the image as JPEG at quality 70 whatever its source format; recycle frees the
		// bitmap's pixels once the bytes have been written.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
		bitmap.recycle();
		return out.toByteArray();
	}
}
