package com.lorlavio.sfa.form;

/**
 * Told of a long click on the row of an item.
 */
public interface ItemGroupLongClickListener {
    void onItemGroupLongClick(int itemId);
}
