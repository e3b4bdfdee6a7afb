package com.lorlavio.sfa.datadefs;

import java.math.BigDecimal;

/**
 * A saved document line as printed and sent.
 */
public class DocumentLineSimple {
	public int product_id;
	public String product_name;
	public int qty;
	public int vat_rate;
	public BigDecimal discount_price;
	public BigDecimal netto_discount;
	public BigDecimal brutto_discount;
}
