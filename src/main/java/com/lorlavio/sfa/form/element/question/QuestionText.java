/*
 * A text question whose answer is null when blank. Optional minimum and maximum lengths apply only
 * to non-blank text.
 */
package com.lorlavio.sfa.form.element.question;

/**
 * A text answer between optional lengths; a blank text is no answer.
 */
public class QuestionText extends Question<String> {

    protected Integer minLength;
    protected Integer maxLength;

    public QuestionText(int id, String body) {
        super(id, body);
    }

    public void setConstraints(Integer minLength, Integer maxLength) {
        this.minLength = minLength;
        this.maxLength = maxLength;
    }

    public Integer getMaxLength() {
        return maxLength;
    }

    @Override
    protected String prepareAnswer(String answer) {
        // Blank text becomes null, but non-blank text is not trimmed.
        return answer == null || answer.trim().length() == 0 ? null : answer;
    }

    @Override
    public int getQuestionType() {
        return QUESTION_TEXT;
    }

    @Override
    protected boolean doesAnswerFulfilConstraints() {
        String answer = getAnswer();
        if (answer == null)
            return true;
        // Length counts the text as stored, untrimmed, so " ab " has length 4. QuestionDecimal
        // measures trimmed text instead.
        return (minLength == null || answer.length() >= minLength) && (maxLength == null || answer.length() <= maxLength);
    }

    @Override
    protected boolean isAnswerPositive() {
        // Any non-blank text is positive.
        return getAnswer() != null;
    }
}
