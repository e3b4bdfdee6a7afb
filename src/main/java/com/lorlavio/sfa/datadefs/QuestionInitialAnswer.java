package com.lorlavio.sfa.datadefs;

/**
 * The answer a question starts with at one localization.
 */
public class QuestionInitialAnswer {
	public int id_question;
	public int id_localization;
	public Integer answer_num;
	public String answer_text;
}
