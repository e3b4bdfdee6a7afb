package com.lorlavio.sfa.datadefs;

/**
 * A gratis item of a project.
 */
public class Gratis {
	public int id;
	public String name;
	public int id_report;
}
