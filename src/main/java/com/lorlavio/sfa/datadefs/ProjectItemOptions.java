package com.lorlavio.sfa.datadefs;

/**
 * Switches of one item list of a project (products, gratis or POS).
 */
public class ProjectItemOptions {
	public boolean hasItems;
	public boolean hasQuestions;
}
