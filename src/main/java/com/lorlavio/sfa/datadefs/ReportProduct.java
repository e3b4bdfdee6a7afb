/*
 * Carries one answer to a question about a product.
 */
package com.lorlavio.sfa.datadefs;

public class ReportProduct {
	public int question_id;
	public int answer_id;
	public String answer_text;
	public int product_id;
}
