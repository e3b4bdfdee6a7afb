package com.lorlavio.sfa.form.dependancy;

import java.io.Serializable;

/**
 * Told when a question's answer turns positive or not, or the question is enabled or disabled.
 * Serializable, because questions keep their listeners inside a saved Form.
 */
public interface DependencyListener extends Serializable {
	void onDependencyStateChanged(int questionId);
}
