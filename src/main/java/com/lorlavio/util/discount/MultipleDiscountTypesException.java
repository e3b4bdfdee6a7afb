package com.lorlavio.util.discount;

/**
 * Automatic and manual discounts cannot be mixed in one project.
 */
public class MultipleDiscountTypesException extends RuntimeException {

	public MultipleDiscountTypesException(String message) {
		super(message);
	}
}
