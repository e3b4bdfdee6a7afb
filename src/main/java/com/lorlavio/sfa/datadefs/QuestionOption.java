package com.lorlavio.sfa.datadefs;

/**
 * One option of a dictionary question.
 */
public class QuestionOption {
	public int id;
	public String name;

	@Override
	public String toString() {
		return name;
	}
}
