package com.lorlavio.sfa.datadefs;

/**
 * A server answer that holds only an error.
 */
public class ResponseContainer {
	public ErrorInfo error;
}
