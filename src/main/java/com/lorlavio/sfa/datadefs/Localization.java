/*
 * Describes a client location as public fields on top of BasicEntity. The fields cover its region
 * hierarchy, address, contacts, type, category and network, a separate invoice address, a uuid and
 * its listing rules. existsOnlyInApp tells apart records that carry only a device-side identity.
 */
package com.lorlavio.sfa.datadefs;

public class Localization extends BasicEntity{

	public String region;
	public int id_region;
	public String subregion;
	public int id_subregion;
	public String province;
	public int id_province;
	public String subprovince;
	public int id_subprovince;
	public int id_proj;
	public int id_client;
	public int user_id;
	public String city;
	public String street;
	public String street_no;
	public String flat_no;
	public String zipcode;
	public String phone;
	public String email;
	public String note;
	public String description;
	public String taxno;
	public int id_city;
	/**
	 * Defaults to 1, unlike the neighbouring flags, which default to 0 or false.
	 */
	public int out_of_plan = 1;
	public int delayed_payments = 0;
	public boolean history_synced = false;
	public boolean has_custom_rules = false;
	public boolean new_loc_used = false;

	public int id_localization_type;
	public String localization_type;
	public int id_localization_category;
	public String localization_category;

	public int id_network;
	public String network;

	public String client_localization_number;

    public String inv_name;
    public String inv_street;
    public String inv_street_no;
    public String inv_flat_no;
    public String inv_zipcode;
    public int inv_city;
    public String inv_city_name;

    public String uuid;

	public String contact_person;

	public LocalizationRule[] listing_rules;



	/**
	 * Passes 0, null and false to BasicEntity; every other field keeps its default or its
	 * initializer.
	 */
	public Localization() {
		super(0, null, false);
	}



	/**
	 * True only when a uuid is set and the inherited id is negative. An id of 0 or above, or a
	 * null uuid, gives false.
	 */
	public boolean existsOnlyInApp() {
		return uuid != null && id < 0;
	}

}
