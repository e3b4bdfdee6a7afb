package com.lorlavio.sfa.datadefs;

/**
 * A listing rule of one localization.
 */
public class LocalizationRule {
	public int id_product;
}
