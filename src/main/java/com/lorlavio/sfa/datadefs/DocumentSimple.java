package com.lorlavio.sfa.datadefs;

/**
 * A document of a visit as it is sent to the server.
 */
public class DocumentSimple {
	public int type;
	public int number;
	public String number_full;
	public long draw_date;
	public long sell_date;
	public long payment_date;
	public int payment_way;
	public int payment_term;
	public int status;
	public int discount_rate;
	public String net;
	public String gross;
	public DocumentLineSimple[] lines;
}
