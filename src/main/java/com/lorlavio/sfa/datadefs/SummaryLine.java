/*
 * Holds one product row of a summary with quantity, tax, unit price and net, gross and tax sums;
 * the constructor stores each argument as given and neither computes nor checks anything, so the
 * caller must keep the sums consistent.
 */
package com.lorlavio.sfa.datadefs;

public class SummaryLine {

    public int productId;
    public String productName;
    public String unit;
    public int qty;
    public int tax;
    public float unitPrice;
    public float nettoSum;
    public float bruttoSum;
    public float taxSum;

    public SummaryLine(int productId, String productName, String unit, int qty, int tax, float unitPrice, float nettoSum, float bruttoSum, float taxSum) {
        this.productId = productId;
        this.productName = productName;
        this.unit = unit;
        this.qty = qty;
        this.tax = tax;
        this.unitPrice = unitPrice;
        this.nettoSum = nettoSum;
        this.bruttoSum = bruttoSum;
        this.taxSum = taxSum;
    }
}
