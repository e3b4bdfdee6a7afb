/*
 * A yes/no question with no limits to check.
 */
package com.lorlavio.sfa.form.element.question;

/**
 * A yes/no question; yes is the positive answer.
 */
public class QuestionBoolean extends Question<Boolean> {

    public QuestionBoolean(int id, String body) {
        super(id, body);
    }

    @Override
    public int getQuestionType() {
        return QUESTION_BOOLEAN;
    }

    @Override
    protected boolean doesAnswerFulfilConstraints() {
        // Any answer, null included, passes.
        return true;
    }

    @Override
    protected boolean isAnswerPositive() {
        // Both null and false count as not positive.
        return Boolean.TRUE.equals(getAnswer());
    }
}
