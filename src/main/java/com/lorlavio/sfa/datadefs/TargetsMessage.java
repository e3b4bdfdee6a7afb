package com.lorlavio.sfa.datadefs;

/**
 * The message that comes with the targets, shown once.
 */
public class TargetsMessage {
	public String msg;
	public String date;
	public Integer days_passed;
	public Integer days_total;
	public boolean shown;
}
