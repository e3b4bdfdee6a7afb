package com.lorlavio.sfa.form;

import com.lorlavio.sfa.form.dependancy.DependencyListener;
import com.lorlavio.sfa.form.element.Element;
import com.lorlavio.sfa.form.element.Group;
import com.lorlavio.sfa.form.element.ItemGroup;
import com.lorlavio.sfa.form.element.question.Question;
import com.lorlavio.sfa.form.element.question.QuestionBoolean;
import com.lorlavio.sfa.form.element.question.QuestionDictionary;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.junidecode.Junidecode;

/**
 * A questionnaire or item form: groups, item groups and bare questions, in order. The form keeps
 * dependants in step with their top questions: when a question turns positive or not, or is
 * enabled or disabled, the questions that depend on it (in the same item) are enabled or
 * disabled, and the listener is told once.
 */
public class Form implements Serializable {

    public interface OnElementsUpdatedListener {
        void onElementsUpdated();
    }

    List<Element> elements = new ArrayList<>();
    private final Map<Integer, ItemGroup> itemGroupMap = new LinkedHashMap<>();
    private transient OnElementsUpdatedListener onElementsUpdatedListener;
    private int dependencyDepth;
    private boolean dependantsChanged;

    public void addGroup(Group group) {
        elements.add(group);
        for (Question question : group.getQuestions())
            question.addDependencyListener(new ScopeListener(null));
    }

    public void addItemGroup(ItemGroup itemGroup) {
        elements.add(itemGroup);
        itemGroupMap.put(itemGroup.getItemId(), itemGroup);
        for (Question question : itemGroup.getQuestions())
            question.addDependencyListener(new ScopeListener(itemGroup.getItemId()));
    }

    public void addQuestion(Question question) {
        elements.add(question);
        question.addDependencyListener(new ScopeListener(null));
    }

    public void setOnElementsUpdatedListener(OnElementsUpdatedListener listener) {
        onElementsUpdatedListener = listener;
    }

    public Map<Integer, ItemGroup> getItemGroupMap() {
        return itemGroupMap;
    }

    public List<ItemGroup> getItemGroupElements() {
        return new ArrayList<>(itemGroupMap.values());
    }

    /**
     * The rows of the form: each group's header and questions, each item's header question (or
     * header) and questions, the bare questions. A pattern keeps only the items whose name, EAN,
     * trademark or category holds it; null keeps everything.
     */
    public List<Element> getFlattenedElements(String pattern) {
        String search = pattern != null ? Junidecode.unidecode(pattern.trim().toLowerCase()) : null;
        List<Element> flat = new ArrayList<>();
        for (Element element : elements) {
            if (element instanceof ItemGroup) {
                ItemGroup item = (ItemGroup) element;
                if (search != null && !matches(item, search))
                    continue;
                if (item.getHeaderQuestion() == null)
                    flat.add(item.getHeader());
                flat.addAll(item.getQuestions());
            } else if (element instanceof Group) {
                flat.add(((Group) element).getHeader());
                flat.addAll(((Group) element).getQuestions());
            } else {
                flat.add(element);
            }
        }
        return flat;
    }

    private static boolean matches(ItemGroup item, String search) {
        for (String s : new String[]{item.getName(), item.getTrademark(), item.getCategory()}) {
            if (s != null && Junidecode.unidecode(s.trim().toLowerCase()).contains(search))
                return true;
        }
        return item.getEan() != null && item.getEan().contains(search);
    }

    private List<Question> allQuestions() {
        List<Question> questions = new ArrayList<>();
        for (Element element : elements) {
            if (element instanceof Group)
                questions.addAll(((Group) element).getQuestions());
            else if (element instanceof Question)
                questions.add((Question) element);
        }
        return questions;
    }

    public boolean isValid() {
        for (Question question : allQuestions()) {
            if (!question.isValid())
                return false;
        }
        return true;
    }

    public boolean isChanged() {
        for (Question question : allQuestions()) {
            if (question.isChanged())
                return true;
        }
        return false;
    }

    public boolean hasItemGroupsWithEans() {
        for (ItemGroup item : itemGroupMap.values()) {
            if (item.getEan() != null && item.getEan().trim().length() > 0)
                return true;
        }
        return false;
    }

    /**
     * True when some item's quantity (its header question) is above 0.
     */
    public boolean hasItemGroupsWithQuantity() {
        for (ItemGroup item : itemGroupMap.values()) {
            Question header = item.getHeaderQuestion();
            if (header != null && header.getAnswer() instanceof Integer && (Integer) header.getAnswer() > 0)
                return true;
        }
        return false;
    }

    /**
     * The items with this EAN that hold the yes/no question of the given id.
     */
    public List<ItemGroup> getProductsWithAvailabilityQuestionByEan(String ean, int questionId) {
        List<ItemGroup> found = new ArrayList<>();
        for (ItemGroup item : itemGroupMap.values()) {
            if (ean == null || !ean.equals(item.getEan()))
                continue;
            for (Question question : item.getQuestions()) {
                if (question.getId() == questionId && question instanceof QuestionBoolean) {
                    found.add(item);
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Re-evaluates the dependants of one question within an item (or outside items).
     */
    private void dependencyStateChanged(int questionId, Integer itemId) {
        Question parent = null;
        List<Question> scope = new ArrayList<>();
        for (Question question : allQuestions()) {
            if (sameItem(question.getItemId(), itemId)) {
                scope.add(question);
                if (question.getId() == questionId && parent == null)
                    parent = question;
            }
        }
        if (parent == null)
            return;

        dependencyDepth++;
        try {
            for (Question dependant : scope) {
                if (dependant == parent || dependant.getDependantTopId() == null
                        || dependant.getDependantTopId() != questionId)
                    continue;
                boolean disabled = shouldBeDisabled(dependant, parent);
                if (dependant.isDisabled() != disabled) {
                    dependantsChanged = true;
                    dependant.setDisabled(disabled);
                }
            }
        } finally {
            dependencyDepth--;
        }
        if (dependencyDepth == 0 && dependantsChanged) {
            dependantsChanged = false;
            if (onElementsUpdatedListener != null)
                onElementsUpdatedListener.onElementsUpdated();
        }
    }

    /**
     * A dependant waiting for a given answer of a yes/no or dictionary question is enabled by that
     * answer; any other dependant by a positive answer of an enabled top question.
     */
    private static boolean shouldBeDisabled(Question dependant, Question parent) {
        if (parent.isDisabled())
            return true;
        Integer answerTop = dependant.getAnswerTopId();
        if (answerTop != null && parent instanceof QuestionBoolean) {
            Boolean answer = ((QuestionBoolean) parent).getAnswer();
            return answer == null || !((answer && answerTop == 1) || (!answer && answerTop == 2));
        }
        if (answerTop != null && parent instanceof QuestionDictionary) {
            Integer answer = ((QuestionDictionary) parent).getAnswer();
            return answer == null || answer.intValue() != answerTop.intValue();
        }
        return parent.shouldDisableDependants();
    }

    private static boolean sameItem(Integer a, Integer b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Registered on every question of one item (or of no item).
     */
    private class ScopeListener implements DependencyListener {
        private final Integer itemId;

        ScopeListener(Integer itemId) {
            this.itemId = itemId;
        }

        @Override
        public void onDependencyStateChanged(int questionId) {
            dependencyStateChanged(questionId, itemId);
        }
    }
}
