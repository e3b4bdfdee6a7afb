/*
 * Checks the amounts SentVisitAndLoc.FullProductItem works out from an OrderLine. The expected
 * values fit 3 units at 12.50 with a price of 11.25, which is 12.50 less ten percent, and 23% tax
 * rounded to cents.
 */
package com.lorlavio.sfa.datadefs;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The order line sent with a visit, on the example of its comment.
 */
public class FullProductItemTest {

    @Test
    public void discountedAndTaxedAmountsAreRoundedToCents() {
        OrderLine line = new OrderLine(7, "Kawa", false, 3, 12.50f, 23f, 0f, 0f, 0f, "szt", 10, 1, null, null, null);
        SentVisitAndLoc.FullProductItem item = new SentVisitAndLoc().new FullProductItem(line);

        assertEquals(11.25f, item.discount_price, 0.001f);
        assertEquals(37.50f, item.netto_base, 0.001f);
        assertEquals(33.75f, item.netto_discount, 0.001f);
        // 37.50 × 1.23 = 46.125, which rounds to 46.13. For the discounted total, 33.75 × 1.23 =
        // 41.5125, which rounds to 41.51.
        assertEquals(46.13f, item.brutto_base, 0.001f);
        assertEquals(41.51f, item.brutto_discount, 0.001f);
    }
}
