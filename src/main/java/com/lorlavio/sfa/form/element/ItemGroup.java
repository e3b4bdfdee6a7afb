/*
 * An ItemGroup ties every question it receives to its item id, so answers are stored per item. It
 * also swaps in a header that carries that id. The header question is kept apart from the list,
 * and getQuestions puts it in front. EAN, HTML name, trademark and category are extra data about
 * the item that nothing here reads.
 */
package com.lorlavio.sfa.form.element;

import com.lorlavio.sfa.form.element.question.Header;
import com.lorlavio.sfa.form.element.question.Question;

import java.util.ArrayList;
import java.util.List;

/**
 * The questions about one item (product, gratis or POS). Its header question (the quantity) is
 * shown as the item's row; without one a plain header is.
 */
public class ItemGroup extends Group {

	private final int itemId;
	private final String name;
	private String ean;
	private String nameHtml;
	private String trademark;
	private String category;
	private Question headerQuestion;

	public ItemGroup(int itemId, String name) {
		super(name);
		this.itemId = itemId;
		this.name = name;
		// Replaces the id-less header the Group constructor built, so this header row knows its
		// item.
		header = new Header(name, itemId);
	}

	@Override
	public void addQuestion(Question question) {
		// Sets the item id before storing, so FormWriter writes the answer under this item instead
		// of item 0.
		question.setItemId(itemId);
		super.addQuestion(question);
	}

	public void setHeaderQuestion(Question question) {
		question.setItemId(itemId);
		// The header question is not added to the list; getQuestions adds it back as the first
		// entry.
		question.setIsHeader(true);
		headerQuestion = question;
	}

	public Question getHeaderQuestion() {
		return headerQuestion;
	}

	/**
	 * The header question first, then the others.
	 */
	@Override
	public List<Question> getQuestions() {
		// The list is new on each call, so adding to or removing from it leaves the group
		// unchanged.
		List<Question> all = new ArrayList<>();
		if (headerQuestion != null)
			all.add(headerQuestion);
		all.addAll(questions);
		return all;
	}

	public int getItemId() {
		return itemId;
	}

	public String getName() {
		return name;
	}

	public String getEan() {
		return ean;
	}

	public void setEan(String ean) {
		this.ean = ean;
	}

	public void setMarked(boolean marked) {
		// Marks the item's header row, which is the header built with the item id.
		header.setMarked(marked);
	}

	public String getNameHtml() {
		return nameHtml;
	}

	public void setNameHtml(String nameHtml) {
		this.nameHtml = nameHtml;
	}

	public String getTrademark() {
		return trademark;
	}

	public void setTrademark(String trademark) {
		this.trademark = trademark;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}
}
