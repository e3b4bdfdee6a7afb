package com.lorlavio.sfa.datadefs;

/**
 * Issuer data printed on gratis and POS WZ documents.
 */
public class GratisWzData {
	public String nazwa;
	public String ulica;
	public String kod;
	public String miasto;
	public String telefon;
	public String nip;
	public String regon;
	public String www;
	public String email;
}
