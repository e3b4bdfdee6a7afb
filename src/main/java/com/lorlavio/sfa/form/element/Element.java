package com.lorlavio.sfa.form.element;

import java.io.Serializable;

/**
 * A piece of a form: 1 question, 2 group (of questions or of an item), 4 header.
 */
public abstract class Element implements Serializable {
	public abstract int getType();
}
