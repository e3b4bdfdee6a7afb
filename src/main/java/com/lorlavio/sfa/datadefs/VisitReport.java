package com.lorlavio.sfa.datadefs;

import java.util.List;

/**
 * A visit report: a planned visit of today, a report sent back to be corrected, or a visit made
 * in the app. date is in epoch milliseconds.
 */
public class VisitReport {

	public static final int STATUS_OPEN = 0;
	public static final int STATUS_DONE = 1;
	public static final int STATUS_SENT = 2;
	public static final int STATUS_PROBLEM_SENDING = 3;

	public int id_report;
	public int id_project;
	public int id_localization;
	public long date;
	public String note;
	public int need_update;
	public int status;

	public List<Question> questions;
	public List<Product> products;
	public List<Pos> pos;
	public List<Gratis> gratis;
}
