/*
 * A Gson data holder with no logic; each field name is the JSON key it reads.
 */
package com.lorlavio.sfa.datadefs;

/**
 * Seller data printed on documents.
 */
public class Company {
	public String nazwa;
	public String ulica;
	public String kod;
	public String miasto;
	public String nip;
	public String regon;
	public String telefon;
	public String www;
	public String email;
	public String konto;
}
