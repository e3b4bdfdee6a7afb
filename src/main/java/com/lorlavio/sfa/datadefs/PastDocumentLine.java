package com.lorlavio.sfa.datadefs;

import java.math.BigDecimal;

/**
 * A line of an order or document from the shop's history.
 */
public class PastDocumentLine {
	public int product_id;
	public String product_name;
	public String unit_name;
	public int qty;
	public int vat_rate;
	public BigDecimal discount_price;
	public BigDecimal netto_discount;
	public BigDecimal brutto_discount;
}
