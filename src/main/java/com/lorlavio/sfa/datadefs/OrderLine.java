/*
 * Holds one order line with float prices and values that recalc rebuilds whenever setQty changes
 * the quantity. The constructor stores the given values as they are and copies the starting base
 * price into orginalPrice. Each recalc derives the discounted unit price, net, tax and gross from
 * orginalPrice using BigDecimal with half-up rounding to two decimals.
 */
package com.lorlavio.sfa.datadefs;

import java.io.Serializable;
import java.math.BigDecimal;

public class OrderLine implements Serializable{

	public int productId;
	public String name;
	public boolean marked;
	public int qty;
	public float basePrice;
	/**
	 * Undiscounted price. recalc always starts from it, so repeated calls do not apply the
	 * discount twice.
	 */
	public float orginalPrice;
	public float tax;
	public float netValue;
	public float taxValue;
	public float grossValue;
	public String unit;
	public int unitId;
	public int discountInt;
	public float discount;
	public String ean;
	public String trademark;
	public String category;


	public OrderLine(int productId, String name, boolean marked, int qty,
			float basePrice, float tax, float netValue, float taxValue, float grossValue, String unit, int discount, int unitId, String ean, String trademark, String category) {
		this.productId = productId;
		this.name = name;
		this.marked = marked;
		this.qty = qty;
		this.basePrice = basePrice;
		this.orginalPrice = basePrice;
		this.tax = tax;
		this.netValue = netValue;
		this.taxValue = taxValue;
		this.grossValue = grossValue;
		this.unit = unit;
		this.unitId = unitId;
		this.discountInt = discount;
		// The discount percent is kept both as an int and as a fraction, e.g. 15 -> 0.15.
		this.discount = discountInt / 100f;
		this.ean = ean;
		this.trademark = trademark;
		this.category = category;
	}

	public void setQty(int qty) {
		this.qty = qty;

		recalc();
	}

	/**
	 * Example: orginalPrice 10.00, discountInt 10, qty 3, tax 23 gives price 9.00, net 27.00, tax
	 * 6.21 and gross 33.21. Gross is not rescaled, but both of its addends already have two
	 * decimals.
	 */
	private void recalc() {
		this.discount = discountInt / 100f;
		BigDecimal discount = new BigDecimal(discountInt).divide(new BigDecimal(100f));
		// new BigDecimal(float) holds the float's exact binary value, so the rounding a few lines
		// below is what brings the price back to cents.
		BigDecimal price = new BigDecimal(orginalPrice);
		price = price.subtract(price.multiply(discount));
		price = price.setScale(2, BigDecimal.ROUND_HALF_UP);
		BigDecimal quantity = new BigDecimal(qty);
		this.basePrice = price.floatValue();

		BigDecimal net = price.multiply(quantity);
		net = net.setScale(2, BigDecimal.ROUND_HALF_UP);
		this.netValue = net.floatValue();

		BigDecimal taxAmount = new BigDecimal(tax);
		BigDecimal hundred = new BigDecimal(100f);
		taxAmount = taxAmount.divide(hundred);
		taxAmount = net.multiply(taxAmount);
		taxAmount = taxAmount.setScale(2, BigDecimal.ROUND_HALF_UP);
		this.taxValue = taxAmount.floatValue();

		this.grossValue = net.add(taxAmount).floatValue();
	}
}
