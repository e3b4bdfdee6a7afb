package com.lorlavio.sfa.datadefs;

/**
 * A localization field that the project shows on the new-shop form.
 */
public class ProjectField {
	public String code_name;
	public boolean required;
	public boolean disabled;
}
