package com.lorlavio.sfa.datadefs;

/**
 * Past orders and documents of one shop in one project.
 */
public class LocalizationHistory {
	public int localization_id;
	public int project_id;
	public PastOrder[] orders;
	public PastDocument[] documents;

	public static class PastDocument {
		public int type;
		public String number_full;
		public String date;
		public String gross;
		public PastDocumentLine[] lines;
	}
}
