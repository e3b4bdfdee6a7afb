package com.lorlavio.sfa.datadefs;

/**
 * A promotion of a project.
 */
public class Promo {
	public int id;
	public String name;
}
