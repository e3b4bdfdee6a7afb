package com.lorlavio.sfa.datadefs;

/**
 * The user's stock of products, gratis and POS in one project.
 */
public class Store {
	public Item[] products;
	public Item[] gratis;
	public Item[] pos;

	public static class Item {
		public int id;
		public int qty;
	}
}
