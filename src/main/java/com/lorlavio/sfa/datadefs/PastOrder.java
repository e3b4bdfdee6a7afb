package com.lorlavio.sfa.datadefs;

/**
 * An order from the shop's history.
 */
public class PastOrder {
	public String order_number;
	public String order_date;
	public String order_company;
	public String order_notes;
	public boolean order_email;
	public PastDocumentLine[] lines;
}
