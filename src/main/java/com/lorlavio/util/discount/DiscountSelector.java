package com.lorlavio.util.discount;

import com.lorlavio.sfa.datadefs.Rabat;

import java.math.BigDecimal;

/**
 * Chooses the threshold discount (rabat progowy) for a total: the discount with the highest level
 * not above the total. The same Rabat object is returned for the same threshold, so callers may
 * compare references.
 */
public class DiscountSelector {

	private final Rabat[] mDiscounts;

	/**
	 * @throws MultipleDiscountTypesException when automatic and manual discounts are mixed
	 */
	public DiscountSelector(Rabat[] discounts) {
		mDiscounts = discounts != null ? discounts : new Rabat[0];
		for (Rabat r : mDiscounts) {
			if (r.r_type != mDiscounts[0].r_type)
				throw new MultipleDiscountTypesException("Dozwolony tylko jeden rodzaj rabatów");
		}
	}

	/**
	 * null when the total is below every level.
	 */
	public Rabat findDiscount(BigDecimal total) {
		Rabat found = null;
		for (Rabat r : mDiscounts) {
			if (r.level.compareTo(total) <= 0 && (found == null || r.level.compareTo(found.level) > 0))
				found = r;
		}
		return found;
	}
}
