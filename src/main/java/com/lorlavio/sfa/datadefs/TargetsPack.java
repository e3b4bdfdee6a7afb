/*
 * A Gson data holder for a targets answer: an array of targets plus one message, with field names
 * matching the JSON keys.
 */
package com.lorlavio.sfa.datadefs;

/**
 * The user's targets with their message.
 */
public class TargetsPack {
	public Target[] targets;
	public TargetsMessage message;

	/**
	 * A plain holder; values are kept as sent, and the text fields are not parsed.
	 */
	public static class Target {
		public int id_project;
		public String tar_name;
		public String tar_total;
		public String tar_target;
		public String tar_percent;
		public float tar_percent_val;
		public float tar_expected_val;
		public String tar_message;
		public String tar_d_value;
		public String tar_d_exp;
		public int tar_d_ok;
		public int tar_d_range_comp;
		public String tar_w_value;
		public int tar_w_ok;
		public int tar_w_range_comp;
		public String tar_m_value;
		public int tar_m_ok;
		public int tar_m_range_comp;
	}
}
