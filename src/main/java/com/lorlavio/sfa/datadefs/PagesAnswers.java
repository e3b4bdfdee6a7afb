/*
 * Holds the single int that Gson reads from the key answers_pages.
 */
package com.lorlavio.sfa.datadefs;

public class PagesAnswers {
	public int answers_pages;
}
