/*
 * A date question with no limits. Any set date counts as positive.
 */
package com.lorlavio.sfa.form.element.question;

import org.joda.time.LocalDate;

public class QuestionDate extends Question<LocalDate> {

    public QuestionDate(int id, String body) {
        super(id, body);
    }

    @Override
    public int getQuestionType() {
        return QUESTION_DATE;
    }

    @Override
    protected boolean doesAnswerFulfilConstraints() {
        return true;
    }

    @Override
    protected boolean isAnswerPositive() {
        // Any date, past or future, is positive. Only no answer is not.
        return getAnswer() != null;
    }
}
