package com.lorlavio.sfa.datadefs;

/**
 * A POS material of a project.
 */
public class Pos {
	public int id;
	public String name;
	public int id_report;
}
