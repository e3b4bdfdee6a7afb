package com.lorlavio.sfa.datadefs;

/**
 * A district (powiat) of a province.
 */
public class Subprovince {
	public int id;
	public String name;
	public int id_province;
}
