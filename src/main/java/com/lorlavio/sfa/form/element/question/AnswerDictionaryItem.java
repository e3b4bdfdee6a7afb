/*
 * One option of a dictionary question: the id is what QuestionDictionary stores as the answer, and
 * the name is what the user sees.
 */
package com.lorlavio.sfa.form.element.question;

import java.io.Serializable;

public class AnswerDictionaryItem implements Serializable {

    private final int id;
    private final String name;

    public AnswerDictionaryItem(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        // QuestionDictionary.prepareAnswer matches answers against this id.
        return id;
    }

    /**
     * The spinner shows this.
     */
    @Override
    public String toString() {
        return name;
    }
}
