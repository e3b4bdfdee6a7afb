package com.lorlavio.sfa.datadefs;

/**
 * Definition of a localization field: its code name and the label shown for it.
 */
public class Field {
	public String code_name;
	public String name;
}
