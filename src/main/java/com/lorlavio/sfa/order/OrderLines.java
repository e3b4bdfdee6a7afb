/*
 * Holds an order's lines in a serializable list and derives filtered copies, summed totals and one
 * shared discount percent from them. getLines builds a new list on each call, so callers can
 * rebuild views freely while the backing list keeps insertion order; setDiscount writes the
 * percent to each line and then runs setQty again with the unchanged quantity so it sees the new
 * percent.
 */
package com.lorlavio.sfa.order;

import com.lorlavio.sfa.datadefs.OrderLine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.sf.junidecode.Junidecode;

public class OrderLines implements Serializable {

	private List<OrderLine> lines = new ArrayList<OrderLine>();

	public void addLine(OrderLine line) {
		lines.add(line);
	}

	/**
	 * Both filters must pass: qtyGT0 drops zero-quantity lines, and a non-null searchStr keeps a
	 * line only if the trimmed, lowercased, transliterated term is a substring of its name, brand
	 * or category (normalized the same way) or of its raw EAN; a blank term matches every line.
	 */
	public List<OrderLine> getLines(boolean qtyGT0, String searchStr) {

		if (searchStr != null)
			searchStr = Junidecode.unidecode(searchStr.trim().toLowerCase());

		List<OrderLine> visibleLines = new ArrayList<OrderLine>();
		for (OrderLine line : lines) {
			if (qtyGT0 && line.qty == 0)
				continue;

			// search filter
			if (searchStr != null) {
				String name = line.name.trim().toLowerCase();
				String brand = line.trademark != null ? line.trademark.trim()
						.toLowerCase() : "";
				String category = line.category != null ? line.category.trim()
						.toLowerCase() : "";

				name = Junidecode.unidecode(name);
				brand = Junidecode.unidecode(brand);
				category = Junidecode.unidecode(category);

				if (!(name.contains(searchStr)
						|| (line.ean != null && line.ean.contains(searchStr))
						|| brand.contains(searchStr) || category
							.contains(searchStr)))
					continue;
			}// search filter

			visibleLines.add(line);
		}

		return visibleLines;
	}

	/**
	 * Sums every line, filters ignored; an empty order gives all zeros.
	 */
	public Totals getTotals() {
		Totals totals = new Totals();
		for (OrderLine line : lines) {
			totals.qty += line.qty;
			totals.grossValue += line.grossValue;
			totals.netValue += line.netValue;
			totals.taxValue += line.taxValue;
		}
		return totals;
	}

	public void setDiscount(int percent) {
		for (OrderLine line : lines) {
			line.discountInt = percent;
			line.setQty(line.qty);
		}
	}

	/**
	 * Returns the first nonzero line percent, or 0 if none has one; after setDiscount all lines
	 * share one value.
	 */
	public int getCurrentDiscount() {
		for (OrderLine line : lines) {
			if (line.discountInt != 0) {
				return line.discountInt;
			}
		}

		return 0;
	}

	static public class Totals {
		public int qty = 0;
		public float grossValue = 0f;
		public float netValue = 0f;
		public float taxValue = 0f;
	}
}
