package com.lorlavio.sfa.datadefs;

/**
 * A message for the user as the server sends it.
 */
public class NewMessage {
	public int id_messenger;
	public int id_messenger_targets;
	public String subject;
	public String content;
	public String username;
	public int confirm;
}
