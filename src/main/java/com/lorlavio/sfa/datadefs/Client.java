package com.lorlavio.sfa.datadefs;

/**
 * A client with its regions, subregions and localization types.
 */
public class Client {
	public int id;
	public String name;
	public BasicEntity[] regions;
	public Subregion[] subregions;
	public BasicEntity[] localization_types;

	public static class Subregion {
		public int id;
		public String name;
		public int id_region;
	}
}
