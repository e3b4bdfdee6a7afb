/*
 * A time question with no limits. Any set time counts as positive.
 */
package com.lorlavio.sfa.form.element.question;

import org.joda.time.LocalTime;

public class QuestionTime extends Question<LocalTime> {

    public QuestionTime(int id, String body) {
        super(id, body);
    }

    @Override
    public int getQuestionType() {
        return QUESTION_TIME;
    }

    @Override
    protected boolean doesAnswerFulfilConstraints() {
        return true;
    }

    @Override
    protected boolean isAnswerPositive() {
        return getAnswer() != null;
    }
}
