package com.lorlavio.sfa.datadefs;

/**
 * A message the user has confirmed locally.
 */
public class SimpleMessage {
	public int id_messenger_targets;
}
