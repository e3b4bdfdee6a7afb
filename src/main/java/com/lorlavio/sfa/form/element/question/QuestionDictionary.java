package com.lorlavio.sfa.form.element.question;

/**
 * One option of a dictionary, kept as the option id. An id that the dictionary does not hold is
 * no answer.
 */
public class QuestionDictionary extends Question<Integer> {

    protected AnswerDictionary dictionary;

    public QuestionDictionary(int id, String body, AnswerDictionary dictionary) {
        super(id, body);
        this.dictionary = dictionary;
    }

    public AnswerDictionary getDictionary() {
        return dictionary;
    }

    @Override
    protected Integer prepareAnswer(Integer answer) {
        if (answer == null || dictionary == null)
            return answer;
        for (AnswerDictionaryItem item : dictionary.getItems()) {
            if (item.getId() == answer)
                return answer;
        }
        return null;
    }

    @Override
    public int getQuestionType() {
        return QUESTION_DICTIONARY;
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
