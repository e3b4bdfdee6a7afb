/*
 * Carries one answer to a general question.
 */
package com.lorlavio.sfa.datadefs;

public class ReportQuestion {
	public int question_id;
	public int answer_id;
	public String answer_text;
}
