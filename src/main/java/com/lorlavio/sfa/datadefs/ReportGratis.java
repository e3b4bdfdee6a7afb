/*
 * Carries one answer to a question about a gratis item.
 */
package com.lorlavio.sfa.datadefs;

public class ReportGratis {
	public int question_id;
	public int answer_id;
	public String answer_text;
	public int gratis_id;
}
