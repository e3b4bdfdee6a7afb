/*
 * Holds the single int that Gson reads from the key cities_pages.
 */
package com.lorlavio.sfa.datadefs;

public class PagesCities {
	public int cities_pages;
}
