/*
 * Carries one answer to a question about a POS item.
 */
package com.lorlavio.sfa.datadefs;

public class ReportPOS {
	public int question_id;
	public int answer_id;
	public String answer_text;
	public int pos_id;
}
