package com.lorlavio.sfa.form.element.question;

import com.lorlavio.sfa.form.element.Element;

/**
 * The title row of a group; with an item id it is the row of an item (product, gratis, POS).
 */
public class Header extends Element {

	private final String body;
	private final Integer itemId;
	private boolean marked;

	public Header(String body, Integer itemId) {
		this.body = body;
		this.itemId = itemId;
	}

	public String getBody() {
		return body;
	}

	public Integer getItemId() {
		return itemId;
	}

	public boolean isMarked() {
		return marked;
	}

	public void setMarked(boolean marked) {
		this.marked = marked;
	}

	@Override
	public int getType() {
		return 4;
	}
}
