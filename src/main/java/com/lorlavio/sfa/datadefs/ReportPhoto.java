/*
 * Carries a photo answer as text only.
 */
package com.lorlavio.sfa.datadefs;

public class ReportPhoto {
	public String answer_text;
}
