/*
 * Collects per-project feature switches and settings, mostly booleans defaulting to false, plus
 * item options, invoice data and connected-project details. The products summary sections are
 * stored as the string products_summary_sections_str in the form "1;2;3".
 * setProductsSummarySections writes that string from integer keys. getProductsSummarySections
 * parses it back into ProductsSummarySection values, and hasProductsSummarySection searches the
 * result. The list is rebuilt on each call. The setter leaves the products_summary_sections array
 * untouched.
 */
package com.lorlavio.sfa.datadefs;

import java.util.ArrayList;
import java.util.List;

public class ProjectOptions {
	
	public boolean hasStore;
	public boolean hasInvoices;
	public boolean hasOrders;
	public boolean hasPhotos;
	public boolean hasRabats;
	public boolean hasGeneralQuestions;
	public boolean hasLocalizationQuestions;
	public boolean hasReceipts = false;
	public boolean delayedPayments = false;
	public boolean distRequired = false;
	public boolean distEmailRequired = false;
	public boolean orderToShop = false;
	public boolean orderToShopEmailRequired = false;
	public boolean orderToShopContactPersonRequired = false;
	public boolean orderDeliveryDate = false;
	public boolean oneMailRequired = false;
	public boolean orderEditInvoiceAddress = false;
	public boolean hasPromo = false;
	public boolean newLocalization;
	public int minPhotos = 0;
	public boolean changeSellPrices = false;
	public boolean changeOrderPrices = false;

	public boolean paymentsHistory = false;
	public boolean overdueTotals = false;
	public boolean showWeekSchedule = false;
	public Integer projectPattern = null;

	public ProjectItemOptions products;
	public ProjectItemOptions gratis;
	public ProjectItemOptions pos;
	public String productsName;
	
	public boolean notScheduled;
	public boolean reloadLists;
	
	public boolean printKP = false;
	public boolean hasWZ = false;
	public boolean gratisWZ = false;
	public boolean posWZ = false;
	public GratisWzData gratisWZdata = null;
	public String invoice_number_format;
	public boolean hasKilometers = false;
	public boolean hasKilometersStart = false;
	public Integer closedShopId = null;
	public Integer[] closedShopInfo = null;
	/**
	 * Defaults to true, unlike most switches here.
	 */
	public boolean hasTargets = true;
	public boolean noDiskPhotos = false;
	public int forcedVisitLocation = 0;
    public boolean networkProject;

	public String invoice_data_string;
	public Company invoice_data;
	
	public int fakegps_user_notification = 0;

	public boolean forceFirstPhoto = false;

	public boolean shelfRecognition = false;
	public boolean products_scanner = false;
	public boolean products_summary = false;
	public String products_summary_sections_str;
	public Integer[] products_summary_sections = null;
	public int products_availability_question = 0;
	public int connected_project = 0;
	public String conncted_sections_str;
	public String[] connected_sections = null;
	public int photo_watermark_data = 0;

	public boolean showProjectReportWorkTime = false;

	/**
	 * True when either invoices or WZ documents are enabled.
	 */
	public boolean hasDocuments() {
		return hasInvoices || hasWZ;
	}

	public boolean hasProductsSummarySection(ProductsSummarySection section) {
		return getProductsSummarySections().contains(section);
	}

	// format danych "section1;section2;section3;..."
	public List<ProductsSummarySection> getProductsSummarySections() {
		// A null string gives an empty list. Tokens that are not integers throw inside the loop,
		// are caught and printed, and are skipped. Unknown keys map to null and are dropped. For
		// example, "1;4;x;9" gives TOTAL_ALL and MUST_CATEGORIES.
		List<ProductsSummarySection> sections = new ArrayList<>();
		if (products_summary_sections_str != null) {
			String[] parts = products_summary_sections_str.split(";");
			for (String section : parts) {
				try {
					ProductsSummarySection secEnum = ProductsSummarySection.fromKey(Integer.parseInt(section));
					if (secEnum != null) sections.add(secEnum);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return sections;
	}

	// format danych "section1;section2;section3;..."
	public void setProductsSummarySections(Integer[] sections) {
		// A null array gives an empty string, and null entries are skipped.
		StringBuilder sb = new StringBuilder();
		if (sections != null) {
			for (int idx = 0; idx < sections.length; idx++) {
				if (sections[idx] != null) {
					sb.append(sections[idx]);
					// The separator is decided by index, not by whether a later entry exists. So
					// {1, null, 3} gives "1;3", and {1, 2, null} gives "1;2;". split drops the
					// trailing empty token when the string is read back.
					if (idx < sections.length - 1) sb.append(";");
				}
			}
		}
		products_summary_sections_str = sb.toString();
	}

	public enum ProductsSummarySection {

		TOTAL_ALL(1), MUST_ALL(2),
		TOTAL_CATEGORIES(3), MUST_CATEGORIES(4),
		TOTAL_LACK(5), MUST_LACK(6);

		private Integer key;

		ProductsSummarySection(Integer key) {
			this.key = key;
		}

		/**
		 * Linear scan over the six constants. An unknown key or null returns null, since no stored
		 * key equals it.
		 */
		public static ProductsSummarySection fromKey(Integer key) {
			for (ProductsSummarySection v : values()) {
				if (v.key.equals(key)) {
					return v;
				}
			}
			return null;
		}
	}
}
