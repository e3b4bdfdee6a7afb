/*
 * Holds one line of a sales document with its product, unit, quantities and money amounts as
 * BigDecimal values rounded half-up to two decimals. The long constructor takes the net and gross
 * values already worked out and derives only the VAT fraction and the VAT amount. The short
 * constructor derives all of them from quantity, unit base price and VAT percent. In that path the
 * document kind decides whether gross comes from the unit price or from the rounded net total.
 */
package com.lorlavio.sfa.datadefs;

import java.math.BigDecimal;

public class DocumentLine  {

    public int docNumber;
	public int productId;
    public String name;
    public int unitId;
    public String unitName;
    public int projectId;
    public int qty;
    public int availableQty;
    /**
     * Shared 1.00 used to build the 1 + vat multiplier. It is public and not final, so reassigning
     * it changes gross for every line built afterwards.
     */
    public static BigDecimal one = new BigDecimal(1);

    static {
        one = one.setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    public int vatRate;
    public BigDecimal vat;
    public BigDecimal basePrice;
    public BigDecimal discountPrice;
    public BigDecimal nettoBase;
    public BigDecimal nettoDiscount;
    public BigDecimal bruttoBase;
    public BigDecimal bruttoDiscount;
    public BigDecimal vatAmount;

    public boolean error;

    public DocumentLine(int type, int docNumber, int productId, String name, int unitId,
                        String unitName, int projectId, int qty, int availableQty, BigDecimal basePrice,
                        BigDecimal discountPrice, BigDecimal nettoBase, BigDecimal nettoDiscount, BigDecimal bruttoBase,
                        BigDecimal bruttoDiscount, int vatRate) {
	    this.docNumber = docNumber;
	    this.productId = productId;
	    this.name = name;
	    this.unitId = unitId;
	    this.unitName = unitName;
	    this.projectId = projectId;
	    this.qty = qty;
	    this.availableQty = availableQty;
        this.basePrice = basePrice;
        this.discountPrice = discountPrice;
        this.nettoBase = nettoBase;
        this.nettoDiscount = nettoDiscount;
        this.bruttoBase = bruttoBase;
        this.bruttoDiscount = bruttoDiscount;
        // VAT amount is gross after discount minus net after discount, e.g. 12.30 - 10.00 = 2.30.
        vatAmount = bruttoDiscount.subtract(nettoDiscount);
        this.vatRate = vatRate;
        // Turns a percent into a fraction, e.g. 23 -> 0.23. Going through Float.toString yields
        // the short decimal text, whereas new BigDecimal(float) would carry the float's long
        // binary expansion into every later product.
        float v = vatRate/100f;
        vat = new BigDecimal(Float.toString(v));
        vat = vat.setScale(2, BigDecimal.ROUND_HALF_UP);
	}

	public DocumentLine(int type, int docNumber, int productId, String name, int unitId,
                        String unitName, int projectId, int qty, int availableQty,
                        BigDecimal basePrice, int vatRate) {
        this.docNumber = docNumber;
        this.productId = productId;
        this.name = name;
        this.unitId = unitId;
        this.unitName = unitName;
        this.projectId = projectId;
        this.qty = qty;
        this.availableQty = availableQty;
        this.vatRate = vatRate;
        float v = vatRate/100f;
        vat = new BigDecimal(Float.toString(v));
        vat = vat.setScale(2, BigDecimal.ROUND_HALF_UP);

        BigDecimal qtyDecimal = new BigDecimal(this.qty);
        qtyDecimal = qtyDecimal.setScale(2, BigDecimal.ROUND_HALF_UP);

        this.basePrice = basePrice;

        // No discount is applied here: the discount price and net discount start as copies of the
        // base values.
        this.discountPrice = new BigDecimal(basePrice.toString());
        this.discountPrice = discountPrice.setScale(2, BigDecimal.ROUND_HALF_UP);

        // Example: qty 2 at 10.00 gives net 20.00.
        this.nettoBase = qtyDecimal.multiply(this.basePrice);
        this.nettoBase = nettoBase.setScale(2, BigDecimal.ROUND_HALF_UP);
        this.nettoDiscount = new BigDecimal(this.nettoBase.toString());
        this.nettoDiscount = nettoDiscount.setScale(2, BigDecimal.ROUND_HALF_UP);

        // Receipts multiply the unrounded unit gross by quantity, while other kinds multiply the
        // already rounded net total. The two paths can therefore differ by a cent. With qty 2,
        // price 10.00 and vat 0.23, both give 24.60.
        if (Document.TYPE_RECEIPT == type) {
            // receipts: gross computed from the unit gross price
            this.bruttoBase = qtyDecimal.multiply(one.add(vat).multiply(this.basePrice));
        } else {
            this.bruttoBase = one.add(vat).multiply(this.nettoBase);
        }

        bruttoBase = bruttoBase.setScale(2, BigDecimal.ROUND_HALF_UP);
        this.bruttoDiscount = new BigDecimal(this.bruttoBase.toString());
        this.bruttoDiscount = bruttoDiscount.setScale(2, BigDecimal.ROUND_HALF_UP);

        // Continuing the example: 24.60 - 20.00 = 4.60.
        this.vatAmount = bruttoDiscount.subtract(nettoDiscount);
    }
}
