/*
 * A Gson-serialized log record; LogSender fills it from the database and sends it in pages.
 */
package com.lorlavio.sfa.datadefs;

/**
 * A log entry; time in seconds.
 */
public class LogEntry {
	/**
	 * The possible values of the type field.
	 */
	public static final int TYPE_ERROR = 1;
	public static final int TYPE_CLEAR_DATABASE = 2;
	public static final int TYPE_SYNCHRONIZATION = 3;
	public static final int TYPE_FETCHING_NEW_APP_VERSION = 4;
	public static final int TYPE_NOT_SEND_VISITS_EXIST = 5;
	public static final int TYPE_PLANNED_VISIT = 6;

	public int type;
	public int time;
	public String text;
}
