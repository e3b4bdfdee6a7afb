/*
 * The answer is kept as the raw typed text and parsed to BigDecimal whenever it is checked. Blank
 * text becomes null through prepareAnswer. Value and length limits are optional and independent,
 * and any null limit is skipped.
 */
package com.lorlavio.sfa.form.element.question;

import java.math.BigDecimal;

/**
 * A decimal number kept as the typed text ("," counts as "."), between optional limits and
 * lengths; a blank text is no answer, a number above 0 is positive.
 */
public class QuestionDecimal extends Question<String> {

    protected BigDecimal min;
    protected BigDecimal max;
    protected Integer minLength;
    protected Integer maxLength;

    public QuestionDecimal(int id, String body, BigDecimal min, BigDecimal max) {
        super(id, body);
        setConstraints(min, max);
    }

    public void setConstraints(BigDecimal min, BigDecimal max) {
        this.min = min;
        this.max = max;
    }

    public void setLengthConstraints(Integer minLength, Integer maxLength) {
        this.minLength = minLength;
        this.maxLength = maxLength;
    }

    @Override
    protected String prepareAnswer(String answer) {
        // Whitespace-only text such as "   " becomes null. Other text is kept exactly as typed,
        // spaces included.
        return answer == null || answer.trim().length() == 0 ? null : answer;
    }

    private BigDecimal value() {
        try {
            // Trims and swaps a comma for a point, so " 3,50" becomes 3.50. Text that does not
            // parse gives null. Callers must check for a null answer first, because trim is called
            // on it.
            return new BigDecimal(getAnswer().trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public int getQuestionType() {
        return QUESTION_DECIMAL;
    }

    @Override
    protected boolean doesAnswerFulfilConstraints() {
        if (getAnswer() == null)
            return true;
        BigDecimal value = value();
        if (value == null)
            return false;
        // Length counts the trimmed typed text, separator included: "3,50" has length 4.
        int length = getAnswer().trim().length();
        // Limits are inclusive. With min 0 and max 10, an answer of 10 passes and 10.01 fails.
        return (min == null || value.compareTo(min) >= 0) && (max == null || value.compareTo(max) <= 0)
                && (minLength == null || length >= minLength) && (maxLength == null || length <= maxLength);
    }

    @Override
    protected boolean isAnswerPositive() {
        // This check keeps value() from being called on a null answer. Text that does not parse is
        // not positive.
        BigDecimal value = getAnswer() != null ? value() : null;
        return value != null && value.signum() > 0;
    }
}
