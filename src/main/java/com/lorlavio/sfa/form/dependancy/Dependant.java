package com.lorlavio.sfa.form.dependancy;

/**
 * A question that other questions may depend on, and that may depend on another one: its top
 * question and the answer of it that enables this one.
 */
public interface Dependant {
	int getId();

	Integer getDependantTopId();

	Integer getAnswerTopId();

	boolean shouldDisableDependants();

	void setDisabled(boolean disabled);

	void addDependencyListener(DependencyListener listener);
}
