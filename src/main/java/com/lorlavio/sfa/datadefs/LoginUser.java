package com.lorlavio.sfa.datadefs;

/**
 * The logged-in user as the server returns it from LoginUser, with the document counters and the
 * company data.
 */
public class LoginUser {
	public ErrorInfo error;

	public int id;
	public String name;
	public String surname;
	public String no_ph;
	public long timestamp;
	public String session_id;
	public String url;

	public boolean reload_logo;
	public String logo_url;
	public String logo_pcx_url;

	public int no_invoice;
	public int no_wz;
	public int no_pos_wz;
	public int no_gratis_wz;
	public int no_bill;
	public String date_invoice;
	public String date_bill;

	public String helpdesk_email;
	public String helpdesk_phone;

	public boolean localization_priority;
	public int localization_view_mode;

	public Company invoice_data;
}
