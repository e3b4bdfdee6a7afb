package com.lorlavio.sfa.form.element.question;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The options of a dictionary question, in order.
 */
public class AnswerDictionary implements Serializable {

    private final List<AnswerDictionaryItem> items = new ArrayList<>();

    public void addItem(int id, String name) {
        items.add(new AnswerDictionaryItem(id, name));
    }

    /**
     * A copy each time: DictionaryAdapter inserts its placeholder into the list it gets.
     */
    public List<AnswerDictionaryItem> getItems() {
        return new ArrayList<>(items);
    }
}
