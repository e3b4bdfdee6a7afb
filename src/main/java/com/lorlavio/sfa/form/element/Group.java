/*
 * A group of questions in insertion order, shown under a header row. The header has no item id, so
 * it renders as a plain title.
 */
package com.lorlavio.sfa.form.element;

import com.lorlavio.sfa.form.element.question.Header;
import com.lorlavio.sfa.form.element.question.Question;

import java.util.ArrayList;
import java.util.List;

/**
 * A titled group of questions.
 */
public class Group extends Element {

	/**
	 * Protected so ItemGroup can read the list directly while overriding getQuestions.
	 */
	protected final List<Question> questions = new ArrayList<>();
	protected Header header;

	public Group(String name) {
		// A null item id marks this as a plain title row rather than an item row.
		header = new Header(name, null);
	}

	public void addQuestion(Question question) {
		questions.add(question);
	}

	public List<Question> getQuestions() {
		return questions;
	}

	public Header getHeader() {
		return header;
	}

	@Override
	public int getType() {
		return 2;
	}
}
