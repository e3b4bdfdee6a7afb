package com.lorlavio.sfa.datadefs;

/**
 * The answers of one report to correct, as the server keeps them.
 */
public class ReportAnswer {
	public int project_id;
	public int localization_id;
	public int id_report;
	public ReportQuestion[] question;
	public ReportPhoto[] photo;
	public ReportProduct[] product;
	public ReportGratis[] gratis;
	public ReportPOS[] pos;
}
