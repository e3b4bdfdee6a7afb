package com.lorlavio.sfa.datadefs;

/**
 * A project of the user. The options come from a separate GetProjectOptions call.
 */
public class Project {
	public int id;
	public String name;
	public int id_client;
	public ProjectOptions options;
	public ProjectField[] fields;

	public Project(int id, String name, int id_client, ProjectOptions options, ProjectField[] fields) {
		this.id = id;
		this.name = name;
		this.id_client = id_client;
		this.options = options;
		this.fields = fields;
	}

	@Override
	public String toString() {
		return name;
	}
}
