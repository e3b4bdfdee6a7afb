package com.lorlavio.sfa.datadefs;

/**
 * A GPS fix; timestamp in seconds.
 */
public class Position {
	public String pos_lat;
	public String pos_lon;
	public int timestamp;
	public boolean from_gps;
	public float pos_acc;
}
