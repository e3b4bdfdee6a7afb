package com.lorlavio.sfa.form;

import android.widget.TextView;

import com.lorlavio.sfa.form.element.Element;

/**
 * Tag of a form row: 1 for question rows, 2 for header rows.
 */
public abstract class ViewHolder {

    public Element element;
    public TextView bodyTV;

    public abstract int getType();
}
