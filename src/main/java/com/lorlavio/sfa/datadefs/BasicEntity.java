package com.lorlavio.sfa.datadefs;

/**
 * Id and name of a dictionary entry (town, province, unit, network, distributor, ...). Gson reads
 * the keys id and name, also for the subclasses.
 */
public class BasicEntity {
	public int id;
	public String name;
	public boolean active;

	public BasicEntity(int id, String name, boolean active) {
		this.id = id;
		this.name = name;
		this.active = active;
	}

	public BasicEntity(int id, String name) {
		this(id, name, true);
	}
}
