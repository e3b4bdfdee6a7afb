/*
 * Holds the single int that Gson reads from the key localization_pages.
 */
package com.lorlavio.sfa.datadefs;

public class PagesLocalizations {
	public int localization_pages;
}
