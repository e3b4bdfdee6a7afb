package com.lorlavio.sfa.datadefs;

/**
 * One day of the user's week schedule.
 */
public class Worktime {
	public String date;
	public String hours;
}
