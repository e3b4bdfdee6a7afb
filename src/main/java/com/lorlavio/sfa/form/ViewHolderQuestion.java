/*
 * Typed view holder that keeps a Question in the inherited element field and reports view type 1.
 */
package com.lorlavio.sfa.form;

import com.lorlavio.sfa.form.element.question.Question;

public class ViewHolderQuestion<T extends Question> extends ViewHolder {

    public void setQuestion(T question) {
        this.element = question;
    }

    public T getQuestion() {
        // Unchecked cast; returns whatever was stored through setQuestion.
        return (T) element;
    }

    @Override
    public int getType() {
        return 1;
    }
}
