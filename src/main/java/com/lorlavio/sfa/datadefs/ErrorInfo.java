package com.lorlavio.sfa.datadefs;

/**
 * The "error" object of a server answer: {"error":{"code":..,"text":..}}.
 */
public class ErrorInfo {
	public int code;
	public String text;
}
