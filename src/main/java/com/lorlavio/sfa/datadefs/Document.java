/*
 * Carries the header of one sales document as public mutable fields: its kind and number, project
 * and location ids, dates, payment way and term, status, discount, and net and gross totals kept
 * as strings. It also holds the buyer's invoice address and tax number. The kind code is stored in
 * the field receipt and read back by getType; DocumentLine compares its own type argument with
 * TYPE_RECEIPT to choose how a line's gross value is rounded.
 */
package com.lorlavio.sfa.datadefs;

public class Document  {

	/**
	 * Document kind codes, stored in receipt and returned by getType.
	 */
	public final static int TYPE_INVOICE = 0;	
	public final static int TYPE_RECEIPT = 1;	
	public final static int TYPE_WZ = 2;	
	public final static int TYPE_WZ_GRATIS = 3;
	public final static int TYPE_WZ_POS = 4;
	
	/**
	 * Each reduced list keeps only the first entry of its full list. These arrays are public and
	 * not final, so any caller can replace them for all documents.
	 */
	public static String[] WAY_OF_PAYMENT = {"gotówka", "przelew", "karta kredytowa"};
	public static String[] WAY_OF_PAYMENT_NO_DELAYED = {"gotówka"};
	public static String[] PAYMENT_TERM = {"zapłacono", "7 dni", "14 dni", "30 dni"};
	public static String[] PAYMENT_TERM_NO_DELAYED = {"zapłacono"};
	
	public final static int STATUS_CREATED = 0;	
	public final static int STATUS_PRINTED = 1;	
	
	/**
	 * Returns the kind code, which lives in the field named receipt rather than in a field named
	 * type.
	 */
	public int getType() {
		return receipt;
	}
	
	public int receipt;
    public int number; 
    public String numberFull;
    public int projectId;
	public int locId;
    public long drawDate;
    public long sellDate;
    public long paymentDate;	
    public long actualCreationDate;	
    public int paymentWay; 
    public int paymentTerm;
    public boolean shopWasEdited;
    public int status; 
    public int discountRate;
    public String netAmount;
    public String grossAmount;
    public String inv_name;
    public String inv_street;
    public String inv_street_no;
    public String inv_flat_no;
    public String inv_zipcode;
    public int inv_city;
    public String inv_city_name;
    public String tax_no;
    
	
	
	/**
	 * Copies every argument into the field of the same name. actualCreationDate is the last
	 * parameter even though its field sits after paymentDate, so callers must pass it at the very
	 * end.
	 */
	public Document(int receipt, int number,
    String numberFull,
    int projectId,
    int locId,
    long drawDate,
    long sellDate,
    long paymentDate,	
    int paymentWay, 
    int paymentTerm,
    boolean shopWasEdited,
    int status, 
    int discountRate,
    String netAmount,
    String grossAmount,
    String inv_name,
    String inv_street,
    String inv_street_no,
    String inv_flat_no,
    String inv_zipcode,
    int inv_city,
    String inv_city_name,
    String tax_no,
    long actualCreationDate 
	) {
		
		this.receipt = receipt;
	    this.number = number; 
	    this.numberFull = numberFull;
	    this.projectId = projectId;
	    this.locId = locId;
	    this.drawDate = drawDate;
	    this.sellDate = sellDate;
	    this.paymentDate = paymentDate;	
		this.actualCreationDate = actualCreationDate;
	    this.paymentWay = paymentWay; 
	    this.paymentTerm = paymentTerm;
	    this.shopWasEdited = shopWasEdited;
	    this.status = status; 
	    this.discountRate = discountRate;
	    this.netAmount = netAmount;
	    this.grossAmount = grossAmount;
	    this.inv_name = inv_name;
	    this.inv_street = inv_street;
	    this.inv_street_no = inv_street_no;
	    this.inv_flat_no = inv_flat_no;
	    this.inv_zipcode = inv_zipcode;
	    this.inv_city = inv_city;
	    this.inv_city_name = inv_city_name;
	    this.tax_no = tax_no;
	}
	
	/**
	 * Leaves every field at its Java default (0, false or null) for callers that fill the fields
	 * one by one.
	 */
	public Document() {
	}
}
