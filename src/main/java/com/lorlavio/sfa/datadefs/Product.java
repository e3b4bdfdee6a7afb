package com.lorlavio.sfa.datadefs;

/**
 * A product of a project. img is the server address of its picture while syncing and the local
 * file name when read from the database.
 */
public class Product {
	public int id;
	public String name;
	public String ean;
	public float base_price;
	public int vat;
	public int id_unit;
	public String description;
	public String trademark;
	public String category;
	public boolean marked;
	public String img;
	public long img_mtime;
	public String imgFileName;
	public int id_report;
}
