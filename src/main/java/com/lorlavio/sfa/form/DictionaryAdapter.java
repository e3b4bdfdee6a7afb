/*
 * Adapts an AnswerDictionary to an Android spinner, with a select placeholder at position 0 and
 * the dictionary items after it. Two maps translate between spinner positions and item ids. The
 * constructor builds the list through prepareItems before the superclass stores it, then fills the
 * maps from dictionary.getItems() starting at position 1.
 */
package com.lorlavio.sfa.form;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.lorlavio.sfa.R;
import com.lorlavio.sfa.form.element.question.AnswerDictionary;
import com.lorlavio.sfa.form.element.question.AnswerDictionaryItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DictionaryAdapter extends ArrayAdapter<AnswerDictionaryItem> {
    private Map<Integer, Integer> posToId = new HashMap<>();
    private Map<Integer, Integer> idToPos = new HashMap<>();
    private AnswerDictionary dictionary;

    public DictionaryAdapter(Context context, AnswerDictionary dictionary) {
        super(context, android.R.layout.simple_spinner_item, DictionaryAdapter.prepareItems(context, dictionary));
        setDropDownViewResource(R.layout.dropdown_item_multiline_spinner);
        this.dictionary = dictionary;
        createMaps();
    }

    // w tym miejscu zalozenie ze position "0" bedzie "Wybierz"
    protected static List<AnswerDictionaryItem> prepareItems(Context context, AnswerDictionary dictionary) {

        List<AnswerDictionaryItem> items = dictionary.getItems();
        // The placeholder has id -1 and takes index 0, moving every item down one place.
        items.add(0, new AnswerDictionaryItem(-1, context.getResources().getString(R.string.select2)));

        return items;
    }

    protected void createMaps() {
        // Starts at 1 to skip the placeholder, so items with ids 7 and 9 map to positions 1 and 2.
        int position = 1;
        int id;

        for (AnswerDictionaryItem item : dictionary.getItems()) {
            id = item.getId();
            posToId.put(position, id);
            idToPos.put(id, position);
            position++;
        }
    }

    // jesli id == null, to zwroc 0
    public int getPosById(Integer id) {

        int position;

        if (id == null) {
            position = 0;
        } else {
            // Unboxing the map result throws NullPointerException for an id that has no position.
            position = idToPos.get(id);
        }

        return position;
    }

    // jesli pos == 0 to zwroc null
    public Integer getIdByPos(int position) {

        Integer id;

        if (position == 0) {
            id = null;
        } else {
            // A position with no mapping also returns null, the same as the placeholder.
            id = posToId.get(position);
        }

        return id;
    }
}
