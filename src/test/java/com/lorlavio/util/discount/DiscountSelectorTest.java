/*
 * Checks that DiscountSelector picks the discount level from an order total, and that the
 * constructor rejects a mix of automatic and manual discounts.
 */
package com.lorlavio.util.discount;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.lorlavio.sfa.datadefs.Rabat;

import org.junit.Test;

import java.math.BigDecimal;

public class DiscountSelectorTest {

    @Test
    public void highestLevelNotAboveTheTotalIsChosen() {
        Rabat low = new Rabat("100", 2, Rabat.TYPE_AUTO);
        Rabat high = new Rabat("500", 5, Rabat.TYPE_AUTO);
        // The levels are given highest first, so the choice cannot depend on the array order.
        DiscountSelector selector = new DiscountSelector(new Rabat[]{high, low});

        assertNull(selector.findDiscount(new BigDecimal("99.99")));
        // A level applies from its own amount upward: 100.00 meets 100, while 99.99 meets no level
        // and gives null.
        assertSame(low, selector.findDiscount(new BigDecimal("100.00")));
        assertSame(low, selector.findDiscount(new BigDecimal("499.99")));
        assertSame(high, selector.findDiscount(new BigDecimal("1000")));
    }

    @Test(expected = MultipleDiscountTypesException.class)
    public void automaticAndManualDiscountsCannotBeMixed() {
        // The exception comes from the constructor itself, before any total is looked up.
        new DiscountSelector(new Rabat[]{new Rabat("100", 2, Rabat.TYPE_AUTO), new Rabat("0", 10, Rabat.TYPE_MANUAL)});
    }
}
