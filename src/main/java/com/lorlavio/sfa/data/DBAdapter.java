/*
 * Keeps the app's local SQLite store. Helper builds the tables from SCHEMA when the file is new,
 * and drops and rebuilds them when DB_VERSION changes. open must run first, because every method
 * goes through mDb. Sync code fills dictionaries, projects, localizations, items, stock, questions
 * and history, mostly replacing rows with the same key. Forms save answers keyed by project,
 * localization, report, form code, item and question. Visit methods make reports, documents and
 * orders, which the sending methods read back. Available stock is computed on each call from the
 * store table, less saved answers and document lines. Money is kept as BigDecimal plain strings,
 * so sums stay exact.
 */
package com.lorlavio.sfa.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import com.lorlavio.sfa.App;
import com.lorlavio.sfa.SendLogActivity;
import com.lorlavio.sfa.datadefs.BasicEntity;
import com.lorlavio.sfa.datadefs.Client;
import com.lorlavio.sfa.datadefs.Document;
import com.lorlavio.sfa.datadefs.DocumentLine;
import com.lorlavio.sfa.datadefs.DocumentLineSimple;
import com.lorlavio.sfa.datadefs.Field;
import com.lorlavio.sfa.datadefs.Gratis;
import com.lorlavio.sfa.datadefs.Localization;
import com.lorlavio.sfa.datadefs.LocalizationHistory;
import com.lorlavio.sfa.datadefs.LogEntry;
import com.lorlavio.sfa.datadefs.NetworkRule;
import com.lorlavio.sfa.datadefs.NewMessage;
import com.lorlavio.sfa.datadefs.OrderLine;
import com.lorlavio.sfa.datadefs.PastDocumentLine;
import com.lorlavio.sfa.datadefs.PastOrder;
import com.lorlavio.sfa.datadefs.Photo;
import com.lorlavio.sfa.datadefs.Pos;
import com.lorlavio.sfa.datadefs.Product;
import com.lorlavio.sfa.datadefs.Project;
import com.lorlavio.sfa.datadefs.ProjectField;
import com.lorlavio.sfa.datadefs.ProjectOptions;
import com.lorlavio.sfa.datadefs.Promo;
import com.lorlavio.sfa.datadefs.Question;
import com.lorlavio.sfa.datadefs.QuestionInitialAnswer;
import com.lorlavio.sfa.datadefs.QuestionOption;
import com.lorlavio.sfa.datadefs.Rabat;
import com.lorlavio.sfa.datadefs.SimpleMessage;
import com.lorlavio.sfa.datadefs.Store;
import com.lorlavio.sfa.datadefs.Subprovince;
import com.lorlavio.sfa.datadefs.TargetsMessage;
import com.lorlavio.sfa.datadefs.TargetsPack;
import com.lorlavio.sfa.datadefs.UserFile;
import com.lorlavio.sfa.datadefs.VisitReport;
import com.lorlavio.sfa.datadefs.Worktime;
import com.google.gson.Gson;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The local SQLite database: everything synchronised from the server and everything the user
 * gathers during visits. One instance per application (App.getDb), shared by the UI thread and
 * the worker threads, so every method is synchronized.
 */
public class DBAdapter {

	/**
	 * The helper opens this file name in the app's database directory, so a different name starts
	 * an empty database.
	 */
	private static final String DB_NAME = "sfa.db";
	/**
	 * Raising the version makes Helper.onUpgrade drop every table named in SCHEMA, the log
	 * included, and create them empty again. No data is migrated.
	 */
	private static final int DB_VERSION = 1;

	/** Form codes under which saved answers are kept (the data types of FormActivity). */
	public static final int FORM_QUESTIONNAIRE = 1;
	/**
	 * The codes are stored in answers.form and also choose the bit 1 << form of
	 * reports.unvalidated. Changing a code orphans saved answers and moves validation bits.
	 */
	public static final int FORM_LOCALIZATION = 2;
	public static final int FORM_PRODUCTS = 3;
	public static final int FORM_GRATIS = 4;
	public static final int FORM_POS = 5;
	public static final int FORM_CLOSED_LOCALIZATION = 6;

	/** Stock kinds. */
	private static final int STORE_PRODUCT = 1;
	/**
	 * These are the values of store.kind. insertStore replaces one kind of one project at a time,
	 * and storeQty reads a single kind.
	 */
	private static final int STORE_GRATIS = 2;
	private static final int STORE_POS = 3;

	/** Documents that take products out of the stock: invoice, receipt, WZ. */
	private static final String SALE_DOC_TYPES = "(" + Document.TYPE_INVOICE + "," + Document.TYPE_RECEIPT + "," + Document.TYPE_WZ + ")";

	/**
	 * The label of the built-in quantity question. QTY_QUESTION_COLUMNS embeds it in SQL between
	 * single quotes, so it must not contain a quote.
	 */
	private static final String QTY_QUESTION_NAME = "Ilość";

	/** Dictionaries kept when another user logs on: they are downloaded by modification time only. */
	private static final String[] DICTIONARY_TABLES = {"fields", "towns", "provinces", "subprovinces", "units", "loc_cats"};

	/**
	 * deleteAllUserGatheredData empties these tables whole. The report snapshots in the question
	 * and item tables are removed separately, by id_report > 0.
	 */
	private static final String[] USER_GATHERED_TABLES = {"reports", "planned", "answers", "photos", "documents",
			"document_lines", "document_lines_temp", "orders", "order_lines"};

	/**
	 * Each entry must begin "CREATE TABLE name ". tableNames and clearDatabase take the third
	 * space-separated word as the table name, and clearDatabase rebuilds the log from SCHEMA[0],
	 * so the log must stay first. In questions, products, gratis and pos, id_report 0 marks the
	 * catalogue row and a report id marks the snapshot of a report to correct. Document amounts
	 * are TEXT, so BigDecimal values round-trip without float error.
	 */
	private static final String[] SCHEMA = {
		"CREATE TABLE log (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, time INTEGER, text TEXT)",
		"CREATE TABLE fields (code_name TEXT PRIMARY KEY, name TEXT)",
		"CREATE TABLE towns (id INTEGER PRIMARY KEY, name TEXT)",
		"CREATE TABLE provinces (id INTEGER PRIMARY KEY, name TEXT)",
		"CREATE TABLE subprovinces (id INTEGER PRIMARY KEY, name TEXT, id_province INTEGER)",
		"CREATE TABLE units (id INTEGER PRIMARY KEY, name TEXT)",
		"CREATE TABLE loc_cats (id INTEGER PRIMARY KEY, name TEXT)",
		"CREATE TABLE clients (id INTEGER PRIMARY KEY, name TEXT)",
		"CREATE TABLE regions (id_client INTEGER, id INTEGER, name TEXT, PRIMARY KEY (id_client, id))",
		"CREATE TABLE subregions (id_client INTEGER, id INTEGER, id_region INTEGER, name TEXT, PRIMARY KEY (id_client, id))",
		"CREATE TABLE loc_types (id_client INTEGER, id INTEGER, name TEXT, PRIMARY KEY (id_client, id))",
		"CREATE TABLE networks (id_proj INTEGER, id INTEGER, name TEXT, PRIMARY KEY (id_proj, id))",
		"CREATE TABLE network_rules (id_proj INTEGER, id_network INTEGER, id_product INTEGER)",
		"CREATE TABLE distributors (id_proj INTEGER, id INTEGER, name TEXT, PRIMARY KEY (id_proj, id))",
		"CREATE TABLE projects (id INTEGER PRIMARY KEY, name TEXT, id_client INTEGER, options TEXT, fields TEXT)",
		"CREATE TABLE localizations (id_proj INTEGER, id INTEGER, name TEXT, id_client INTEGER, user_id INTEGER, id_city INTEGER,"
				+ " city TEXT, street TEXT, street_no TEXT, flat_no TEXT, zipcode TEXT, phone TEXT, email TEXT, note TEXT,"
				+ " description TEXT, taxno TEXT, out_of_plan INTEGER, delayed_payments INTEGER, history_synced INTEGER DEFAULT 0,"
				+ " id_localization_type INTEGER, id_localization_category INTEGER, id_network INTEGER, id_province INTEGER,"
				+ " id_subprovince INTEGER, id_region INTEGER, id_subregion INTEGER, client_localization_number TEXT,"
				+ " inv_name TEXT, inv_street TEXT, inv_street_no TEXT, inv_flat_no TEXT, inv_zipcode TEXT, inv_city INTEGER,"
				+ " inv_city_name TEXT, uuid TEXT, contact_person TEXT, PRIMARY KEY (id_proj, id))",
		"CREATE TABLE products (id_proj INTEGER, id INTEGER, id_report INTEGER DEFAULT 0, name TEXT, ean TEXT, base_price REAL,"
				+ " vat INTEGER, id_unit INTEGER, description TEXT, trademark TEXT, category TEXT, marked INTEGER, img TEXT,"
				+ " PRIMARY KEY (id_proj, id, id_report))",
		"CREATE TABLE gratis (id_proj INTEGER, id INTEGER, id_report INTEGER DEFAULT 0, name TEXT, PRIMARY KEY (id_proj, id, id_report))",
		"CREATE TABLE pos (id_proj INTEGER, id INTEGER, id_report INTEGER DEFAULT 0, name TEXT, PRIMARY KEY (id_proj, id, id_report))",
		"CREATE TABLE store (id_proj INTEGER, kind INTEGER, id_item INTEGER, qty INTEGER, PRIMARY KEY (id_proj, kind, id_item))",
		"CREATE TABLE rabats (id_proj INTEGER, level TEXT, percent REAL, r_type INTEGER)",
		"CREATE TABLE promos (id_proj INTEGER, id INTEGER, name TEXT)",
		"CREATE TABLE questions (id_proj INTEGER, id INTEGER, id_report INTEGER DEFAULT 0, name TEXT, type INTEGER,"
				+ " question_for INTEGER, id_client INTEGER, min INTEGER, max INTEGER, min_length INTEGER, max_length INTEGER,"
				+ " default_value_num INTEGER, default_value_text TEXT, marked INTEGER, required INTEGER, copy_answer INTEGER,"
				+ " read_only INTEGER, id_group INTEGER, name_group TEXT, id_question_top INTEGER, id_answer_top INTEGER,"
				+ " ean TEXT, ord INTEGER, PRIMARY KEY (id_proj, id, id_report))",
		"CREATE TABLE question_options (id_proj INTEGER, id_question INTEGER, id INTEGER, name TEXT, ord INTEGER,"
				+ " PRIMARY KEY (id_proj, id_question, id))",
		"CREATE TABLE initial_answers (id_proj INTEGER, id_question INTEGER, id_localization INTEGER, answer_num INTEGER,"
				+ " answer_text TEXT, PRIMARY KEY (id_proj, id_question, id_localization))",
		"CREATE TABLE answers (id_proj INTEGER, id_loc INTEGER, id_report INTEGER, form INTEGER, id_item INTEGER,"
				+ " id_question INTEGER, answer_num INTEGER, answer_text TEXT,"
				+ " PRIMARY KEY (id_proj, id_loc, id_report, form, id_item, id_question))",
		"CREATE TABLE reports (_id INTEGER PRIMARY KEY AUTOINCREMENT, id_proj INTEGER, id_loc INTEGER, id_report INTEGER,"
				+ " uuid TEXT, status INTEGER DEFAULT 0, unvalidated INTEGER DEFAULT 0, to_correct INTEGER DEFAULT 0,"
				+ " need_update INTEGER DEFAULT 0, note TEXT, date INTEGER, start_date INTEGER, edit_date INTEGER,"
				+ " start_lat REAL, start_lon REAL, start_acc REAL, start_from_gps INTEGER, end_date INTEGER, end_lat REAL,"
				+ " end_lon REAL, end_acc REAL, end_from_gps INTEGER, no_gps_msg INTEGER DEFAULT 0, wz_gratis_no_full TEXT,"
				+ " wz_pos_no_full TEXT, wz_gratis_print_count INTEGER DEFAULT 0, wz_pos_print_count INTEGER DEFAULT 0,"
				+ " UNIQUE (id_proj, id_loc, id_report))",
		"CREATE TABLE planned (id_proj INTEGER, id_loc INTEGER, id_report INTEGER, date INTEGER, note TEXT)",
		"CREATE TABLE photos (_id INTEGER PRIMARY KEY AUTOINCREMENT, id_proj INTEGER, id_loc INTEGER, id_report INTEGER,"
				+ " collection TEXT, path TEXT, description TEXT, from_camera INTEGER, original INTEGER, latitude REAL, longitude REAL)",
		"CREATE TABLE documents (type INTEGER, number INTEGER, number_full TEXT, id_proj INTEGER, id_loc INTEGER,"
				+ " id_report INTEGER, draw_date INTEGER, sell_date INTEGER, payment_date INTEGER, creation_date INTEGER,"
				+ " payment_way INTEGER, payment_term INTEGER, shop_edited INTEGER, status INTEGER, discount_rate INTEGER,"
				+ " net TEXT, gross TEXT, inv_name TEXT, inv_street TEXT, inv_street_no TEXT, inv_flat_no TEXT, inv_zipcode TEXT,"
				+ " inv_city INTEGER, inv_city_name TEXT, tax_no TEXT, PRIMARY KEY (type, number))",
		"CREATE TABLE document_lines (type INTEGER, number INTEGER, id_proj INTEGER, product_id INTEGER, name TEXT,"
				+ " unit_id INTEGER, unit_name TEXT, qty INTEGER, vat_rate INTEGER, base_price TEXT, discount_price TEXT,"
				+ " netto_base TEXT, netto_discount TEXT, brutto_base TEXT, brutto_discount TEXT,"
				+ " PRIMARY KEY (type, number, product_id))",
		"CREATE TABLE document_lines_temp (id_proj INTEGER, product_id INTEGER, qty INTEGER, base_price TEXT,"
				+ " discount_price TEXT, netto_base TEXT, netto_discount TEXT, brutto_base TEXT, brutto_discount TEXT,"
				+ " PRIMARY KEY (id_proj, product_id))",
		"CREATE TABLE orders (_id INTEGER PRIMARY KEY AUTOINCREMENT, id_proj INTEGER, id_loc INTEGER, id_report INTEGER,"
				+ " id_distrib INTEGER, email INTEGER, notes TEXT, discount INTEGER)",
		"CREATE TABLE order_lines (id_order INTEGER, product_id INTEGER, name TEXT, unit TEXT, unit_id INTEGER, qty INTEGER,"
				+ " base_price REAL, tax REAL, discount INTEGER)",
		"CREATE TABLE past_orders (id_proj INTEGER, id_loc INTEGER, order_number TEXT, order_date TEXT, company TEXT,"
				+ " notes TEXT, email INTEGER)",
		"CREATE TABLE past_documents (id_proj INTEGER, id_loc INTEGER, type INTEGER, number_full TEXT, date TEXT, gross TEXT)",
		"CREATE TABLE past_lines (owner TEXT, type INTEGER, product_id INTEGER, product_name TEXT, unit_name TEXT,"
				+ " qty INTEGER, vat_rate INTEGER, discount_price TEXT, netto_discount TEXT, brutto_discount TEXT)",
		"CREATE TABLE messages (id_messenger INTEGER PRIMARY KEY, id_messenger_targets INTEGER, um_subject TEXT,"
				+ " um_content TEXT, um_username TEXT, um_confirm INTEGER, um_shown INTEGER DEFAULT 0)",
		"CREATE TABLE targets (id_project INTEGER, tar_name TEXT, tar_total TEXT, tar_target TEXT, tar_percent TEXT,"
				+ " tar_percent_val REAL, tar_expected_val REAL, tar_message TEXT, tar_d_value TEXT, tar_d_exp TEXT,"
				+ " tar_d_ok INTEGER, tar_d_range_comp INTEGER, tar_w_value TEXT, tar_w_ok INTEGER, tar_w_range_comp INTEGER,"
				+ " tar_m_value TEXT, tar_m_ok INTEGER, tar_m_range_comp INTEGER)",
		"CREATE TABLE targets_message (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg TEXT, date TEXT, days_passed INTEGER,"
				+ " days_total INTEGER, shown INTEGER DEFAULT 0)",
		"CREATE TABLE worktimes (date TEXT, hours TEXT)",
		"CREATE TABLE user_files (name TEXT, url TEXT)",
	};

	/**
	 * Columns of every question cursor that FormLoader reads; %s are the answer columns. A question
	 * without a default gets -1, which FormLoader reads as no answer (0 is an answer to a number).
	 */
	private static final String QUESTION_COLUMNS = "q.id AS _id, q.name AS name, q.type AS type, %s AS answer_text,"
			+ " %s AS answer_num, q.id_question_top AS top_question_id, q.id_answer_top AS top_answer_id, q.min AS min,"
			+ " q.max AS max, q.min_length AS min_length, q.max_length AS max_length,"
			+ " COALESCE(q.default_value_num, -1) AS default_value_num, q.default_value_text AS default_value_text, q.marked AS marked,"
			+ " q.required AS required, q.copy_answer AS copy_answer, q.read_only AS read_only, q.ord AS ord";

	/** The built-in quantity question of an item (-4, -5, -6, the first argument); %s are the answer columns. */
	private static final String QTY_QUESTION_COLUMNS = "CAST(? AS INTEGER) AS _id, '" + QTY_QUESTION_NAME + "' AS name, "
			+ Question.QUESTION_TYPE_NUMERIC_INCR_DECR + " AS type, %s AS answer_text, %s AS answer_num,"
			+ " NULL AS top_question_id, NULL AS top_answer_id, 0 AS min, 0 AS max, 0 AS min_length, 0 AS max_length,"
			+ " -1 AS default_value_num, NULL AS default_value_text, 0 AS marked, 0 AS required, 0 AS copy_answer,"
			+ " 0 AS read_only, -1 AS ord";

	/** Shop columns of the list cursors: _id is the localization id. */
	private static final String LOC_LIST_COLUMNS = "l.id AS _id, l.name AS location, COALESCE(t.name, l.city) AS town,"
			+ " l.street AS street, l.street_no AS street_no, l.flat_no AS flat_no";

	/**
	 * Owns the database file; open asks it for the writable database.
	 */
	private final Helper mHelper;
	/**
	 * Null until open is called. Every other method uses it, so nothing may run before open.
	 */
	private SQLiteDatabase mDb;
	/**
	 * Serialises ProjectOptions and ProjectField[] to JSON in insertProjects and parses them back
	 * in project().
	 */
	private final Gson mGson = new Gson();

	/**
	 * Only builds the helper. The file is not opened or created until open.
	 */
	public DBAdapter(Context context) {
		mHelper = new Helper(context);
	}

	/**
	 * Creates the schema on first use and rebuilds it on a version change. It never migrates old
	 * rows.
	 */
	private static class Helper extends SQLiteOpenHelper {
		Helper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		/**
		 * Runs once, when the database file does not exist yet, and executes the statements of
		 * SCHEMA in array order.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			for (String sql : SCHEMA)
				db.execSQL(sql);
		}

		/**
		 * Table names come from the current SCHEMA. A table no longer listed there is not dropped;
		 * a listed one that is missing is skipped by IF EXISTS.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			for (String table : tableNames())
				db.execSQL("DROP TABLE IF EXISTS " + table);
			onCreate(db);
		}
	}

	/**
	 * Splitting "CREATE TABLE log (_id ..." on spaces gives ["CREATE", "TABLE", "log", "(_id",
	 * ...], so index 2 is the table name. The result follows the SCHEMA order.
	 */
	private static List<String> tableNames() {
		List<String> names = new ArrayList<String>();
		for (String sql : SCHEMA)
			names.add(sql.split(" ")[2]);
		return names;
	}

	//------------------------------------------------------------------ lifecycle

	public synchronized DBAdapter open() throws SQLException {
		// getWritableDatabase creates the file through Helper.onCreate, or upgrades it through
		// onUpgrade, on first call. Returning this allows new DBAdapter(ctx).open().
		mDb = mHelper.getWritableDatabase();
		return this;
	}

	/**
	 * True when SQLite finds the file sound and every table of the schema exists.
	 */
	public synchronized boolean checkIntegrity() {
		try {
			Cursor c = mDb.rawQuery("PRAGMA integrity_check", null);
			boolean ok = c.moveToFirst() && "ok".equalsIgnoreCase(c.getString(0));
			c.close();
			for (String table : tableNames()) {
				if (!ok)
					break;
				c = mDb.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{table});
				// Each schema table must appear exactly once in sqlite_master. The loop stops at
				// the first failure, and any exception, for example from a damaged file, yields
				// false.
				ok = c.getCount() == 1;
				c.close();
			}
			return ok;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Recreates every table except the log, so that the entry about the clearing survives.
	 */
	public synchronized void clearDatabase() {
		// All tables are dropped and recreated in one transaction, so a failure halfway leaves the
		// old tables. Recreating, rather than deleting rows, also applies the current SCHEMA
		// definitions.
		mDb.beginTransaction();
		try {
			for (String sql : SCHEMA) {
				String table = sql.split(" ")[2];
				if (table.equals("log"))
					continue;
				mDb.execSQL("DROP TABLE IF EXISTS " + table);
				mDb.execSQL(sql);
			}
			// Removing the prefix turns SCHEMA[0] into "CREATE TABLE IF NOT EXISTS log (...)". The
			// log is built only if it is missing, and existing entries stay.
			mDb.execSQL("CREATE TABLE IF NOT EXISTS " + SCHEMA[0].substring("CREATE TABLE ".length()));
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
	}

	/**
	 * What the user gathered in the previous session: reports, answers, photos, documents, orders
	 * and the snapshots of reports to correct.
	 */
	public synchronized void deleteAllUserGatheredData() {
		mDb.beginTransaction();
		try {
			for (String table : USER_GATHERED_TABLES)
				mDb.delete(table, null, null);
			// Only report snapshots (id_report > 0) go. Catalogue rows with id_report 0 stay, so
			// the next visit still has its questions and items.
			for (String table : new String[]{"questions", "products", "gratis", "pos"})
				mDb.delete(table, "id_report > 0", null);
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
	}

	/**
	 * Another user logs on: everything but the log and the dictionaries goes.
	 */
	public synchronized void deleteAllUserData() {
		mDb.beginTransaction();
		try {
			// Rows are deleted, tables are not dropped. The log and the dictionaries keep their
			// rows, including towns the user typed in with negative ids.
			List<String> keep = new ArrayList<String>();
			keep.add("log");
			for (String t : DICTIONARY_TABLES)
				keep.add(t);
			for (String table : tableNames()) {
				if (!keep.contains(table))
					mDb.delete(table, null, null);
			}
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
	}

	//------------------------------------------------------------------ log

	public synchronized void log(int type) {
		// Same as log(type, text) with a NULL text column.
		log(type, null);
	}

	/**
	 * Never throws: it is called from catch blocks.
	 */
	public synchronized void log(int type, String text) {
		// Every exception is swallowed, including one thrown before open while mDb is null, so a
		// failing log write never replaces the error being logged.
		try {
			ContentValues cv = new ContentValues();
			cv.put("type", type);
			// Times are Unix seconds in an int, the unit that deleteOldLogEntries and
			// getLogEntriesSince compare against.
			cv.put("time", (int) (System.currentTimeMillis() / 1000));
			cv.put("text", text);
			mDb.insert("log", null, cv);
		} catch (Exception e) {
		}
	}

	public synchronized void logErr(String text) {
		log(LogEntry.TYPE_ERROR, text);
	}

	/**
	 * Keeps the entries of the days that SendLogActivity sends.
	 */
	public synchronized void deleteOldLogEntries() {
		// The cut-off is now minus LOG_FOR_LAST_DAYS days in seconds; for example, 3 days gives
		// now - 259200. Entries at or after the cut-off stay.
		int limit = (int) (System.currentTimeMillis() / 1000) - SendLogActivity.LOG_FOR_LAST_DAYS * 24 * 3600;
		mDb.delete("log", "time < ?", new String[]{"" + limit});
	}

	public synchronized Cursor getLogEntriesSince(int time) {
		// The bound is inclusive (time >= since) and rows come in insertion order. The caller must
		// close the cursor.
		return mDb.rawQuery("SELECT _id, type, time, text FROM log WHERE time >= ? ORDER BY _id", new String[]{"" + time});
	}

	//------------------------------------------------------------------ dictionaries

	public synchronized void insertFields(Field[] fields) {
		// nn turns a null array into an empty one, so a null download stores nothing. Rows are
		// replaced by code_name, not in a transaction.
		for (Field f : nn(fields, new Field[0])) {
			ContentValues cv = new ContentValues();
			cv.put("code_name", f.code_name);
			cv.put("name", f.name);
			mDb.insertWithOnConflict("fields", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		}
	}

	public synchronized Field getField(String codeName) {
		// Returns null when the code name is unknown.
		Cursor c = mDb.rawQuery("SELECT code_name, name FROM fields WHERE code_name = ?", new String[]{codeName});
		Field f = null;
		if (c.moveToFirst()) {
			f = new Field();
			f.code_name = c.getString(0);
			f.name = c.getString(1);
		}
		c.close();
		return f;
	}

	/**
	 * Not synchronized itself: it is reached only through synchronized callers. The single
	 * transaction makes a large batch one write, and a failure rolls back the whole batch.
	 */
	private void insertEntities(String table, BasicEntity[] entities) {
		mDb.beginTransaction();
		try {
			for (BasicEntity e : nn(entities, new BasicEntity[0])) {
				ContentValues cv = new ContentValues();
				cv.put("id", e.id);
				cv.put("name", e.name);
				mDb.insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
			}
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
	}

	public synchronized void insertTowns(BasicEntity[] towns) {
		insertEntities("towns", towns);
	}

	public synchronized BasicEntity getTown(int id) {
		// entity returns null when no row matches and closes the cursor in both cases.
		return entity(mDb.rawQuery("SELECT id, name FROM towns WHERE id = ?", new String[]{"" + id}));
	}

	public synchronized BasicEntity getTown(String name) {
		// COLLATE NOCASE makes the match case-insensitive, which SQLite applies to ASCII letters
		// only.
		return entity(mDb.rawQuery("SELECT id, name FROM towns WHERE name = ? COLLATE NOCASE", new String[]{name}));
	}

	public synchronized BasicEntity[] getTownsLike(String part) {
		// The match is by prefix, through the trailing %. LIKE in SQLite ignores ASCII case, and a
		// % or _ typed in part acts as a wildcard.
		Cursor c = mDb.rawQuery("SELECT id, name FROM towns WHERE name LIKE ? ORDER BY name", new String[]{part + "%"});
		BasicEntity[] towns = new BasicEntity[c.getCount()];
		for (int i = 0; c.moveToNext(); i++)
			towns[i] = new BasicEntity(c.getInt(0), c.getString(1));
		c.close();
		return towns;
	}

	/**
	 * A town typed in by the user gets a negative id, below every id in use.
	 */
	public synchronized void createTown(BasicEntity town) {
		// The inner MIN finds the lowest id, and the outer MIN caps it at 0. With ids {5, -2} the
		// result is MIN(-2, 0) - 1 = -3. With ids {5, 9} it is MIN(5, 0) - 1 = -1.
		Cursor c = mDb.rawQuery("SELECT MIN(MIN(id), 0) - 1 FROM towns", null);
		c.moveToFirst();
		// On an empty table MIN(id) is NULL, so the whole expression is NULL, and the first
		// typed-in town gets -1.
		int id = c.isNull(0) ? -1 : c.getInt(0);
		c.close();
		town.id = id;
		ContentValues cv = new ContentValues();
		cv.put("id", id);
		cv.put("name", town.name);
		// The id is written back into the passed object. insertOrThrow throws if the id is somehow
		// taken.
		mDb.insertOrThrow("towns", null, cv);
	}

	/**
	 * Reads the first row as id and name, or returns null, and always closes the cursor it is
	 * given.
	 */
	private BasicEntity entity(Cursor c) {
		BasicEntity e = null;
		if (c.moveToFirst())
			e = new BasicEntity(c.getInt(0), c.getString(1));
		c.close();
		return e;
	}

	/**
	 * Spinner cursors start with a "none" row of _id 0.
	 */
	private Cursor spinnerCursor(String from, String where, String[] args) {
		// The "-" row has o = 0, so it sorts before every real row (o = 1), which then sort by
		// name. The where text is spliced into the SQL, so callers pass values only through args;
		// "1" selects all rows.
		return mDb.rawQuery("SELECT 0 AS _id, '-' AS name, 0 AS o UNION ALL SELECT id AS _id, name, 1 AS o FROM " + from
				+ " WHERE " + where + " ORDER BY o, name", args);
	}

	public synchronized void insertProvinces(BasicEntity[] provinces) {
		insertEntities("provinces", provinces);
	}

	public synchronized Cursor getProvincesCursor() {
		return spinnerCursor("provinces", "1", null);
	}

	public synchronized void insertSubprovinces(Subprovince[] subprovinces) {
		// Rows are replaced by id and never deleted, so subprovinces missing from a later download
		// stay.
		for (Subprovince s : nn(subprovinces, new Subprovince[0])) {
			ContentValues cv = new ContentValues();
			cv.put("id", s.id);
			cv.put("name", s.name);
			cv.put("id_province", s.id_province);
			mDb.insertWithOnConflict("subprovinces", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		}
	}

	public synchronized Cursor getSubprovincesCursor(int provinceId) {
		return spinnerCursor("subprovinces", "id_province = ?", new String[]{"" + provinceId});
	}

	public synchronized void insertUnits(BasicEntity[] units) {
		insertEntities("units", units);
	}

	public synchronized void insertLocCats(BasicEntity[] cats) {
		insertEntities("loc_cats", cats);
	}

	public synchronized Cursor getLocCatsCursor() {
		return spinnerCursor("loc_cats", "1", null);
	}

	public synchronized void insertClients(Client[] clients) {
		for (Client c : nn(clients, new Client[0])) {
			ContentValues cv = new ContentValues();
			cv.put("id", c.id);
			cv.put("name", c.name);
			mDb.insertWithOnConflict("clients", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		}
	}

	/**
	 * Replaces the entries of one owner (client or project) in a dictionary table.
	 */
	private void insertOwnedEntities(String table, String ownerColumn, int ownerId, BasicEntity[] entities) {
		// All of the owner's rows are deleted first, so an id missing from the new array
		// disappears, and a null array clears the owner. Other owners' rows are untouched.
		mDb.delete(table, ownerColumn + " = ?", new String[]{"" + ownerId});
		for (BasicEntity e : nn(entities, new BasicEntity[0])) {
			ContentValues cv = new ContentValues();
			cv.put(ownerColumn, ownerId);
			cv.put("id", e.id);
			cv.put("name", e.name);
			mDb.insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		}
	}

	public synchronized void insertRegions(int clientId, BasicEntity[] regions) {
		insertOwnedEntities("regions", "id_client", clientId, regions);
	}

	public synchronized Cursor getRegionsCursor(int clientId) {
		return spinnerCursor("regions", "id_client = ?", new String[]{"" + clientId});
	}

	public synchronized boolean regionExists(int clientId, int regionId) {
		// exists returns true as soon as the cursor has any row.
		return exists("SELECT 1 FROM regions WHERE id_client = ? AND id = ?", clientId, regionId);
	}

	public synchronized void insertSubregions(int clientId, Client.Subregion[] subregions) {
		// Follows the insertOwnedEntities pattern, plus id_region, which getSubregionsCursor
		// filters on.
		mDb.delete("subregions", "id_client = ?", new String[]{"" + clientId});
		for (Client.Subregion s : nn(subregions, new Client.Subregion[0])) {
			ContentValues cv = new ContentValues();
			cv.put("id_client", clientId);
			cv.put("id", s.id);
			cv.put("id_region", s.id_region);
			cv.put("name", s.name);
			mDb.insertWithOnConflict("subregions", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		}
	}

	public synchronized Cursor getSubregionsCursor(int clientId, int regionId) {
		return spinnerCursor("subregions", "id_client = ? AND id_region = ?", new String[]{"" + clientId, "" + regionId});
	}

	public synchronized boolean subregionExists(int clientId, int regionId, int subregionId) {
		return exists("SELECT 1 FROM subregions WHERE id_client = ? AND id_region = ? AND id = ?", clientId, regionId, subregionId);
	}

	public synchronized void insertLocalizationTypes(int clientId, BasicEntity[] types) {
		insertOwnedEntities("loc_types", "id_client", clientId, types);
	}

	public synchronized Cursor getLocalizationTypesCursor(int clientId) {
		return spinnerCursor("loc_types", "id_client = ?", new String[]{"" + clientId});
	}

	public synchronized boolean localizationTypeExists(int clientId, int typeId) {
		return exists("SELECT 1 FROM loc_types WHERE id_client = ? AND id = ?", clientId, typeId);
	}

	public synchronized void insertNetworks(int projectId, BasicEntity[] networks) {
		insertOwnedEntities("networks", "id_proj", projectId, networks);
	}

	public synchronized Cursor getNetworksCursor(int projectId) {
		return spinnerCursor("networks", "id_proj = ?", new String[]{"" + projectId});
	}

	public synchronized boolean networkExists(int projectId, int networkId) {
		return exists("SELECT 1 FROM networks WHERE id_proj = ? AND id = ?", projectId, networkId);
	}

	public synchronized void insertNetworkRules(int projectId, NetworkRule[] rules) {
		// network_rules has no key, so deleting the project's rules first is what keeps a second
		// download from doubling them.
		mDb.delete("network_rules", "id_proj = ?", new String[]{"" + projectId});
		for (NetworkRule r : nn(rules, new NetworkRule[0])) {
			ContentValues cv = new ContentValues();
			cv.put("id_proj", projectId);
			cv.put("id_network", r.id_network);
			cv.put("id_product", r.id_product);
			mDb.insert("network_rules", null, cv);
		}
	}

	public synchronized void insertDistributors(int projectId, BasicEntity[] distributors) {
		insertOwnedEntities("distributors", "id_proj", projectId, distributors);
	}

	//------------------------------------------------------------------ projects

	/**
	 * Replaces the user's projects. Options and fields are stored whole, as JSON.
	 */
	public synchronized void insertProjects(Project[] projects) {
		// Delete and insert run in one transaction, so a failing insert rolls back and the old
		// projects stay. The array must be non-null.
		mDb.beginTransaction();
		try {
			mDb.delete("projects", null, null);
			// Insertion order becomes rowid order, which getProjects returns as the project order.
			for (Project p : projects) {
				ContentValues cv = new ContentValues();
				cv.put("id", p.id);
				cv.put("name", p.name);
				cv.put("id_client", p.id_client);
				cv.put("options", mGson.toJson(p.options));
				cv.put("fields", mGson.toJson(p.fields));
				mDb.insertOrThrow("projects", null, cv);
			}
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
	}

	public synchronized Project[] getProjects() {
		// Rows come back in the order insertProjects stored them.
		Cursor c = mDb.rawQuery("SELECT id, name, id_client, options, fields FROM projects ORDER BY rowid", null);
		Project[] projects = new Project[c.getCount()];
		for (int i = 0; c.moveToNext(); i++)
			projects[i] = project(c);
		c.close();
		return projects;
	}

	public synchronized Project getProject(int id) {
		Cursor c = mDb.rawQuery("SELECT id, name, id_client, options, fields FROM projects WHERE id = ?", new String[]{"" + id});
		// Returns null for an unknown id.
		Project p = c.moveToFirst() ? project(c) : null;
		c.close();
		return p;
	}

	private Project project(Cursor c) {
		// A stored JSON text of "null" parses to null, so options or fields can be null; callers
		// such as getProjectIdsWithPromoEnabled check p.options.
		return new Project(c.getInt(0), c.getString(1), c.getInt(2),
				mGson.fromJson(c.getString(3), ProjectOptions.class), mGson.fromJson(c.getString(4), ProjectField[].class));
	}

	/**
	 * Loads and parses every project's JSON on each call.
	 */
	public synchronized Integer[] getProjectIdsWithPromoEnabled() {
		List<Integer> ids = new ArrayList<Integer>();
		for (Project p : getProjects()) {
			if (p.options != null && p.options.hasPromo)
				ids.add(p.id);
		}
		return ids.toArray(new Integer[0]);
	}

	/**
	 * Stops at the first project with the option set.
	 */
	public synchronized boolean hasAnyProjectKilometersStartEnabled() {
		for (Project p : getProjects()) {
			if (p.options != null && p.options.hasKilometersStart)
				return true;
		}
		return false;
	}

	//------------------------------------------------------------------ localizations

	private static final String[] LOC_TEXT_COLUMNS = {"name", "city", "street", "street_no", "flat_no", "zipcode", "phone",
			"email", "note", "description", "taxno", "client_localization_number", "inv_name", "inv_street", "inv_street_no",
			"inv_flat_no", "inv_zipcode", "inv_city_name", "uuid", "contact_person"};

	/**
	 * id_proj and id_client come from the parameters, not from the Localization object, so one
	 * object can be stored under several projects.
	 */
	private ContentValues localizationValues(int projectId, int clientId, Localization l) {
		ContentValues cv = new ContentValues();
		cv.put("id_proj", projectId);
		cv.put("id", l.id);
		cv.put("id_client", clientId);
		cv.put("user_id", l.user_id);
		cv.put("id_city", l.id_city);
		// The order must match LOC_TEXT_COLUMNS index by index: texts[i] is stored in
		// LOC_TEXT_COLUMNS[i].
		String[] texts = {l.name, l.city, l.street, l.street_no, l.flat_no, l.zipcode, l.phone, l.email, l.note,
				l.description, l.taxno, l.client_localization_number, l.inv_name, l.inv_street, l.inv_street_no,
				l.inv_flat_no, l.inv_zipcode, l.inv_city_name, l.uuid, l.contact_person};
		for (int i = 0; i < texts.length; i++)
			cv.put(LOC_TEXT_COLUMNS[i], texts[i]);
		cv.put("out_of_plan", l.out_of_plan);
		cv.put("delayed_payments", l.delayed_payments);
		cv.put("history_synced", l.history_synced ? 1 : 0);
		cv.put("id_localization_type", l.id_localization_type);
		cv.put("id_localization_category", l.id_localization_category);
		cv.put("id_network", l.id_network);
		cv.put("id_province", l.id_province);
		cv.put("id_subprovince", l.id_subprovince);
		cv.put("id_region", l.id_region);
		cv.put("id_subregion", l.id_subregion);
		cv.put("inv_city", l.inv_city);
		return cv;
	}

	/**
	 * REPLACE on (id_proj, id) rewrites the whole row, so history_synced is also taken from the
	 * incoming object.
	 */
	public synchronized void insertLocalizations(int projectId, int clientId, Localization[] localizations) {
		mDb.beginTransaction();
		try {
			for (Localization l : nn(localizations, new Localization[0]))
				mDb.insertWithOnConflict("localizations", null, localizationValues(projectId, clientId, l), SQLiteDatabase.CONFLICT_REPLACE);
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
	}

	/**
	 * The localization with the names of its town, province, region and so on. A null project
	 * takes the localization from any project.
	 */
	public synchronized Localization getLocalization(Integer projectId, int locId) {
		// LEFT JOINs keep the localization when a dictionary entry is missing; that name is then
		// null. Region, subregion and type are matched within the localization's client, and the
		// network within its project.
		String sql = "SELECT l.*, COALESCE(t.name, l.city) AS town_name, pr.name AS province_name, sp.name AS subprovince_name,"
				+ " r.name AS region_name, sr.name AS subregion_name, n.name AS network_name, lt.name AS loc_type_name,"
				+ " lc.name AS loc_cat_name FROM localizations l"
				+ " LEFT JOIN towns t ON t.id = l.id_city"
				+ " LEFT JOIN provinces pr ON pr.id = l.id_province"
				+ " LEFT JOIN subprovinces sp ON sp.id = l.id_subprovince"
				+ " LEFT JOIN regions r ON r.id_client = l.id_client AND r.id = l.id_region"
				+ " LEFT JOIN subregions sr ON sr.id_client = l.id_client AND sr.id = l.id_subregion"
				+ " LEFT JOIN networks n ON n.id_proj = l.id_proj AND n.id = l.id_network"
				+ " LEFT JOIN loc_types lt ON lt.id_client = l.id_client AND lt.id = l.id_localization_type"
				+ " LEFT JOIN loc_cats lc ON lc.id = l.id_localization_category"
				+ " WHERE l.id = ?" + (projectId != null ? " AND l.id_proj = ?" : "") + " LIMIT 1";
		// The arguments follow the placeholders: locId for l.id first, then projectId if given.
		// With no project, LIMIT 1 returns one of the localization's rows.
		Cursor c = mDb.rawQuery(sql, projectId != null ? new String[]{"" + locId, "" + projectId} : new String[]{"" + locId});
		Localization l = null;
		if (c.moveToFirst()) {
			l = new Localization();
			l.id = c.getInt(c.getColumnIndex("id"));
			l.id_proj = c.getInt(c.getColumnIndex("id_proj"));
			l.id_client = c.getInt(c.getColumnIndex("id_client"));
			l.user_id = c.getInt(c.getColumnIndex("user_id"));
			l.id_city = c.getInt(c.getColumnIndex("id_city"));
			l.name = str(c, "name");
			l.street = str(c, "street");
			l.street_no = str(c, "street_no");
			l.flat_no = str(c, "flat_no");
			l.zipcode = str(c, "zipcode");
			l.phone = str(c, "phone");
			l.email = str(c, "email");
			l.note = str(c, "note");
			l.description = str(c, "description");
			l.taxno = str(c, "taxno");
			l.client_localization_number = str(c, "client_localization_number");
			l.inv_name = str(c, "inv_name");
			l.inv_street = str(c, "inv_street");
			l.inv_street_no = str(c, "inv_street_no");
			l.inv_flat_no = str(c, "inv_flat_no");
			l.inv_zipcode = str(c, "inv_zipcode");
			l.inv_city = c.getInt(c.getColumnIndex("inv_city"));
			l.inv_city_name = str(c, "inv_city_name");
			l.uuid = str(c, "uuid");
			l.contact_person = str(c, "contact_person");
			l.out_of_plan = c.getInt(c.getColumnIndex("out_of_plan"));
			l.delayed_payments = c.getInt(c.getColumnIndex("delayed_payments"));
			l.history_synced = c.getInt(c.getColumnIndex("history_synced")) > 0;
			l.id_localization_type = c.getInt(c.getColumnIndex("id_localization_type"));
			l.id_localization_category = c.getInt(c.getColumnIndex("id_localization_category"));
			l.id_network = c.getInt(c.getColumnIndex("id_network"));
			l.id_province = c.getInt(c.getColumnIndex("id_province"));
			l.id_subprovince = c.getInt(c.getColumnIndex("id_subprovince"));
			l.id_region = c.getInt(c.getColumnIndex("id_region"));
			l.id_subregion = c.getInt(c.getColumnIndex("id_subregion"));
			// city is filled with the resolved town name when the town is known, and otherwise
			// with the free-text city column.
			l.city = str(c, "town_name");
			l.province = str(c, "province_name");
			l.subprovince = str(c, "subprovince_name");
			l.region = str(c, "region_name");
			l.subregion = str(c, "subregion_name");
			l.network = str(c, "network_name");
			l.localization_type = str(c, "loc_type_name");
			l.localization_category = str(c, "loc_cat_name");
		}
		c.close();
		return l;
	}

	/**
	 * Stores the localization in the project and returns its id. A new one (id 0) gets the next
	 * negative id and a uuid, so that the server can tell it from its own shops; a localization
	 * that has an id keeps it, also in other projects.
	 */
	public synchronized int createUpdateLocalization(int projectId, int clientId, Localization loc) {
		if (loc.id == 0) {
			Cursor c = mDb.rawQuery("SELECT MIN(id) FROM localizations", null);
			int min = c.moveToFirst() && !c.isNull(0) ? c.getInt(0) : 0;
			c.close();
			// The new id goes below both the lowest id in the table and the lowest id the app has
			// handed out. With a table minimum of -3 and an App minimum of -5, the new id is
			// min(-3, -5, 0) - 1 = -6. An empty table gives 0 in place of MIN(id).
			int newId = Math.min(Math.min(min, App.getMinimalLocalizationId()), 0) - 1;
			// Recording the new minimum in App keeps ids from being reused even after the
			// localization rows are deleted.
			App.setMinimalLocalizationId(newId);
			loc.id = newId;
			loc.uuid = UUID.randomUUID().toString();
		}
		// REPLACE on (id_proj, id) overwrites an existing row of this project. Rows of the same id
		// in other projects are untouched.
		mDb.insertWithOnConflict("localizations", null, localizationValues(projectId, clientId, loc), SQLiteDatabase.CONFLICT_REPLACE);
		return loc.id;
	}

	public synchronized void updateLocalization(int projectId, Localization loc) {
		// Unlike createUpdateLocalization, the client comes from the object, loc.id_client.
		ContentValues cv = localizationValues(projectId, loc.id_client, loc);
		// Zero updated rows means the localization is not in this project, which is reported as an
		// SQLException.
		if (mDb.update("localizations", cv, "id_proj = ? AND id = ?", new String[]{"" + projectId, "" + loc.id}) != 1)
			throw new SQLException("Brak lokalizacji " + loc.id + " w projekcie " + projectId);
	}

	/**
	 * Ids of the projects that hold the localization; with excludeSelected the selected project is
	 * left out.
	 */
	public synchronized int[] getProjectsWithLocalization(int locId, boolean excludeSelected) {
		// With excludeSelected the extra placeholder takes App.getSelectedProjectId(). Ids come
		// back in ascending order.
		Cursor c = mDb.rawQuery("SELECT id_proj FROM localizations WHERE id = ?" + (excludeSelected ? " AND id_proj != ?" : "")
				+ " ORDER BY id_proj", excludeSelected ? new String[]{"" + locId, "" + App.getSelectedProjectId()} : new String[]{"" + locId});
		int[] ids = new int[c.getCount()];
		for (int i = 0; c.moveToNext(); i++)
			ids[i] = c.getInt(0);
		c.close();
		return ids;
	}

	public synchronized Localization[] getLocalizationsNeedingHistorySync() {
		// Only id and id_proj are filled, the two values the history download needs.
		Cursor c = mDb.rawQuery("SELECT id, id_proj FROM localizations WHERE history_synced = 0", null);
		Localization[] locs = new Localization[c.getCount()];
		for (int i = 0; c.moveToNext(); i++) {
			locs[i] = new Localization();
			locs[i].id = c.getInt(0);
			locs[i].id_proj = c.getInt(1);
		}
		c.close();
		return locs;
	}

	/**
	 * Replaces the shop's past orders and documents and marks its history synced.
	 */
	public synchronized void updateHistory(LocalizationHistory history) {
		String[] key = {"" + history.project_id, "" + history.localization_id};
		mDb.beginTransaction();
		try {
			// Lines are found through their parent rows, so they must be deleted before
			// past_orders and past_documents.
			mDb.execSQL("DELETE FROM past_lines WHERE owner IN (SELECT order_number FROM past_orders WHERE id_proj = ? AND id_loc = ?)", key);
			mDb.execSQL("DELETE FROM past_lines WHERE owner IN (SELECT number_full FROM past_documents WHERE id_proj = ? AND id_loc = ?)", key);
			mDb.delete("past_orders", "id_proj = ? AND id_loc = ?", key);
			mDb.delete("past_documents", "id_proj = ? AND id_loc = ?", key);
			for (PastOrder o : nn(history.orders, new PastOrder[0])) {
				ContentValues cv = new ContentValues();
				cv.put("id_proj", history.project_id);
				cv.put("id_loc", history.localization_id);
				cv.put("order_number", o.order_number);
				cv.put("order_date", o.order_date);
				cv.put("company", o.order_company);
				cv.put("notes", o.order_notes);
				cv.put("email", o.order_email ? 1 : 0);
				mDb.insertOrThrow("past_orders", null, cv);
				// Order lines are stored with type -1, which getPastOrderLines filters on, to keep
				// them apart from document lines.
				insertPastLines(o.order_number, -1, o.lines);
			}
			for (LocalizationHistory.PastDocument d : nn(history.documents, new LocalizationHistory.PastDocument[0])) {
				ContentValues cv = new ContentValues();
				cv.put("id_proj", history.project_id);
				cv.put("id_loc", history.localization_id);
				cv.put("type", d.type);
				cv.put("number_full", d.number_full);
				cv.put("date", d.date);
				cv.put("gross", d.gross);
				mDb.insertOrThrow("past_documents", null, cv);
				insertPastLines(d.number_full, d.type, d.lines);
			}
			ContentValues cv = new ContentValues();
			cv.put("history_synced", 1);
			// The synced flag is set inside the transaction. If anything fails it stays 0, and
			// getLocalizationsNeedingHistorySync lists the shop again.
			mDb.update("localizations", cv, "id_proj = ? AND id = ?", key);
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
	}

	/**
	 * owner is the order number or the document's full number. Amounts are stored as plain
	 * BigDecimal strings, or NULL.
	 */
	private void insertPastLines(String owner, int type, PastDocumentLine[] lines) {
		for (PastDocumentLine l : nn(lines, new PastDocumentLine[0])) {
			ContentValues cv = new ContentValues();
			cv.put("owner", owner);
			cv.put("type", type);
			cv.put("product_id", l.product_id);
			cv.put("product_name", l.product_name);
			cv.put("unit_name", l.unit_name);
			cv.put("qty", l.qty);
			cv.put("vat_rate", l.vat_rate);
			cv.put("discount_price", text(l.discount_price));
			cv.put("netto_discount", text(l.netto_discount));
			cv.put("brutto_discount", text(l.brutto_discount));
			mDb.insertOrThrow("past_lines", null, cv);
		}
	}

	//------------------------------------------------------------------ items and stock

	public synchronized void insertProducts(int projectId, Product[] products) {
		// A null array stores nothing.
		insertProductRows(projectId, Arrays.asList(nn(products, new Product[0])));
	}

	/**
	 * REPLACE on (id_proj, id, id_report) lets catalogue rows (0) and snapshot rows (a report id)
	 * of the same product live side by side. A replaced row gets a new rowid, which moves it in
	 * rowid-ordered lists.
	 */
	private void insertProductRows(int projectId, List<Product> products) {
		mDb.beginTransaction();
		try {
			for (Product p : products) {
				ContentValues cv = new ContentValues();
				cv.put("id_proj", projectId);
				cv.put("id", p.id);
				cv.put("id_report", p.id_report);
				cv.put("name", p.name);
				cv.put("ean", p.ean);
				cv.put("base_price", p.base_price);
				cv.put("vat", p.vat);
				cv.put("id_unit", p.id_unit);
				cv.put("description", p.description);
				cv.put("trademark", p.trademark);
				cv.put("category", p.category);
				cv.put("marked", p.marked ? 1 : 0);
				cv.put("img", p.imgFileName);
				mDb.insertWithOnConflict("products", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
			}
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
	}

	/**
	 * Shared by gratis and pos, whose tables have the same columns. Rows are replaced by (id_proj,
	 * id, id_report), without a transaction.
	 */
	private void insertItem(String table, int projectId, int id, String name, int idReport) {
		ContentValues cv = new ContentValues();
		cv.put("id_proj", projectId);
		cv.put("id", id);
		cv.put("id_report", idReport);
		cv.put("name", name);
		mDb.insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public synchronized void insertGratises(int projectId, Gratis[] gratises) {
		for (Gratis g : nn(gratises, new Gratis[0]))
			insertItem("gratis", projectId, g.id, g.name, g.id_report);
	}

	public synchronized void insertPoses(int projectId, Pos[] poses) {
		for (Pos p : nn(poses, new Pos[0]))
			insertItem("pos", projectId, p.id, p.name, p.id_report);
	}

	private void insertStore(int projectId, int kind, Store.Item[] items) {
		// Replaces the whole stock of one kind in the project, so items left out of the array have
		// no stock row, which storeQty counts as 0. The array must be non-null.
		mDb.delete("store", "id_proj = ? AND kind = ?", new String[]{"" + projectId, "" + kind});
		for (Store.Item item : items) {
			ContentValues cv = new ContentValues();
			cv.put("id_proj", projectId);
			cv.put("kind", kind);
			cv.put("id_item", item.id);
			cv.put("qty", item.qty);
			mDb.insertWithOnConflict("store", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		}
	}

	public synchronized void insertProductsStore(int projectId, Store.Item[] items) {
		insertStore(projectId, STORE_PRODUCT, items);
	}

	public synchronized void insertGratisStore(int projectId, Store.Item[] items) {
		insertStore(projectId, STORE_GRATIS, items);
	}

	public synchronized void insertPosStore(int projectId, Store.Item[] items) {
		insertStore(projectId, STORE_POS, items);
	}

	public synchronized void insertRabats(int projectId, Rabat[] rabats) {
		// rabats has no key: the delete prevents duplicates, and the array must be non-null.
		mDb.delete("rabats", "id_proj = ?", new String[]{"" + projectId});
		for (Rabat r : rabats) {
			ContentValues cv = new ContentValues();
			cv.put("id_proj", projectId);
			// The level is stored as text so the BigDecimal keeps every digit.
			cv.put("level", r.level.toPlainString());
			cv.put("percent", r.percent);
			cv.put("r_type", r.r_type);
			mDb.insert("rabats", null, cv);
		}
	}

	public synchronized Rabat[] getDiscounts(int projectId) {
		// Casting to REAL sorts levels numerically. As text, "10" would sort before "5"; as
		// numbers it comes after.
		Cursor c = mDb.rawQuery("SELECT level, percent, r_type FROM rabats WHERE id_proj = ? ORDER BY CAST(level AS REAL)",
				new String[]{"" + projectId});
		Rabat[] rabats = new Rabat[c.getCount()];
		for (int i = 0; c.moveToNext(); i++)
			rabats[i] = new Rabat(c.getString(0), c.getFloat(1), c.getInt(2));
		c.close();
		return rabats;
	}

	/**
	 * promos has no key, so callers clear all promos before calling insertPromosForProject for
	 * each project, or rows are doubled.
	 */
	public synchronized void removeAllPromos() {
		mDb.delete("promos", null, null);
	}

	public synchronized void insertPromosForProject(int projectId, Promo[] promos) {
		for (Promo p : promos) {
			ContentValues cv = new ContentValues();
			cv.put("id_proj", projectId);
			cv.put("id", p.id);
			cv.put("name", p.name);
			mDb.insert("promos", null, cv);
		}
	}

	/**
	 * The products of the product form, in catalogue order; those of the report to correct when
	 * idReport > 0. A network keeps only the products of its rules (when it has any), a name
	 * filter only the matching ones.
	 */
	public synchronized Cursor getProductsAvailQty(int projectId, int locId, Integer networkId, String nameFilter, int idReport) {
		// The list is built together with the SQL, so each added condition appends its values in
		// placeholder order.
		List<String> args = new ArrayList<String>();
		args.add("" + projectId);
		args.add("" + idReport);
		String sql = "SELECT p.id AS _id, p.name AS name, p.ean AS ean, p.marked AS is_marked, p.trademark AS trademark,"
				+ " p.category AS category FROM products p WHERE p.id_proj = ? AND p.id_report = ?";
		if (networkId != null) {
			// A network with no rules keeps every product; otherwise only the products it lists.
			// The network id fills both placeholders.
			sql += " AND (NOT EXISTS (SELECT 1 FROM network_rules WHERE id_proj = p.id_proj AND id_network = ?)"
					+ " OR p.id IN (SELECT id_product FROM network_rules WHERE id_proj = p.id_proj AND id_network = ?))";
			args.add("" + networkId);
			args.add("" + networkId);
		}
		if (nameFilter != null) {
			sql += " AND p.name LIKE ?";
			args.add("%" + nameFilter + "%");
		}
		// rowid order is the order in which the products were stored, the catalogue order.
		return mDb.rawQuery(sql + " ORDER BY p.rowid", args.toArray(new String[0]));
	}

	/**
	 * Gratis items of the project with the quantity handed out at the localization (saved answer
	 * to the quantity question of report idReport).
	 */
	public synchronized Cursor getGratisList(Project project, Localization loc, int idReport) {
		return itemList("gratis", FORM_GRATIS, Question.ID_QUESTION_GRATIS_QTY, project, loc, idReport);
	}

	public synchronized Cursor getPosList(Project project, Localization loc, int idReport) {
		return itemList("pos", FORM_POS, Question.ID_QUESTION_POS_QTY, project, loc, idReport);
	}

	/**
	 * The LEFT JOIN keeps items without an answer, whose quantity is then 0. The first four
	 * arguments belong to the join and the last two to WHERE.
	 */
	private Cursor itemList(String table, int form, int qtyQuestion, Project project, Localization loc, int idReport) {
		return mDb.rawQuery("SELECT i.id AS _id, i.name AS name, COALESCE(a.answer_num, 0) AS quantity FROM " + table + " i"
				+ " LEFT JOIN answers a ON a.id_proj = i.id_proj AND a.id_loc = ? AND a.id_report = ? AND a.form = ?"
				+ " AND a.id_item = i.id AND a.id_question = ?"
				+ " WHERE i.id_proj = ? AND i.id_report = ? ORDER BY i.rowid",
				new String[]{"" + loc.id, "" + idReport, "" + form, "" + qtyQuestion, "" + project.id, "" + idReport});
	}

	/**
	 * The primary key gives at most one stock row. COALESCE turns a missing row into 0.
	 */
	private int storeQty(int projectId, int kind, int itemId) {
		return intQuery("SELECT COALESCE(SUM(qty), 0) FROM store WHERE id_proj = ? AND kind = ? AND id_item = ?", projectId, kind, itemId);
	}

	/**
	 * Stock less the quantities handed out at every localization.
	 */
	public synchronized int getGratisAvailableQty(int projectId, int gratisId) {
		return storeQty(projectId, STORE_GRATIS, gratisId) - handedOut(projectId, FORM_GRATIS, Question.ID_QUESTION_GRATIS_QTY, gratisId);
	}

	public synchronized int getPosAvailableQty(int projectId, int posId) {
		return storeQty(projectId, STORE_POS, posId) - handedOut(projectId, FORM_POS, Question.ID_QUESTION_POS_QTY, posId);
	}

	/**
	 * Sums quantity answers over every localization and report of the project, ignoring zero and
	 * negative answers. With a stock of 10 and answers of 3 and 2, the available quantity is 5.
	 */
	private int handedOut(int projectId, int form, int qtyQuestion, int itemId) {
		return intQuery("SELECT COALESCE(SUM(answer_num), 0) FROM answers WHERE id_proj = ? AND form = ? AND id_question = ?"
				+ " AND id_item = ? AND answer_num > 0", projectId, form, qtyQuestion, itemId);
	}

	/**
	 * Only the document types in SALE_DOC_TYPES count as taking products out of stock.
	 */
	private int soldQty(int projectId, int productId) {
		return intQuery("SELECT COALESCE(SUM(qty), 0) FROM document_lines WHERE id_proj = ? AND product_id = ? AND type IN "
				+ SALE_DOC_TYPES, projectId, productId);
	}

	/**
	 * Stock less the quantities on saved documents.
	 */
	public synchronized int getProductAvailableQty(int projectId, int productId) {
		return storeQty(projectId, STORE_PRODUCT, productId) - soldQty(projectId, productId);
	}

	/**
	 * Stock less saved documents and the lines of the document being made.
	 */
	public synchronized int getProductAvailableQtyWithTemp(int projectId, int productId) {
		// Adds the unsaved lines to the count. A stock of 20 with 5 on saved invoices and 3 in the
		// document being made leaves 12.
		return getProductAvailableQty(projectId, productId)
				- intQuery("SELECT COALESCE(SUM(qty), 0) FROM document_lines_temp WHERE id_proj = ? AND product_id = ?", projectId, productId);
	}

	/**
	 * One product for the info dialog; img is the local picture file name. The selected project's
	 * copy wins.
	 */
	public synchronized Product getProductForDialog(int productId) {
		// (id_proj = ?) is 1 for the selected project, so DESC puts its row first, then id_report
		// ascending puts the catalogue row (0) ahead of snapshots. Returns null when no project
		// has the product.
		Cursor c = mDb.rawQuery("SELECT id, name, ean, base_price, vat, description, img, id_unit FROM products WHERE id = ?"
				+ " ORDER BY (id_proj = ?) DESC, id_report LIMIT 1", new String[]{"" + productId, "" + App.getSelectedProjectId()});
		Product p = null;
		if (c.moveToFirst()) {
			p = new Product();
			p.id = c.getInt(0);
			p.name = c.getString(1);
			p.ean = c.getString(2);
			p.base_price = c.getFloat(3);
			p.vat = c.getInt(4);
			p.description = c.getString(5);
			p.img = c.getString(6);
			p.id_unit = c.getInt(7);
		}
		c.close();
		return p;
	}

	/**
	 * Products with the quantity still in stock (NULL when the store does not list them).
	 */
	public synchronized Cursor getStoreProducts(int projectId) {
		// When store has no row, s.qty is NULL and so is the difference, which the caller sees as
		// NULL. The aliases, including base_pice, are what the cursor readers look up.
		return mDb.rawQuery("SELECT p.id AS _id, p.name AS name, s.qty - (SELECT COALESCE(SUM(dl.qty), 0) FROM document_lines dl"
				+ " WHERE dl.id_proj = p.id_proj AND dl.product_id = p.id AND dl.type IN " + SALE_DOC_TYPES + ") AS quantity,"
				+ " p.base_price AS base_pice, p.vat AS vat_rate, u.name AS unit FROM products p"
				+ " LEFT JOIN store s ON s.id_proj = p.id_proj AND s.kind = " + STORE_PRODUCT + " AND s.id_item = p.id"
				+ " LEFT JOIN units u ON u.id = p.id_unit WHERE p.id_proj = ? AND p.id_report = 0 ORDER BY p.rowid",
				new String[]{"" + projectId});
	}

	/**
	 * Quantity, net and gross of the product on the saved documents of the project.
	 */
	public synchronized Bundle getProductSoldSummaryData(int projectId, int productId) {
		// Amounts are summed as BigDecimal and converted to float only at the end. Lines of 10.10
		// and 20.20 give 30.30 before conversion.
		Bundle b = new Bundle();
		BigDecimal net = BigDecimal.ZERO, gross = BigDecimal.ZERO;
		Cursor c = mDb.rawQuery("SELECT netto_discount, brutto_discount FROM document_lines WHERE id_proj = ? AND product_id = ?"
				+ " AND type IN " + SALE_DOC_TYPES, new String[]{"" + projectId, "" + productId});
		while (c.moveToNext()) {
			net = net.add(new BigDecimal(c.getString(0)));
			gross = gross.add(new BigDecimal(c.getString(1)));
		}
		c.close();
		b.putInt("qty", soldQty(projectId, productId));
		b.putFloat("netto", net.floatValue());
		b.putFloat("brutto", gross.floatValue());
		return b;
	}

	/**
	 * Products ordered in the project, with the summed quantities.
	 */
	public synchronized Cursor getOrderProducts(int projectId) {
		// Quantities are summed per product over every order of the project. Only catalogue
		// products (id_report 0) join, so order lines of products no longer in the catalogue are
		// left out.
		return mDb.rawQuery("SELECT p.id AS _id, p.name AS name, SUM(ol.qty) AS quantity, p.base_price AS base_pice,"
				+ " p.vat AS vat_rate, u.name AS unit FROM order_lines ol JOIN orders o ON o._id = ol.id_order"
				+ " JOIN products p ON p.id_proj = o.id_proj AND p.id = ol.product_id AND p.id_report = 0"
				+ " LEFT JOIN units u ON u.id = p.id_unit WHERE o.id_proj = ? AND ol.qty > 0 GROUP BY p.id ORDER BY p.rowid",
				new String[]{"" + projectId});
	}

	//------------------------------------------------------------------ questions and answers

	/**
	 * Replaces the questions of the catalogue (id_report 0) that the array holds, keeping its
	 * order, with their options.
	 */
	public synchronized void insertQuestions(int projectId, Question[] questions) {
		mDb.beginTransaction();
		try {
			// New questions continue after the project's highest ord. With a maximum of 12, three
			// new questions get 13, 14 and 15. A question already stored keeps its old ord, though
			// the counter still advances.
			int ord = intQuery("SELECT COALESCE(MAX(ord), 0) FROM questions WHERE id_proj = ?", projectId);
			for (Question q : questions)
				insertQuestionRow(projectId, q, ++ord);
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
	}

	/**
	 * A question of a report to correct, stored under its id_report.
	 */
	public synchronized void insertQuestion(int projectId, Question q) {
		// The candidate ord is max + 1, used only if the question is not stored yet.
		insertQuestionRow(projectId, q, intQuery("SELECT COALESCE(MAX(ord), 0) + 1 FROM questions WHERE id_proj = ?", projectId));
	}

	private void insertQuestionRow(int projectId, Question q, int ord) {
		ContentValues cv = new ContentValues();
		cv.put("id_proj", projectId);
		cv.put("id", q.id);
		cv.put("id_report", q.id_report);
		cv.put("name", q.name);
		cv.put("type", q.type);
		cv.put("question_for", q.question_for);
		cv.put("id_client", q.id_client);
		cv.put("min", q.min);
		cv.put("max", q.max);
		cv.put("min_length", q.min_length);
		cv.put("max_length", q.max_length);
		cv.put("default_value_text", q.default_value);
		// Numeric defaults are also kept as an integer. " 7 " becomes 7; text such as "yes" leaves
		// NULL, which QUESTION_COLUMNS reads as -1.
		Integer defaultNum = null;
		try {
			if (q.default_value != null)
				defaultNum = Integer.parseInt(q.default_value.trim());
		} catch (NumberFormatException e) {
		}
		cv.put("default_value_num", defaultNum);
		cv.put("marked", q.marked ? 1 : 0);
		cv.put("required", q.required ? 1 : 0);
		cv.put("copy_answer", q.copy_answer ? 1 : 0);
		cv.put("read_only", q.read_only ? 1 : 0);
		cv.put("id_group", q.id_group);
		cv.put("name_group", q.name_group);
		cv.put("id_question_top", q.id_question_top);
		cv.put("id_answer_top", q.id_answer_top);
		cv.put("ean", q.ean);
		// An existing row's ord wins over the new one, so a re-sync does not reorder questions
		// already shown.
		Cursor old = mDb.rawQuery("SELECT ord FROM questions WHERE id_proj = ? AND id = ? AND id_report = ?",
				new String[]{"" + projectId, "" + q.id, "" + q.id_report});
		cv.put("ord", old.moveToFirst() ? old.getInt(0) : ord);
		old.close();
		mDb.insertWithOnConflict("questions", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		// A null values array leaves the stored options as they are. Options are keyed by project
		// and question only, so a question's catalogue and snapshot rows share one set.
		if (q.values != null) {
			mDb.delete("question_options", "id_proj = ? AND id_question = ?", new String[]{"" + projectId, "" + q.id});
			int i = 0;
			for (QuestionOption o : q.values) {
				ContentValues ov = new ContentValues();
				ov.put("id_proj", projectId);
				ov.put("id_question", q.id);
				ov.put("id", o.id);
				ov.put("name", o.name);
				// The option order is the array index, starting at 0, which getQuestionOptions
				// sorts on.
				ov.put("ord", i++);
				mDb.insertWithOnConflict("question_options", null, ov, SQLiteDatabase.CONFLICT_REPLACE);
			}
		}
	}

	/**
	 * Removes catalogue and snapshot questions and all options of the project.
	 */
	public synchronized void deleteQuestions(int projectId) {
		mDb.delete("questions", "id_proj = ?", new String[]{"" + projectId});
		mDb.delete("question_options", "id_proj = ?", new String[]{"" + projectId});
	}

	/**
	 * Throws android.database.SQLException on a database error, so that the sync downloads the
	 * questions again.
	 */
	public synchronized void insertQuestionAnswers(int projectId, QuestionInitialAnswer[] answers) throws SQLException {
		// The transaction rolls the whole batch back on failure, and endTransaction rethrows
		// nothing, so the exception from the insert reaches the caller.
		mDb.beginTransaction();
		try {
			for (QuestionInitialAnswer a : nn(answers, new QuestionInitialAnswer[0])) {
				ContentValues cv = new ContentValues();
				cv.put("id_proj", projectId);
				cv.put("id_question", a.id_question);
				cv.put("id_localization", a.id_localization);
				cv.put("answer_num", a.answer_num);
				cv.put("answer_text", a.answer_text);
				mDb.insertWithOnConflict("initial_answers", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
			}
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
	}

	public synchronized void deleteQuestionAnswers(int projectId) {
		mDb.delete("initial_answers", "id_proj = ?", new String[]{"" + projectId});
	}

	/**
	 * Questionnaire groups with their question counts, in question order.
	 */
	public synchronized Cursor getQuestionsGroups(Project project, Localization loc, byte questionFor, Integer idReport) {
		// Groups are ordered by the smallest ord among their questions, so a group appears where
		// its first question does. A null idReport means the catalogue (0); _id is needed by
		// CursorAdapter.
		return mDb.rawQuery("SELECT id_group AS _id, id_group, name_group, COUNT(*) AS number FROM questions"
				+ " WHERE id_proj = ? AND question_for = ? AND id_report = ? GROUP BY id_group ORDER BY MIN(ord)",
				new String[]{"" + project.id, "" + questionFor, "" + (idReport != null ? idReport : 0)});
	}

	/**
	 * Saved answers of one form (and item) joined with their questions, in question order. The
	 * item quantity question comes first when it is answered.
	 */
	private Cursor savedAnswers(int projectId, int locId, int idReport, int form, int itemId, Integer idGroup, boolean anyReport) {
		// The inner JOIN lists only answered questions. It joins the questions of the same
		// id_report, so answers to a report to correct meet that report's snapshot questions.
		String where = " WHERE a.id_proj = ? AND a.id_loc = ? AND a.form = ? AND a.id_item = ?"
				+ (anyReport ? "" : " AND a.id_report = ?");
		List<String> args = new ArrayList<String>();
		String[] base = anyReport ? new String[]{"" + projectId, "" + locId, "" + form, "" + itemId}
				: new String[]{"" + projectId, "" + locId, "" + form, "" + itemId, "" + idReport};
		String sql = "SELECT " + String.format(QUESTION_COLUMNS, "a.answer_text", "a.answer_num") + " FROM answers a"
				+ " JOIN questions q ON q.id_proj = a.id_proj AND q.id = a.id_question AND q.id_report = a.id_report"
				+ where + (idGroup != null ? " AND q.id_group = ?" : "");
		for (String s : base)
			args.add(s);
		if (idGroup != null)
			args.add("" + idGroup);
		// Only product, gratis and POS forms have a quantity question. Its row gets ord -1, so
		// ORDER BY ord puts it first.
		int qtyId = qtyQuestionId(form);
		if (qtyId != 0) {
			sql += " UNION ALL SELECT " + String.format(QTY_QUESTION_COLUMNS, "a.answer_text", "a.answer_num")
					+ " FROM answers a" + where + " AND a.id_question = ?";
			args.add("" + qtyId);
			for (String s : base)
				args.add(s);
			args.add("" + qtyId);
		}
		// For the quantity branch the arguments run: qtyId for CAST(? AS INTEGER), the base key
		// again for its WHERE, then qtyId for a.id_question. This matches the order the
		// placeholders appear in the UNION.
		return mDb.rawQuery(sql + " ORDER BY ord", args.toArray(new String[0]));
	}

	/**
	 * Questions with the answers they start with at the localization (initial answers), in
	 * question order; item forms begin with the quantity question.
	 */
	private Cursor initialQuestions(int projectId, int locId, byte questionFor, int idReport, Integer idGroup) {
		// The LEFT JOIN keeps every question of the form, and initial answers are matched by
		// localization, not by report.
		String sql = "SELECT " + String.format(QUESTION_COLUMNS, "ia.answer_text", "ia.answer_num") + " FROM questions q"
				+ " LEFT JOIN initial_answers ia ON ia.id_proj = q.id_proj AND ia.id_question = q.id AND ia.id_localization = ?"
				+ " WHERE q.id_proj = ? AND q.question_for = ? AND q.id_report = ?" + (idGroup != null ? " AND q.id_group = ?" : "");
		List<String> args = new ArrayList<String>();
		int qtyId = qtyQuestionId(formOf(questionFor));
		if (qtyId != 0) {
			// The quantity row is prepended with NULL answers. Its CAST placeholder is then the
			// first in the SQL, so qtyId is added to args before the other values.
			sql = "SELECT " + String.format(QTY_QUESTION_COLUMNS, "NULL", "NULL") + " UNION ALL " + sql;
			args.add("" + qtyId);
		}
		args.addAll(Arrays.asList("" + locId, "" + projectId, "" + questionFor, "" + idReport));
		if (idGroup != null)
			args.add("" + idGroup);
		return mDb.rawQuery(sql + " ORDER BY ord", args.toArray(new String[0]));
	}

	/**
	 * Any value not listed, such as the questionnaire target, falls to FORM_QUESTIONNAIRE.
	 */
	private static int formOf(byte questionFor) {
		switch (questionFor) {
			case Question.QUESTION_FOR_PRODUCT: return FORM_PRODUCTS;
			case Question.QUESTION_FOR_GRATIS: return FORM_GRATIS;
			case Question.QUESTION_FOR_POS: return FORM_POS;
			case Question.QUESTION_FOR_LOCALIZATION: return FORM_LOCALIZATION;
			default: return FORM_QUESTIONNAIRE;
		}
	}

	/**
	 * 0 means the form has no quantity question; savedAnswers and initialQuestions then add no
	 * quantity row.
	 */
	private static int qtyQuestionId(int form) {
		switch (form) {
			case FORM_PRODUCTS: return Question.ID_QUESTION_PROD_QTY;
			case FORM_GRATIS: return Question.ID_QUESTION_GRATIS_QTY;
			case FORM_POS: return Question.ID_QUESTION_POS_QTY;
			default: return 0;
		}
	}

	public synchronized Cursor getGeneralQuestionsWithAnswers(int projectId, int locId, int idGroup, int idReport) {
		// Questionnaire answers use item 0, since they belong to the visit and not to an item.
		return savedAnswers(projectId, locId, idReport, FORM_QUESTIONNAIRE, 0, idGroup, false);
	}

	public synchronized Cursor getQuestionsWithInitialAnswersGroup(Project project, Localization loc, int idGroup, byte questionFor, int idReport) {
		return initialQuestions(project.id, loc.id, questionFor, idReport, idGroup);
	}

	/**
	 * Saved localization answers; anyReport takes them from every report, not only today's.
	 */
	public synchronized Cursor getLocalizationQuestionsWithAnswers(int projectId, int locId, boolean anyReport) {
		// idReport 0 is only used when anyReport is false; with anyReport every report's answers
		// at the shop are returned.
		return savedAnswers(projectId, locId, 0, FORM_LOCALIZATION, 0, null, anyReport);
	}

	public synchronized Cursor getQuestionsWithInitialAnswers(Project project, Localization loc, byte questionFor, int idReport) {
		return initialQuestions(project.id, loc.id, questionFor, idReport, null);
	}

	public synchronized Cursor getProductQuestionsWithAnswers(int projectId, int locId, int productId, int idReport) {
		return savedAnswers(projectId, locId, idReport, FORM_PRODUCTS, productId, null, false);
	}

	public synchronized Cursor getGratisQuestionsWithAnswers(int projectId, int locId, int gratisId, int idReport) {
		return savedAnswers(projectId, locId, idReport, FORM_GRATIS, gratisId, null, false);
	}

	public synchronized Cursor getPosQuestionsWithAnswers(int projectId, int locId, int posId, int idReport) {
		return savedAnswers(projectId, locId, idReport, FORM_POS, posId, null, false);
	}

	/**
	 * The closed-shop question and the questions shown with it (ProjectOptions.closedShopId and
	 * closedShopInfo) with their saved answers.
	 */
	public synchronized Cursor getClosedShopQuestions(int projectId, int locId) {
		// The project must exist and have options. A null closedShopId becomes 0, which still
		// fills the first placeholder.
		ProjectOptions o = getProject(projectId).options;
		List<String> args = new ArrayList<String>(Arrays.asList("" + locId, "" + projectId,
				"" + (o.closedShopId != null ? o.closedShopId : 0)));
		// The first ? is the closed-shop question, and one ",?" follows for each info question.
		// Ids 40 and [41, 42] give IN (?,?,?) with 40, 41, 42.
		StringBuilder ids = new StringBuilder("?");
		for (Integer id : nn(o.closedShopInfo, new Integer[0])) {
			ids.append(",?");
			args.add("" + id);
		}
		return mDb.rawQuery("SELECT " + String.format(QUESTION_COLUMNS, "a.answer_text", "a.answer_num") + " FROM questions q"
				+ " LEFT JOIN answers a ON a.id_proj = q.id_proj AND a.id_loc = ? AND a.id_report = 0 AND a.form = "
				+ FORM_CLOSED_LOCALIZATION + " AND a.id_item = 0 AND a.id_question = q.id"
				+ " WHERE q.id_proj = ? AND q.id_report = 0 AND q.id IN (" + ids + ") ORDER BY q.ord",
				args.toArray(new String[0]));
	}

	public synchronized ClosedShopQuestionInfo getClosedShopQuestionId(int projectId, int locId) {
		ProjectOptions o = getProject(projectId).options;
		ClosedShopQuestionInfo info = new ClosedShopQuestionInfo();
		info.idClosedShopQuestion = o.closedShopId != null ? o.closedShopId : 0;
		// Counts closed-shop answers at the shop in any report and for any question.
		info.thereAreAnswers = intQuery("SELECT COUNT(*) FROM answers WHERE id_proj = ? AND id_loc = ? AND form = ?",
				projectId, locId, FORM_CLOSED_LOCALIZATION) > 0;
		return info;
	}

	/**
	 * Result holder: the configured question id (0 when none) and whether the shop already has
	 * closed-shop answers.
	 */
	public static class ClosedShopQuestionInfo {
		public int idClosedShopQuestion;
		public boolean thereAreAnswers;
	}

	public synchronized Cursor getQuestionOptions(int projectId, int questionId) {
		// Options come in the order given by the array they were stored from.
		return mDb.rawQuery("SELECT id AS _id, name FROM question_options WHERE id_proj = ? AND id_question = ? ORDER BY ord",
				new String[]{"" + projectId, "" + questionId});
	}

	/**
	 * Stores (or replaces) one answer of a form.
	 */
	public synchronized void insertUpdateAnswer(int projectId, int locId, int idReport, int form, int itemId, int questionId,
			Integer answerNum, String answerText) {
		ContentValues cv = new ContentValues();
		cv.put("id_proj", projectId);
		cv.put("id_loc", locId);
		cv.put("id_report", idReport);
		cv.put("form", form);
		cv.put("id_item", itemId);
		cv.put("id_question", questionId);
		cv.put("answer_num", answerNum);
		cv.put("answer_text", answerText);
		// REPLACE on the full answers key keeps one row per report, form, item and question, so
		// saving again overwrites the previous answer. A null answerNum is stored as NULL.
		mDb.insertWithOnConflict("answers", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public synchronized void insertUpdateSimpleGeneralAnswers(int projectId, int locId, int questionId, int answerId, String answerText, int idReport) {
		// The int answer is boxed, so these wrappers never store a NULL answer_num.
		insertUpdateAnswer(projectId, locId, idReport, FORM_QUESTIONNAIRE, 0, questionId, answerId, answerText);
	}

	public synchronized void insertUpdateSimpleProductQtyAndAnswers(int projectId, int locId, int productId, int questionId, int answerId, String answerText, int idReport) {
		insertUpdateAnswer(projectId, locId, idReport, FORM_PRODUCTS, productId, questionId, answerId, answerText);
	}

	public synchronized void insertUpdateSimpleGratisQtyAndAnswers(int projectId, int locId, int gratisId, int questionId, int answerId, String answerText, int idReport) {
		insertUpdateAnswer(projectId, locId, idReport, FORM_GRATIS, gratisId, questionId, answerId, answerText);
	}

	public synchronized void insertUpdateSimplePosQtyAndAnswers(int projectId, int locId, int posId, int questionId, int answerId, String answerText, int idReport) {
		insertUpdateAnswer(projectId, locId, idReport, FORM_POS, posId, questionId, answerId, answerText);
	}

	//------------------------------------------------------------------ reports

	/**
	 * Today's planned visits.
	 */
	public synchronized void insertVisitReports(VisitReport[] reports) {
		// planned has no key: all planned visits are replaced by the new list.
		mDb.delete("planned", null, null);
		for (VisitReport r : nn(reports, new VisitReport[0])) {
			ContentValues cv = new ContentValues();
			cv.put("id_proj", r.id_project);
			cv.put("id_loc", r.id_localization);
			cv.put("id_report", r.id_report);
			cv.put("date", r.date);
			cv.put("note", r.note);
			mDb.insert("planned", null, cv);
		}
	}

	/**
	 * Reports that the server sent back to be corrected.
	 */
	public synchronized void insertVisitReportsToCorrect(VisitReport[] reports) {
		for (VisitReport r : nn(reports, new VisitReport[0])) {
			ContentValues cv = new ContentValues();
			cv.put("id_proj", r.id_project);
			cv.put("id_loc", r.id_localization);
			cv.put("id_report", r.id_report);
			cv.put("to_correct", 1);
			cv.put("need_update", r.need_update);
			cv.put("status", VisitReport.STATUS_OPEN);
			cv.put("date", r.date);
			cv.put("note", r.note);
			// REPLACE on UNIQUE (id_proj, id_loc, id_report) removes an existing row of the same
			// report. Columns not set here, such as start_date and unvalidated, go back to NULL or
			// their defaults, and the row gets a new _id.
			mDb.insertWithOnConflict("reports", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		}
	}

	/**
	 * Snapshot products arrive with their id_report set, so they sit beside the catalogue rows.
	 */
	public synchronized void insertReportProducts(int projectId, List<Product> products) {
		insertProductRows(projectId, products);
	}

	public synchronized void insertReportPoses(int projectId, List<Pos> poses) {
		insertPoses(projectId, poses.toArray(new Pos[0]));
	}

	public synchronized void insertReportGratises(int projectId, List<Gratis> gratises) {
		insertGratises(projectId, gratises.toArray(new Gratis[0]));
	}

	/**
	 * Returns null when the visit has no report row.
	 */
	public synchronized VisitReport getVisitReport(int projectId, int locId, int idReport) {
		Cursor c = mDb.rawQuery("SELECT id_report, id_proj, id_loc, date, note, need_update, status FROM reports"
				+ " WHERE id_proj = ? AND id_loc = ? AND id_report = ?", new String[]{"" + projectId, "" + locId, "" + idReport});
		VisitReport r = null;
		if (c.moveToFirst()) {
			r = new VisitReport();
			r.id_report = c.getInt(0);
			r.id_project = c.getInt(1);
			r.id_localization = c.getInt(2);
			r.date = c.getLong(3);
			r.note = c.getString(4);
			r.need_update = c.getInt(5);
			r.status = c.getInt(6);
		}
		c.close();
		return r;
	}

	/**
	 * Lists every report that is not open. validated is 1 when no form bit is set in unvalidated,
	 * and the EXISTS columns mark visits with a document or an order. The inner JOIN leaves out
	 * reports whose localization is missing.
	 */
	private static final String PAST_VISITS = "SELECT " + LOC_LIST_COLUMNS + ", r.id_report AS id_report, r.id_proj AS proj_id,"
			+ " r.status AS status, (r.unvalidated = 0) AS validated,"
			+ " EXISTS (SELECT 1 FROM documents d WHERE d.id_proj = r.id_proj AND d.id_loc = r.id_loc AND d.id_report = r.id_report) AS has_doc,"
			+ " EXISTS (SELECT 1 FROM orders o WHERE o.id_proj = r.id_proj AND o.id_loc = r.id_loc AND o.id_report = r.id_report) AS has_order,"
			+ " r.start_date AS start_date, r.edit_date AS edit_date, p.name AS project FROM reports r"
			+ " JOIN localizations l ON l.id_proj = r.id_proj AND l.id = r.id_loc LEFT JOIN towns t ON t.id = l.id_city"
			+ " LEFT JOIN projects p ON p.id = r.id_proj WHERE r.status != " + VisitReport.STATUS_OPEN;

	public synchronized Cursor getPastVisitsCursor(int projectId) {
		return mDb.rawQuery(PAST_VISITS + " AND r.id_proj = ? ORDER BY r._id", new String[]{"" + projectId});
	}

	public synchronized Cursor getPastVisitsAllProjectsCursor() {
		return mDb.rawQuery(PAST_VISITS + " ORDER BY r._id", null);
	}

	/**
	 * Reports sent back for correction, with the planned note and date. The inner JOIN needs the
	 * localization row.
	 */
	private static final String NO_CORRECT = "SELECT " + LOC_LIST_COLUMNS + ", r.id_report AS id_report, r.id_proj AS proj_id,"
			+ " r.note AS note, r.date AS date, p.name AS project FROM reports r"
			+ " JOIN localizations l ON l.id_proj = r.id_proj AND l.id = r.id_loc LEFT JOIN towns t ON t.id = l.id_city"
			+ " LEFT JOIN projects p ON p.id = r.id_proj WHERE r.to_correct = 1";

	public synchronized Cursor getNoCorrectReportsCursor(int projectId) {
		return mDb.rawQuery(NO_CORRECT + " AND r.id_proj = ? ORDER BY r.date, r._id", new String[]{"" + projectId});
	}

	/**
	 * Reports to correct whose shop name, town or street holds the text; null means every project.
	 */
	public synchronized Cursor getNoCorrectReportsCursor(Integer projectId, String text) {
		// The same pattern fills all three LIKE placeholders, so the text can match name, town or
		// street.
		String like = "%" + text + "%";
		String sql = NO_CORRECT + " AND (l.name LIKE ? OR COALESCE(t.name, l.city) LIKE ? OR l.street LIKE ?)";
		if (projectId == null)
			return mDb.rawQuery(sql + " ORDER BY r.date, r._id", new String[]{like, like, like});
		return mDb.rawQuery(sql + " AND r.id_proj = ? ORDER BY r.date, r._id", new String[]{like, like, like, "" + projectId});
	}

	public synchronized Cursor getNoCorrectReportsAllProjectsCursor() {
		return mDb.rawQuery(NO_CORRECT + " ORDER BY r.date, r._id", null);
	}

	/**
	 * Values go through intQuery, which turns each one into a string argument.
	 */
	private int countReports(String where, Object... args) {
		return intQuery("SELECT COUNT(*) FROM reports WHERE " + where, args);
	}

	public synchronized int getNumberOfSentReportsAll() {
		return countReports("status = ?", VisitReport.STATUS_SENT);
	}

	public synchronized int getNumberOfDoneReportsAll() {
		return countReports("status = ?", VisitReport.STATUS_DONE);
	}

	public synchronized int getNumberOfErrorSendingReportsAll() {
		return countReports("status = ?", VisitReport.STATUS_PROBLEM_SENDING);
	}

	public synchronized int getNumberOfSentReports(int projectId) {
		return countReports("status = ? AND id_proj = ?", VisitReport.STATUS_SENT, projectId);
	}

	public synchronized int getNumberOfNotSentReports(int projectId) {
		return countReports("status IN (?, ?) AND id_proj = ?", VisitReport.STATUS_DONE, VisitReport.STATUS_PROBLEM_SENDING, projectId);
	}

	/**
	 * A null project drops the project condition and passes no arguments.
	 */
	public synchronized int getNumberOfReportsWithDoc(Integer projectId) {
		return countReports("status != " + VisitReport.STATUS_OPEN + (projectId != null ? " AND id_proj = ?" : "")
				+ " AND EXISTS (SELECT 1 FROM documents d WHERE d.id_proj = reports.id_proj AND d.id_loc = reports.id_loc"
				+ " AND d.id_report = reports.id_report)", projectId != null ? new Object[]{projectId} : new Object[0]);
	}

	public synchronized int getNumberOfReportsWithOrder(Integer projectId) {
		return countReports("status != " + VisitReport.STATUS_OPEN + (projectId != null ? " AND id_proj = ?" : "")
				+ " AND EXISTS (SELECT 1 FROM orders o WHERE o.id_proj = reports.id_proj AND o.id_loc = reports.id_loc"
				+ " AND o.id_report = reports.id_report)", projectId != null ? new Object[]{projectId} : new Object[0]);
	}

	/**
	 * Deletes the reports whose sending failed with everything gathered in them.
	 */
	public synchronized void deleteErrorSendingReportsAll() {
		mDb.beginTransaction();
		try {
			String of = " WHERE id_proj = r.id_proj AND id_loc = r.id_loc AND id_report = r.id_report";
			String failed = "SELECT 1 FROM reports r WHERE r.status = " + VisitReport.STATUS_PROBLEM_SENDING + " AND r.id_proj = ";
			// For answers the loop builds "DELETE FROM answers WHERE EXISTS (SELECT 1 FROM reports
			// r WHERE r.status = ... AND r.id_proj = answers.id_proj AND r.id_loc = answers.id_loc
			// AND r.id_report = answers.id_report)". These deletes need the failed reports to
			// still exist, so reports go last.
			for (String table : new String[]{"answers", "photos", "orders"})
				mDb.execSQL("DELETE FROM " + table + " WHERE EXISTS (" + failed + table + ".id_proj AND r.id_loc = " + table
						+ ".id_loc AND r.id_report = " + table + ".id_report)");
			// Lines are removed once their order is gone. This also removes order lines whose
			// order had already been deleted earlier.
			mDb.execSQL("DELETE FROM order_lines WHERE id_order NOT IN (SELECT _id FROM orders)");
			mDb.execSQL("DELETE FROM documents WHERE EXISTS (" + failed + "documents.id_proj AND r.id_loc = documents.id_loc"
					+ " AND r.id_report = documents.id_report)");
			mDb.execSQL("DELETE FROM document_lines WHERE NOT EXISTS (SELECT 1 FROM documents d WHERE d.type = document_lines.type"
					+ " AND d.number = document_lines.number)");
			// Everything runs in one transaction, so a failure keeps the reports and all their
			// data.
			mDb.delete("reports", "status = ?", new String[]{"" + VisitReport.STATUS_PROBLEM_SENDING});
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
	}

	//------------------------------------------------------------------ photos

	public synchronized Cursor getPhotos(int projectId, int locId, String collection, int idReport) {
		// Photos come in the order they were stored.
		return mDb.rawQuery("SELECT _id, path, description, from_camera, original, latitude, longitude FROM photos"
				+ " WHERE id_proj = ? AND id_loc = ? AND collection = ? AND id_report = ? ORDER BY _id",
				new String[]{"" + projectId, "" + locId, collection, "" + idReport});
	}

	public synchronized void insertPhotos(int projectId, int locId, int idReport, String collection, ArrayList<Photo> photos) {
		insertPhotoRows(projectId, locId, idReport, collection, photos, false);
	}

	public synchronized void insertPhotosAsOriginal(int projectId, int locId, int idReport, String collection, ArrayList<Photo> photos) {
		insertPhotoRows(projectId, locId, idReport, collection, photos, true);
	}

	private void insertPhotoRows(int projectId, int locId, int idReport, String collection, List<Photo> photos, boolean original) {
		mDb.beginTransaction();
		try {
			for (Photo p : photos) {
				ContentValues cv = new ContentValues();
				cv.put("id_proj", projectId);
				cv.put("id_loc", locId);
				cv.put("id_report", idReport);
				cv.put("collection", collection);
				cv.put("path", p.path);
				cv.put("description", p.description);
				cv.put("from_camera", p.fromCamera ? 1 : 0);
				// Photos stored as original are flagged 1 whatever the Photo says, which keeps
				// them out of getReportPhotos. One failing insert rolls back the whole batch.
				cv.put("original", original ? 1 : p.original);
				cv.put("latitude", p.latitude);
				cv.put("longitude", p.longitude);
				mDb.insertOrThrow("photos", null, cv);
			}
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
	}

	public synchronized void deletePhotosByCollection(int projectId, int locId, String collection, int idReport) {
		mDb.delete("photos", "id_proj = ? AND id_loc = ? AND collection = ? AND id_report = ?",
				new String[]{"" + projectId, "" + locId, collection, "" + idReport});
	}

	/**
	 * Deletes by path in every project, shop and report.
	 */
	public synchronized void deleteSinglePhoto(String path) {
		mDb.delete("photos", "path = ?", new String[]{path});
	}

	//------------------------------------------------------------------ documents

	public synchronized Document getDocument(int type, int number) {
		// Returns null when the type and number are unknown; values are read by column name.
		Cursor c = mDb.rawQuery("SELECT * FROM documents WHERE type = ? AND number = ?", new String[]{"" + type, "" + number});
		Document d = null;
		if (c.moveToFirst()) {
			d = new Document(c.getInt(c.getColumnIndex("type")), c.getInt(c.getColumnIndex("number")), str(c, "number_full"),
					c.getInt(c.getColumnIndex("id_proj")), c.getInt(c.getColumnIndex("id_loc")),
					c.getLong(c.getColumnIndex("draw_date")), c.getLong(c.getColumnIndex("sell_date")),
					c.getLong(c.getColumnIndex("payment_date")), c.getInt(c.getColumnIndex("payment_way")),
					c.getInt(c.getColumnIndex("payment_term")), c.getInt(c.getColumnIndex("shop_edited")) > 0,
					c.getInt(c.getColumnIndex("status")), c.getInt(c.getColumnIndex("discount_rate")), str(c, "net"),
					str(c, "gross"), str(c, "inv_name"), str(c, "inv_street"), str(c, "inv_street_no"), str(c, "inv_flat_no"),
					str(c, "inv_zipcode"), c.getInt(c.getColumnIndex("inv_city")), str(c, "inv_city_name"), str(c, "tax_no"),
					c.getLong(c.getColumnIndex("creation_date")));
		}
		c.close();
		return d;
	}

	/**
	 * Lines of quantity 0 or less are skipped. Amounts are parsed from their stored text into
	 * BigDecimal.
	 */
	public synchronized DocumentLineSimple[] getDocumentLines(int type, int number) {
		Cursor c = mDb.rawQuery("SELECT product_id, name, qty, vat_rate, discount_price, netto_discount, brutto_discount"
				+ " FROM document_lines WHERE type = ? AND number = ? AND qty > 0 ORDER BY rowid", new String[]{"" + type, "" + number});
		DocumentLineSimple[] lines = new DocumentLineSimple[c.getCount()];
		for (int i = 0; c.moveToNext(); i++) {
			DocumentLineSimple l = new DocumentLineSimple();
			l.product_id = c.getInt(0);
			l.product_name = c.getString(1);
			l.qty = c.getInt(2);
			l.vat_rate = c.getInt(3);
			l.discount_price = new BigDecimal(c.getString(4));
			l.netto_discount = new BigDecimal(c.getString(5));
			l.brutto_discount = new BigDecimal(c.getString(6));
			lines[i] = l;
		}
		c.close();
		return lines;
	}

	/**
	 * %1$s is the table alias and is reused in every column. The text starts with " AS quantity",
	 * so the select item just before it gets that name.
	 */
	private static final String DOC_LINE_AMOUNTS = " AS quantity, %1$s.netto_discount AS netto_discount,"
			+ " %1$s.brutto_discount AS brutto_discount, %1$s.netto_base AS netto_base, %1$s.brutto_base AS brutto_base,"
			+ " %1$s.base_price AS doc_line_base_price, %1$s.discount_price AS discount_price";

	/**
	 * The lines of a saved document for editing.
	 */
	public synchronized Cursor getDocumentLines(int type, int number, int projectId) {
		// The current catalogue price wins. The price saved on the line is used only when the
		// product is no longer in the catalogue.
		return mDb.rawQuery("SELECT dl.product_id AS _id, dl.name AS name, COALESCE(p.base_price, dl.base_price) AS base_pice,"
				+ " dl.vat_rate AS vat_rate, dl.unit_id AS unit_id, dl.unit_name AS unit_name, dl.qty"
				+ String.format(DOC_LINE_AMOUNTS, "dl") + " FROM document_lines dl"
				+ " LEFT JOIN products p ON p.id_proj = dl.id_proj AND p.id = dl.product_id AND p.id_report = 0"
				+ " WHERE dl.type = ? AND dl.number = ? AND dl.id_proj = ? ORDER BY dl.rowid",
				new String[]{"" + type, "" + number, "" + projectId});
	}

	/**
	 * Every product of the project with the lines of the document being made.
	 */
	public synchronized Cursor getDocumentLinesTemp(int projectId) {
		// Every catalogue product appears. Products without a temporary line have quantity 0 and
		// NULL amounts.
		return mDb.rawQuery("SELECT p.id AS _id, p.name AS name, p.base_price AS base_pice, p.vat AS vat_rate,"
				+ " p.id_unit AS unit_id, u.name AS unit_name, COALESCE(t.qty, 0)" + String.format(DOC_LINE_AMOUNTS, "t")
				+ " FROM products p LEFT JOIN units u ON u.id = p.id_unit"
				+ " LEFT JOIN document_lines_temp t ON t.id_proj = p.id_proj AND t.product_id = p.id"
				+ " WHERE p.id_proj = ? AND p.id_report = 0 ORDER BY p.rowid", new String[]{"" + projectId});
	}

	/**
	 * Product ids of the document (or, with no document, of the project) whose name or EAN holds
	 * the text.
	 */
	public synchronized Cursor getDocumentLinesFiltered(Integer type, Integer number, int projectId, String query) {
		String like = "%" + query + "%";
		// A null type or number searches the catalogue, which is the case for a document that is
		// not saved yet.
		if (type == null || number == null)
			return mDb.rawQuery("SELECT id AS _id FROM products WHERE id_proj = ? AND id_report = 0 AND (name LIKE ? OR ean LIKE ?)"
					+ " ORDER BY rowid", new String[]{"" + projectId, like, like});
		return mDb.rawQuery("SELECT dl.product_id AS _id FROM document_lines dl LEFT JOIN products p ON p.id_proj = dl.id_proj"
				+ " AND p.id = dl.product_id AND p.id_report = 0 WHERE dl.type = ? AND dl.number = ? AND dl.id_proj = ?"
				+ " AND (dl.name LIKE ? OR p.ean LIKE ?) ORDER BY dl.rowid", new String[]{"" + type, "" + number, "" + projectId, like, like});
	}

	/**
	 * Only the columns shared by document_lines and document_lines_temp. A null amount is stored
	 * as NULL.
	 */
	private ContentValues lineAmounts(DocumentLine l) {
		ContentValues cv = new ContentValues();
		cv.put("id_proj", l.projectId);
		cv.put("product_id", l.productId);
		cv.put("qty", l.qty);
		cv.put("base_price", text(l.basePrice));
		cv.put("discount_price", text(l.discountPrice));
		cv.put("netto_base", text(l.nettoBase));
		cv.put("netto_discount", text(l.nettoDiscount));
		cv.put("brutto_base", text(l.bruttoBase));
		cv.put("brutto_discount", text(l.bruttoDiscount));
		return cv;
	}

	/**
	 * Saves the edited lines of a stored document (lines of quantity 0 are dropped) and its new
	 * totals.
	 */
	public synchronized void insertUpdateDocumentLines(int type, int number, ArrayList<DocumentLine> lines) {
		mDb.beginTransaction();
		try {
			for (DocumentLine l : lines) {
				String[] key = {"" + type, "" + number, "" + l.productId};
				mDb.delete("document_lines", "type = ? AND number = ? AND product_id = ?", key);
				// The old line is deleted before this check, so a quantity of 0 or less removes
				// the line from the document.
				if (l.qty <= 0)
					continue;
				ContentValues cv = lineAmounts(l);
				cv.put("type", type);
				cv.put("number", number);
				cv.put("name", l.name);
				cv.put("unit_id", l.unitId);
				cv.put("unit_name", l.unitName);
				cv.put("vat_rate", l.vatRate);
				mDb.insertOrThrow("document_lines", null, cv);
			}
			// Totals are recomputed from all remaining lines in the same transaction, so they
			// always match the stored lines.
			updateDocumentTotals(type, number);
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
	}

	/**
	 * Saves the lines of the document being made.
	 */
	public synchronized void insertUpdateDocumentLinesTemp(ArrayList<DocumentLine> lines) {
		mDb.beginTransaction();
		try {
			for (DocumentLine l : lines) {
				// Same upsert as for saved lines, keyed by project and product.
				mDb.delete("document_lines_temp", "id_proj = ? AND product_id = ?", new String[]{"" + l.projectId, "" + l.productId});
				if (l.qty > 0)
					mDb.insertOrThrow("document_lines_temp", null, lineAmounts(l));
			}
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
	}

	/**
	 * sumLines returns net, VAT and gross; only net (index 0) and gross (index 2) are stored.
	 */
	private void updateDocumentTotals(int type, int number) {
		BigDecimal[] sums = sumLines(type, number, null);
		ContentValues cv = new ContentValues();
		cv.put("net", sums[0].toPlainString());
		cv.put("gross", sums[2].toPlainString());
		mDb.update("documents", cv, "type = ? AND number = ?", new String[]{"" + type, "" + number});
	}

	private BigDecimal[] sumLines(int type, int number, Integer vatRate) {
		// Starting from 0.00 gives sums at least two decimal places, so an empty document stores
		// "0.00".
		BigDecimal net = new BigDecimal("0.00"), gross = new BigDecimal("0.00");
		Cursor c = mDb.rawQuery("SELECT netto_discount, brutto_discount FROM document_lines WHERE type = ? AND number = ? AND qty > 0"
				+ (vatRate != null ? " AND vat_rate = ?" : ""),
				vatRate != null ? new String[]{"" + type, "" + number, "" + vatRate} : new String[]{"" + type, "" + number});
		while (c.moveToNext()) {
			net = net.add(new BigDecimal(c.getString(0)));
			gross = gross.add(new BigDecimal(c.getString(1)));
		}
		c.close();
		// VAT is derived, not summed. Lines of 10.00/12.30 and 5.50/6.77 (net/gross) give net
		// 15.50, gross 19.07 and VAT 3.57.
		return new BigDecimal[]{net, gross.subtract(net), gross};
	}

	public synchronized int[] getDocumentTaxRates(int type, int number) {
		// Distinct rates of the positive lines, ascending; getDocTaxRateSumaries is then asked
		// once per rate.
		Cursor c = mDb.rawQuery("SELECT DISTINCT vat_rate FROM document_lines WHERE type = ? AND number = ? AND qty > 0 ORDER BY vat_rate",
				new String[]{"" + type, "" + number});
		int[] rates = new int[c.getCount()];
		for (int i = 0; c.moveToNext(); i++)
			rates[i] = c.getInt(0);
		c.close();
		return rates;
	}

	/**
	 * Net, VAT and gross of the document's lines at one VAT rate.
	 */
	public synchronized BigDecimal[] getDocTaxRateSumaries(int type, int number, int vatRate) {
		return sumLines(type, number, vatRate);
	}

	/**
	 * A document whose report row is gone shows as open. The inner JOIN needs the localization
	 * row.
	 */
	private static final String DOCUMENTS = "SELECT " + LOC_LIST_COLUMNS + ", d.id_proj AS proj_id,"
			+ " COALESCE(r.status, " + VisitReport.STATUS_OPEN + ") AS status, d.number_full AS doc_number_full, d.gross AS gross,"
			+ " p.name AS project FROM documents d JOIN localizations l ON l.id_proj = d.id_proj AND l.id = d.id_loc"
			+ " LEFT JOIN towns t ON t.id = l.id_city LEFT JOIN projects p ON p.id = d.id_proj"
			+ " LEFT JOIN reports r ON r.id_proj = d.id_proj AND r.id_loc = d.id_loc AND r.id_report = d.id_report";

	public synchronized Cursor getDocumentsCursor(int projectId) {
		return mDb.rawQuery(DOCUMENTS + " WHERE d.id_proj = ? ORDER BY d.creation_date, d.type, d.number", new String[]{"" + projectId});
	}

	public synchronized Cursor getDocumentsAllProjectsCursor() {
		return mDb.rawQuery(DOCUMENTS + " ORDER BY d.creation_date, d.type, d.number", null);
	}

	private int countDocuments(int projectId, boolean sent) {
		// A document without a report counts as status 0, so it is only counted as sent if
		// STATUS_SENT is 0.
		return intQuery("SELECT COUNT(*) FROM documents d LEFT JOIN reports r ON r.id_proj = d.id_proj AND r.id_loc = d.id_loc"
				+ " AND r.id_report = d.id_report WHERE d.id_proj = ? AND COALESCE(r.status, 0) " + (sent ? "=" : "!=") + " ?",
				projectId, VisitReport.STATUS_SENT);
	}

	public synchronized int getNumberOfSentDocuments(int projectId) {
		return countDocuments(projectId, true);
	}

	public synchronized int getNumberOfNotSentDocuments(int projectId) {
		return countDocuments(projectId, false);
	}

	//------------------------------------------------------------------ history

	public synchronized PastOrder getPastOrder(String orderNumber) {
		// Always returns an object. For an unknown number only order_number is set and the other
		// fields stay at their defaults.
		PastOrder o = new PastOrder();
		o.order_number = orderNumber;
		Cursor c = mDb.rawQuery("SELECT company, notes, email, order_date FROM past_orders WHERE order_number = ?",
				new String[]{"" + orderNumber});
		if (c.moveToFirst()) {
			o.order_company = c.getString(0);
			o.order_notes = c.getString(1);
			o.order_email = c.getInt(2) > 0;
			o.order_date = c.getString(3);
		}
		c.close();
		return o;
	}

	public synchronized PastDocumentLine[] getPastOrderLines(String orderNumber) {
		// -1 is the type insertPastLines gives to order lines.
		return pastLines("owner = ? AND type = -1", new String[]{"" + orderNumber});
	}

	public synchronized PastDocumentLine[] getPastDocumentLines(int type, String fullNumber) {
		return pastLines("owner = ? AND type = ?", new String[]{"" + fullNumber, "" + type});
	}

	/**
	 * decimal keeps NULL amounts as null, and rows come in insertion order.
	 */
	private PastDocumentLine[] pastLines(String where, String[] args) {
		Cursor c = mDb.rawQuery("SELECT product_id, product_name, unit_name, qty, vat_rate, discount_price, netto_discount,"
				+ " brutto_discount FROM past_lines WHERE " + where + " ORDER BY rowid", args);
		PastDocumentLine[] lines = new PastDocumentLine[c.getCount()];
		for (int i = 0; c.moveToNext(); i++) {
			PastDocumentLine l = new PastDocumentLine();
			l.product_id = c.getInt(0);
			l.product_name = c.getString(1);
			l.unit_name = c.getString(2);
			l.qty = c.getInt(3);
			l.vat_rate = c.getInt(4);
			l.discount_price = decimal(c.getString(5));
			l.netto_discount = decimal(c.getString(6));
			l.brutto_discount = decimal(c.getString(7));
			lines[i] = l;
		}
		c.close();
		return lines;
	}

	//------------------------------------------------------------------ messages

	public synchronized void insertMessages(NewMessage[] messages) {
		for (NewMessage m : messages) {
			ContentValues cv = new ContentValues();
			cv.put("id_messenger", m.id_messenger);
			cv.put("id_messenger_targets", m.id_messenger_targets);
			cv.put("um_subject", m.subject);
			cv.put("um_content", m.content);
			cv.put("um_username", m.username);
			cv.put("um_confirm", m.confirm);
			// REPLACE by id_messenger rewrites the row, so um_shown goes back to its default 0 and
			// a message sent again shows as unread. The array must be non-null.
			mDb.insertWithOnConflict("messages", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		}
	}

	public synchronized Cursor getAllMessagesCursor() {
		// Newest first, assuming higher ids are newer; _id is required by CursorAdapter.
		return mDb.rawQuery("SELECT id_messenger AS _id, id_messenger, um_subject, um_content, um_confirm, um_username, um_shown"
				+ " FROM messages ORDER BY id_messenger DESC", null);
	}

	public synchronized void setMessageShown(int idMessenger) {
		ContentValues cv = new ContentValues();
		cv.put("um_shown", 1);
		mDb.update("messages", cv, "id_messenger = ?", new String[]{"" + idMessenger});
	}

	/**
	 * Confirming also marks the message as shown.
	 */
	public synchronized void setMessageConfirm(int idMessenger) {
		ContentValues cv = new ContentValues();
		cv.put("um_confirm", 1);
		cv.put("um_shown", 1);
		mDb.update("messages", cv, "id_messenger = ?", new String[]{"" + idMessenger});
	}

	public synchronized SimpleMessage[] getSimpleConfirmedMessagesCursor() {
		// Collects the target ids of confirmed messages.
		Cursor c = mDb.rawQuery("SELECT id_messenger_targets FROM messages WHERE um_confirm > 0", null);
		SimpleMessage[] messages = new SimpleMessage[c.getCount()];
		for (int i = 0; c.moveToNext(); i++) {
			messages[i] = new SimpleMessage();
			messages[i].id_messenger_targets = c.getInt(0);
		}
		c.close();
		return messages;
	}

	/**
	 * Sets the confirmation by target id and leaves um_shown as it is.
	 */
	public synchronized void setMessageConfirmByTargetId(int idMessengerTargets) {
		ContentValues cv = new ContentValues();
		cv.put("um_confirm", 1);
		mDb.update("messages", cv, "id_messenger_targets = ?", new String[]{"" + idMessengerTargets});
	}

	//------------------------------------------------------------------ targets

	public synchronized void insertTargets(TargetsPack.Target[] targets) {
		// The targets list is replaced whole; a null array leaves it empty.
		mDb.delete("targets", null, null);
		for (TargetsPack.Target t : nn(targets, new TargetsPack.Target[0])) {
			ContentValues cv = new ContentValues();
			cv.put("id_project", t.id_project);
			cv.put("tar_name", t.tar_name);
			cv.put("tar_total", t.tar_total);
			cv.put("tar_target", t.tar_target);
			cv.put("tar_percent", t.tar_percent);
			cv.put("tar_percent_val", t.tar_percent_val);
			cv.put("tar_expected_val", t.tar_expected_val);
			cv.put("tar_message", t.tar_message);
			cv.put("tar_d_value", t.tar_d_value);
			cv.put("tar_d_exp", t.tar_d_exp);
			cv.put("tar_d_ok", t.tar_d_ok);
			cv.put("tar_d_range_comp", t.tar_d_range_comp);
			cv.put("tar_w_value", t.tar_w_value);
			cv.put("tar_w_ok", t.tar_w_ok);
			cv.put("tar_w_range_comp", t.tar_w_range_comp);
			cv.put("tar_m_value", t.tar_m_value);
			cv.put("tar_m_ok", t.tar_m_ok);
			cv.put("tar_m_range_comp", t.tar_m_range_comp);
			mDb.insert("targets", null, cv);
		}
	}

	/**
	 * A new message is stored unshown; the same message again keeps its shown flag.
	 */
	public synchronized void insertTargetsMessage(TargetsMessage msg) {
		if (msg == null)
			return;
		// Only the newest row is compared, by text and date, with equal treating two nulls as the
		// same.
		TargetsMessage last = getLatestTargetsMessage();
		ContentValues cv = new ContentValues();
		cv.put("msg", msg.msg);
		cv.put("date", msg.date);
		cv.put("days_passed", msg.days_passed);
		cv.put("days_total", msg.days_total);
		// The update sets no shown column, so a repeated message keeps its flag. A different one
		// is inserted and starts at shown 0.
		if (last != null && equal(last.msg, msg.msg) && equal(last.date, msg.date))
			mDb.update("targets_message", cv, "_id = (SELECT MAX(_id) FROM targets_message)", null);
		else
			mDb.insert("targets_message", null, cv);
	}

	public synchronized TargetsMessage getLatestTargetsMessage() {
		// The newest message is the one with the highest _id.
		Cursor c = mDb.rawQuery("SELECT msg, date, days_passed, days_total, shown FROM targets_message ORDER BY _id DESC LIMIT 1", null);
		TargetsMessage m = null;
		if (c.moveToFirst()) {
			m = new TargetsMessage();
			m.msg = c.getString(0);
			m.date = c.getString(1);
			m.days_passed = c.getInt(2);
			m.days_total = c.getInt(3);
			m.shown = c.getInt(4) > 0;
		}
		c.close();
		return m;
	}

	/**
	 * Only the shown flag of the newest row changes.
	 */
	public synchronized void updateTargetsMessage(TargetsMessage msg) {
		ContentValues cv = new ContentValues();
		cv.put("shown", msg.shown ? 1 : 0);
		mDb.update("targets_message", cv, "_id = (SELECT MAX(_id) FROM targets_message)", null);
	}

	public synchronized Cursor getTargetsCursor() {
		// targets has no key, so rowid serves as _id.
		return mDb.rawQuery("SELECT t.rowid AS _id, t.*, p.name AS p_name FROM targets t LEFT JOIN projects p ON p.id = t.id_project"
				+ " ORDER BY t.rowid", null);
	}

	//------------------------------------------------------------------ schedule and files

	public synchronized void insertWorktimes(Worktime[] worktimes) {
		// Worktimes are replaced whole; a null array empties them.
		mDb.delete("worktimes", null, null);
		for (Worktime w : nn(worktimes, new Worktime[0])) {
			ContentValues cv = new ContentValues();
			cv.put("date", w.date);
			cv.put("hours", w.hours);
			mDb.insert("worktimes", null, cv);
		}
	}

	public synchronized void clearUserFiles() {
		mDb.delete("user_files", null, null);
	}

	/**
	 * Rows are appended without a key, so callers run clearUserFiles first. The array must be
	 * non-null.
	 */
	public synchronized void insertUserFiles(UserFile[] files) {
		for (UserFile f : files) {
			ContentValues cv = new ContentValues();
			cv.put("name", f.name);
			cv.put("url", f.url);
			mDb.insert("user_files", null, cv);
		}
	}

	public synchronized UserFile[] getUserFiles() {
		Cursor c = mDb.rawQuery("SELECT name, url FROM user_files ORDER BY rowid", null);
		UserFile[] files = new UserFile[c.getCount()];
		for (int i = 0; c.moveToNext(); i++) {
			files[i] = new UserFile();
			files[i].name = c.getString(0);
			files[i].url = c.getString(1);
		}
		c.close();
		return files;
	}

	//------------------------------------------------------------------ main screen

	private static final String PLANNED = "SELECT " + LOC_LIST_COLUMNS + ", pl.id_proj AS proj_id, pl.id_report AS id_report,"
			+ " pl.note AS note, pl.date AS date, p.name AS project FROM planned pl"
			+ " JOIN localizations l ON l.id_proj = pl.id_proj AND l.id = pl.id_loc LEFT JOIN towns t ON t.id = l.id_city"
			+ " LEFT JOIN projects p ON p.id = pl.id_proj";

	/**
	 * Today's planned visits of the project.
	 */
	public synchronized Cursor getPlannedVisitsCursor(int projectId) {
		// Planned visits of the project, by date and then in the order they were downloaded; a
		// missing localization drops the visit.
		return mDb.rawQuery(PLANNED + " WHERE pl.id_proj = ? ORDER BY pl.date, pl.rowid", new String[]{"" + projectId});
	}

	public synchronized Cursor getPlannedVisitsAllProjectsCursor() {
		return mDb.rawQuery(PLANNED + " ORDER BY pl.date, pl.rowid", null);
	}

	/**
	 * Shops of the project (null: of every project) whose name, town or street holds the text, in
	 * the columns of the planned visits (a date of 0).
	 */
	public synchronized Cursor getLocalizationsCursor(Integer projectId, String text) {
		String like = "%" + text + "%";
		// 0 AS id_report and 0 AS date fill the columns of the planned list, so the same adapter
		// can show search results.
		String sql = "SELECT " + LOC_LIST_COLUMNS + ", l.id_proj AS proj_id, 0 AS id_report, l.note AS note, 0 AS date,"
				+ " p.name AS project FROM localizations l LEFT JOIN towns t ON t.id = l.id_city LEFT JOIN projects p ON p.id = l.id_proj"
				+ " WHERE (l.name LIKE ? OR COALESCE(t.name, l.city) LIKE ? OR l.street LIKE ?)";
		if (projectId == null)
			return mDb.rawQuery(sql + " ORDER BY l.name", new String[]{like, like, like});
		return mDb.rawQuery(sql + " AND l.id_proj = ? ORDER BY l.name", new String[]{like, like, like, "" + projectId});
	}

	//------------------------------------------------------------------ visit

	/**
	 * Makes the visit's report (open) unless it exists. A shop made in the app lends its uuid to
	 * the report, so the server can join the two.
	 */
	public synchronized void createReport(int projectId, int locId, int idReport, long startMillis, String uuid) {
		ContentValues cv = new ContentValues();
		cv.put("id_proj", projectId);
		cv.put("id_loc", locId);
		cv.put("id_report", idReport);
		cv.put("uuid", uuid != null ? uuid : UUID.randomUUID().toString());
		cv.put("status", VisitReport.STATUS_OPEN);
		cv.put("start_date", startMillis);
		cv.put("edit_date", startMillis);
		// IGNORE on UNIQUE (id_proj, id_loc, id_report) leaves an existing report untouched,
		// keeping its start, uuid and status, so reopening a visit does not restart it.
		mDb.insertWithOnConflict("reports", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
	}

	/**
	 * A form saved as a working copy makes the report not validated until that form is saved
	 * validated (unvalidated keeps one bit per form type).
	 */
	public synchronized void setReportFormValidated(int projectId, int locId, int idReport, int form, boolean validated) {
		// The form code picks the bit: form 3 gives 8. With unvalidated at 10 (forms 1 and 3
		// pending), validating form 3 gives 10 & ~8 = 2.
		int bit = 1 << form;
		mDb.execSQL("UPDATE reports SET unvalidated = " + (validated ? "unvalidated & ~?" : "unvalidated | ?")
				+ " WHERE id_proj = ? AND id_loc = ? AND id_report = ?", new Object[]{bit, projectId, locId, idReport});
	}

	/**
	 * Ends the visit: the report is DONE (ready for sending) with its start and end.
	 */
	public synchronized void finishReport(int projectId, int locId, int idReport, long start, Double startLat, Double startLon,
			Float startAcc, boolean startFromGps, long end, Double endLat, Double endLon, Float endAcc, boolean endFromGps, boolean noGps) {
		// This only updates: the report must already exist, made by createReport. edit_date moves
		// to the end time, and null coordinates are stored as NULL.
		ContentValues cv = new ContentValues();
		cv.put("status", VisitReport.STATUS_DONE);
		cv.put("start_date", start);
		cv.put("start_lat", startLat);
		cv.put("start_lon", startLon);
		cv.put("start_acc", startAcc);
		cv.put("start_from_gps", startFromGps ? 1 : 0);
		cv.put("end_date", end);
		cv.put("edit_date", end);
		cv.put("end_lat", endLat);
		cv.put("end_lon", endLon);
		cv.put("end_acc", endAcc);
		cv.put("end_from_gps", endFromGps ? 1 : 0);
		cv.put("no_gps_msg", noGps ? 1 : 0);
		mDb.update("reports", cv, "id_proj = ? AND id_loc = ? AND id_report = ?", new String[]{"" + projectId, "" + locId, "" + idReport});
	}

	/**
	 * The number of a gratis (type 3) or POS (type 4) WZ of the visit; printed adds one to its
	 * print count.
	 */
	public synchronized void setReportWz(int projectId, int locId, int idReport, int type, String numberFull, boolean printed) {
		// Any type other than TYPE_WZ_GRATIS writes the wz_pos_ columns. The prefix has two fixed
		// values, so splicing it into the SQL cannot inject text.
		String prefix = type == Document.TYPE_WZ_GRATIS ? "wz_gratis_" : "wz_pos_";
		// The print count grows by 1 only when printed is true; otherwise just the number is set.
		mDb.execSQL("UPDATE reports SET " + prefix + "no_full = ?, " + prefix + "print_count = " + prefix + "print_count + ?"
				+ " WHERE id_proj = ? AND id_loc = ? AND id_report = ?", new Object[]{numberFull, printed ? 1 : 0, projectId, locId, idReport});
	}

	public synchronized void clearDocumentLinesTemp(int projectId) {
		mDb.delete("document_lines_temp", "id_proj = ?", new String[]{"" + projectId});
	}

	/**
	 * Stores a new document of a visit with the lines of the document being made, and its totals.
	 */
	public synchronized void insertDocument(Document d, int idReport) {
		mDb.beginTransaction();
		try {
			ContentValues cv = new ContentValues();
			// The type column takes d.receipt, and the same value keys the copied lines and
			// updateDocumentTotals.
			cv.put("type", d.receipt);
			cv.put("number", d.number);
			cv.put("number_full", d.numberFull);
			cv.put("id_proj", d.projectId);
			cv.put("id_loc", d.locId);
			cv.put("id_report", idReport);
			cv.put("draw_date", d.drawDate);
			cv.put("sell_date", d.sellDate);
			cv.put("payment_date", d.paymentDate);
			cv.put("creation_date", d.actualCreationDate);
			cv.put("payment_way", d.paymentWay);
			cv.put("payment_term", d.paymentTerm);
			cv.put("shop_edited", d.shopWasEdited ? 1 : 0);
			cv.put("status", d.status);
			cv.put("discount_rate", d.discountRate);
			cv.put("inv_name", d.inv_name);
			cv.put("inv_street", d.inv_street);
			cv.put("inv_street_no", d.inv_street_no);
			cv.put("inv_flat_no", d.inv_flat_no);
			cv.put("inv_zipcode", d.inv_zipcode);
			cv.put("inv_city", d.inv_city);
			cv.put("inv_city_name", d.inv_city_name);
			cv.put("tax_no", d.tax_no);
			mDb.insertOrThrow("documents", null, cv);
			// Copies positive temporary lines with the catalogue's name, unit and VAT rate. A
			// temporary line whose product is not in the catalogue (id_report 0) is not copied.
			mDb.execSQL("INSERT INTO document_lines (type, number, id_proj, product_id, name, unit_id, unit_name, qty, vat_rate,"
					+ " base_price, discount_price, netto_base, netto_discount, brutto_base, brutto_discount)"
					+ " SELECT ?, ?, t.id_proj, t.product_id, p.name, p.id_unit, u.name, t.qty, p.vat, t.base_price, t.discount_price,"
					+ " t.netto_base, t.netto_discount, t.brutto_base, t.brutto_discount FROM document_lines_temp t"
					+ " JOIN products p ON p.id_proj = t.id_proj AND p.id = t.product_id AND p.id_report = 0"
					+ " LEFT JOIN units u ON u.id = p.id_unit WHERE t.id_proj = ? AND t.qty > 0",
					new Object[]{d.receipt, d.number, d.projectId});
			// Clearing the temporary lines in the same transaction means a failed insert, such as
			// a duplicate type and number, keeps them for another try.
			mDb.delete("document_lines_temp", "id_proj = ?", new String[]{"" + d.projectId});
			updateDocumentTotals(d.receipt, d.number);
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
	}

	public synchronized void setDocumentPrinted(int type, int number) {
		ContentValues cv = new ContentValues();
		cv.put("status", Document.STATUS_PRINTED);
		mDb.update("documents", cv, "type = ? AND number = ?", new String[]{"" + type, "" + number});
	}

	/**
	 * The documents made in one visit.
	 */
	public synchronized Cursor getReportDocumentsCursor(int projectId, int locId, int idReport) {
		// documents has a two-column key, so rowid serves as _id.
		return mDb.rawQuery("SELECT rowid AS _id, type, number, number_full, gross, status, discount_rate FROM documents"
				+ " WHERE id_proj = ? AND id_loc = ? AND id_report = ? ORDER BY creation_date, rowid",
				new String[]{"" + projectId, "" + locId, "" + idReport});
	}

	public synchronized Cursor getDistributorsCursor(int projectId) {
		return mDb.rawQuery("SELECT id AS _id, name FROM distributors WHERE id_proj = ? ORDER BY name", new String[]{"" + projectId});
	}

	/**
	 * The products of the project with the quantities and discount of the visit's order.
	 */
	public synchronized Cursor getOrderLinesForVisit(int projectId, int locId, int idReport) {
		// The subquery finds the visit's order. With no order it is NULL, no line matches, and
		// every product shows quantity 0 and discount 0.
		return mDb.rawQuery("SELECT p.id AS _id, p.name AS name, p.marked AS marked, COALESCE(ol.qty, 0) AS qty,"
				+ " p.base_price AS base_price, p.vat AS vat, u.name AS unit, p.id_unit AS unit_id, COALESCE(ol.discount, 0) AS discount,"
				+ " p.ean AS ean, p.trademark AS trademark, p.category AS category FROM products p LEFT JOIN units u ON u.id = p.id_unit"
				+ " LEFT JOIN order_lines ol ON ol.product_id = p.id AND ol.id_order = (SELECT _id FROM orders WHERE id_proj = ?"
				+ " AND id_loc = ? AND id_report = ?) WHERE p.id_proj = ? AND p.id_report = 0 ORDER BY p.rowid",
				new String[]{"" + projectId, "" + locId, "" + idReport, "" + projectId});
	}

	/**
	 * Removes the visit's order and its lines.
	 */
	public synchronized void deleteOrder(int projectId, int locId, int idReport) {
		String[] key = {"" + projectId, "" + locId, "" + idReport};
		// Lines are found through the orders row, so they must go before it.
		mDb.execSQL("DELETE FROM order_lines WHERE id_order IN (SELECT _id FROM orders WHERE id_proj = ? AND id_loc = ? AND id_report = ?)", key);
		mDb.delete("orders", "id_proj = ? AND id_loc = ? AND id_report = ?", key);
	}

	/**
	 * Stores the visit's order (one per visit), its lines with a quantity.
	 */
	public synchronized void saveOrder(int projectId, int locId, int idReport, int idDistrib, boolean email, String notes,
			int discount, List<OrderLine> lines) {
		mDb.beginTransaction();
		try {
			// The visit's previous order and its lines are removed first, which keeps one order
			// per visit. A saved order gets a new _id each time.
			deleteOrder(projectId, locId, idReport);
			ContentValues cv = new ContentValues();
			cv.put("id_proj", projectId);
			cv.put("id_loc", locId);
			cv.put("id_report", idReport);
			cv.put("id_distrib", idDistrib);
			cv.put("email", email ? 1 : 0);
			cv.put("notes", notes);
			cv.put("discount", discount);
			// The new _id links the lines. Lines of quantity 0 or less are not stored.
			long id = mDb.insertOrThrow("orders", null, cv);
			for (OrderLine l : lines) {
				if (l.qty <= 0)
					continue;
				ContentValues lv = new ContentValues();
				lv.put("id_order", id);
				lv.put("product_id", l.productId);
				lv.put("name", l.name);
				lv.put("unit", l.unit);
				lv.put("unit_id", l.unitId);
				lv.put("qty", l.qty);
				lv.put("base_price", l.orginalPrice);
				lv.put("tax", l.tax);
				lv.put("discount", l.discountInt);
				mDb.insertOrThrow("order_lines", null, lv);
			}
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
	}

	/**
	 * past_orders has no key, so rowid serves as _id, and rows come in download order.
	 */
	public synchronized Cursor getPastOrdersCursor(int projectId, int locId) {
		return mDb.rawQuery("SELECT rowid AS _id, order_number, order_date FROM past_orders WHERE id_proj = ? AND id_loc = ? ORDER BY rowid",
				new String[]{"" + projectId, "" + locId});
	}

	public synchronized Cursor getPastDocumentsCursor(int projectId, int locId) {
		return mDb.rawQuery("SELECT rowid AS _id, type, number_full, date, gross FROM past_documents WHERE id_proj = ? AND id_loc = ?"
				+ " ORDER BY rowid", new String[]{"" + projectId, "" + locId});
	}

	//------------------------------------------------------------------ sending

	/**
	 * Finished reports, not sent yet.
	 */
	public synchronized Cursor getReportsToSend() {
		// Only DONE reports. Reports whose sending failed have a different status and are not
		// returned. SELECT * means callers read columns by name.
		return mDb.rawQuery("SELECT * FROM reports WHERE status = ? ORDER BY _id", new String[]{"" + VisitReport.STATUS_DONE});
	}

	/**
	 * reportRowId is the reports._id, not id_report.
	 */
	public synchronized void setReportStatus(int reportRowId, int status) {
		ContentValues cv = new ContentValues();
		cv.put("status", status);
		mDb.update("reports", cv, "_id = ?", new String[]{"" + reportRowId});
	}

	/**
	 * Every saved answer of a visit with the type of its question (3 for item quantities).
	 */
	public synchronized Cursor getReportAnswers(int projectId, int locId, int idReport) {
		// The LEFT JOIN keeps answers that have no question row, such as the built-in quantity
		// answers, and COALESCE gives them the incremental numeric type.
		return mDb.rawQuery("SELECT a.form, a.id_item, a.id_question, a.answer_num, a.answer_text,"
				+ " COALESCE(q.type, " + Question.QUESTION_TYPE_NUMERIC_INCR_DECR + ") AS type FROM answers a"
				+ " LEFT JOIN questions q ON q.id_proj = a.id_proj AND q.id = a.id_question AND q.id_report = a.id_report"
				+ " WHERE a.id_proj = ? AND a.id_loc = ? AND a.id_report = ? ORDER BY a.rowid",
				new String[]{"" + projectId, "" + locId, "" + idReport});
	}

	/**
	 * The visit's photos of every collection, except those downloaded from the server.
	 */
	public synchronized Cursor getReportPhotos(int projectId, int locId, int idReport) {
		// Photos stored through insertPhotosAsOriginal have original 1 and are left out.
		return mDb.rawQuery("SELECT _id, collection, path, description, latitude, longitude FROM photos"
				+ " WHERE id_proj = ? AND id_loc = ? AND id_report = ? AND original = 0 ORDER BY _id",
				new String[]{"" + projectId, "" + locId, "" + idReport});
	}

	public synchronized Cursor getReportOrders(int projectId, int locId, int idReport) {
		return mDb.rawQuery("SELECT _id, id_distrib, email, notes, discount FROM orders WHERE id_proj = ? AND id_loc = ? AND id_report = ?",
				new String[]{"" + projectId, "" + locId, "" + idReport});
	}

	public synchronized List<OrderLine> getOrderLines(int orderId) {
		// Lines are read in the order saveOrder stored them.
		Cursor c = mDb.rawQuery("SELECT product_id, name, qty, base_price, tax, unit, discount, unit_id FROM order_lines"
				+ " WHERE id_order = ? ORDER BY rowid", new String[]{"" + orderId});
		List<OrderLine> lines = new ArrayList<OrderLine>();
		while (c.moveToNext()) {
			OrderLine l = new OrderLine(c.getInt(0), c.getString(1), false,
					c.getInt(2), c.getFloat(3), c.getFloat(4), 0f, 0f, 0f, c.getString(5), c.getInt(6), c.getInt(7), null, null, null);
			l.setQty(l.qty);
			lines.add(l);
		}
		c.close();
		return lines;
	}

	//------------------------------------------------------------------ helpers

	private int intQuery(String sql, Object... args) {
		// Each value becomes a string argument: 5 gives "5" and a null gives "null". A query with
		// no row returns 0.
		String[] a = new String[args.length];
		for (int i = 0; i < args.length; i++)
			a[i] = "" + args[i];
		Cursor c = mDb.rawQuery(sql, a);
		int v = c.moveToFirst() ? c.getInt(0) : 0;
		c.close();
		return v;
	}

	/**
	 * True when the query returns any row; the cursor is closed before returning.
	 */
	private boolean exists(String sql, Object... args) {
		String[] a = new String[args.length];
		for (int i = 0; i < args.length; i++)
			a[i] = "" + args[i];
		Cursor c = mDb.rawQuery(sql, a);
		boolean e = c.getCount() > 0;
		c.close();
		return e;
	}

	/**
	 * Reads by column name, so the column must be in the select list.
	 */
	private static String str(Cursor c, String column) {
		return c.getString(c.getColumnIndex(column));
	}

	/**
	 * A null amount passes through as null, and others keep every digit, with no exponent
	 * notation.
	 */
	private static String text(BigDecimal d) {
		return d != null ? d.toPlainString() : null;
	}

	private static BigDecimal decimal(String s) {
		return s != null ? new BigDecimal(s) : null;
	}

	/**
	 * Null-safe equality: two nulls are equal, and a null never equals a text.
	 */
	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Lets loops run over a null array as if it were empty.
	 */
	private static <T> T[] nn(T[] array, T[] empty) {
		return array != null ? array : empty;
	}
}
