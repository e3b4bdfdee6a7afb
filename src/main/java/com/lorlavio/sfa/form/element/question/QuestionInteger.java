/*
 * A whole-number question whose inclusive limits can each be left null to skip that side.
 */
package com.lorlavio.sfa.form.element.question;

/**
 * A whole number between optional limits; a number above 0 is positive.
 */
public class QuestionInteger extends Question<Integer> {

    protected Integer min;
    protected Integer max;

    public QuestionInteger(int id, String body, Integer min, Integer max) {
        super(id, body);
        setConstraints(min, max);
    }

    public void setConstraints(Integer min, Integer max) {
        this.min = min;
        this.max = max;
    }

    public Integer getMin() {
        return min;
    }

    public Integer getMax() {
        return max;
    }

    @Override
    public int getQuestionType() {
        return QUESTION_INTEGER;
    }

    @Override
    protected boolean doesAnswerFulfilConstraints() {
        Integer answer = getAnswer();
        // No answer passes the limits.
        if (answer == null)
            return true;
        // Both ends are inclusive. With min 0 and max 50, 50 passes and 51 fails.
        return (min == null || answer >= min) && (max == null || answer <= max);
    }

    @Override
    protected boolean isAnswerPositive() {
        // Zero and negative numbers are not positive.
        return getAnswer() != null && getAnswer() > 0;
    }
}
