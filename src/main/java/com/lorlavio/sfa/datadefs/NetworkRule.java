package com.lorlavio.sfa.datadefs;

/**
 * A product that the shops of a network carry.
 */
public class NetworkRule {
	public int id_network;
	public int id_product;
}
