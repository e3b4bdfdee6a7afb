package com.lorlavio.sfa.datadefs;

/**
 * A file of the project repository.
 */
public class UserFile {
	public String name;
	public String url;
}
