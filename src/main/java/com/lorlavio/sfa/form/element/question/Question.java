/*
 * Base for form questions: it holds the current and initial answer of type T, plus required,
 * marked, disabled and read-only flags. Subclasses normalize answers in prepareAnswer and define
 * when an answer meets its constraints and when it counts as positive. Positivity and the disabled
 * flag drive dependants: shouldDisableDependants combines them, and listeners get this question's
 * id whenever either may have changed. isChanged compares the current answer with the initial one.
 */
package com.lorlavio.sfa.form.element.question;

import com.lorlavio.sfa.form.dependancy.Dependant;
import com.lorlavio.sfa.form.dependancy.DependencyListener;
import com.lorlavio.sfa.form.element.Element;

import java.util.ArrayList;
import java.util.List;

public abstract class Question<T> extends Element implements Dependant {

    /**
     * Codes returned by getQuestionType; QuestionPhoto returns QUESTION_PHOTO.
     */
    public static final int QUESTION_BOOLEAN = 1;
    public static final int QUESTION_DATE = 2;
    public static final int QUESTION_DECIMAL = 3;
    public static final int QUESTION_DICTIONARY = 4;
    public static final int QUESTION_INTEGER = 5;
    public static final int QUESTION_PHOTO = 6;
    public static final int QUESTION_TEXT = 7;
    public static final int QUESTION_TIME = 8;

    protected T answer;
    protected T initialAnswer;
    protected String body;
    protected int id;
    protected boolean readOnly;
    protected boolean required;
    protected boolean marked;
    protected boolean disabled;
    protected Integer itemId;
    protected int id_report;
    protected boolean isHeader = false;
    protected Integer idTopQuestion; // Used for dependencies
    protected Integer idTopAnswer; // Used for dependencies

    /**
     * Each listener receives this question's id through onDependencyStateChanged.
     */
    protected List<DependencyListener> dependencyListeners = new ArrayList<>();

    /**
     * The id must be non-zero; all flags start false.
     */
    public Question(int id, String body) {
        setId(id);
        setBody(body);
        setReadOnly(false);
        setRequired(false);
        setMarked(false);
        setDisabled(false);
    }

    /**
     * Positivity is checked before and after the update, and listeners fire only when it flips;
     * for a photo question, going from no photos to one fires, while adding a second photo does
     * not.
     */
    public final void setAnswer(T answer) {
        boolean answerPositive = isAnswerPositive();
        this.answer = prepareAnswer(answer);
        boolean answerPositiveAfter = isAnswerPositive();
        if (answerPositiveAfter != answerPositive)
            notifyDependencyListeners();
    }

    /**
     * Default keeps the answer as given; subclasses may normalize it or throw to reject it.
     */
    protected T prepareAnswer(T answer) {
        return answer;
    }

    public T getAnswer() {
        return answer;
    }

    /**
     * Goes through the same normalization as setAnswer but never notifies listeners.
     */
    public final void setInitialAnswer(T answer) {
        this.initialAnswer = prepareAnswer(answer);
    }

    public T getInitialAnswer() {
        return initialAnswer;
    }

    @Override
    public int getId() {
        return id;
    }

    /**
     * Only the constructor calls this, so a zero id fails construction.
     */
    private void setId(int id) {
        if (id == 0)
            throw new IllegalArgumentException("Question id should be non zero.");
        this.id = id;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void setId_report(int id_report) {
        this.id_report = id_report;
    }

    public int getIdReport() {
        return id_report;
    }

    /**
     * Marking a question makes it required even when the required flag is false.
     */
    public boolean isRequired() {
        return required || marked;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public boolean isMarked() {
        return marked;
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }

    public boolean isDisabled() {
        return disabled;
    }

    @Override
    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
        notifyDependencyListeners();
    }

    public Integer getItemId() {
        return itemId;
    }

    public void setItemId(Integer itemId) {
        this.itemId = itemId;
    }

    public abstract int getQuestionType();

    public boolean isHeader() {
        return isHeader;
    }

    public void setIsHeader(boolean isHeader) {
        this.isHeader = isHeader;
    }

    /**
     * A disabled question always passes; an empty required one fails; every other case, including
     * an empty optional one, is decided by the subclass constraints.
     */
    public boolean isValid() {
        if (isDisabled()) {
            return true;
        }

        if (isEmpty() && isRequired())
            return false;

        return doesAnswerFulfilConstraints();
    }

    public boolean isEmpty() {
        return getAnswer() == null;
    }

    /**
     * Null-safe comparison through equals; array-typed answers need an override because arrays
     * compare by identity.
     */
    public boolean isChanged() {
        T answer = getAnswer();
        T initialAnswer = getInitialAnswer();

        if (answer == null)
            return !(initialAnswer == null);
        return !answer.equals(initialAnswer);
    }

    public void setIdTopQuestion(Integer topQuestion) {
        idTopQuestion = topQuestion;
    }

    @Override
    public Integer getDependantTopId() {
        return idTopQuestion;
    }

    public void setIdTopAnswer(Integer topAnswer) {
        idTopAnswer = topAnswer;
    }

    @Override
    public Integer getAnswerTopId() {
        return idTopAnswer;
    }

    /**
     * Dependants are disabled while this question is disabled or its answer is not positive.
     */
    @Override
    public boolean shouldDisableDependants() {
        if (isDisabled())
            return true;

        return !isAnswerPositive();
    }

    @Override
    public void addDependencyListener(DependencyListener listener) {
        dependencyListeners.add(listener);
    }

    protected abstract boolean doesAnswerFulfilConstraints();
    protected abstract boolean isAnswerPositive();

    protected void notifyDependencyListeners() {
        for (DependencyListener listener : dependencyListeners)
            listener.onDependencyStateChanged(getId());
    }

    /**
     * Same value as ViewHolderQuestion.getType.
     */
    @Override
    public int getType() {
        return 1;
    }
}
