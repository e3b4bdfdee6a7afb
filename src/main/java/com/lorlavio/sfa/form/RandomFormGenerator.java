/*
 * Builds a throwaway Form in memory, with no database reads: between one and three groups, each
 * holding the same seven questions (yes/no, integer, decimal, text, dictionary, date, time). One
 * Random instance drives both the group count and each integer question's upper limit, so every
 * call can give a different shape. Question ids come from a single counter that runs across all
 * groups.
 */
package com.lorlavio.sfa.form;

import com.lorlavio.sfa.form.element.Group;
import com.lorlavio.sfa.form.element.question.AnswerDictionary;
import com.lorlavio.sfa.form.element.question.QuestionBoolean;
import com.lorlavio.sfa.form.element.question.QuestionDate;
import com.lorlavio.sfa.form.element.question.QuestionDecimal;
import com.lorlavio.sfa.form.element.question.QuestionDictionary;
import com.lorlavio.sfa.form.element.question.QuestionInteger;
import com.lorlavio.sfa.form.element.question.QuestionText;
import com.lorlavio.sfa.form.element.question.QuestionTime;

import java.util.Random;

/**
 * A form made without the database (FormFragment, for a negative project id): a few groups with
 * one question of each type.
 */
public class RandomFormGenerator {

    private final Random random = new Random();

    public Form generate() {
        Form form = new Form();
        // nextInt(3) gives 0 to 2, so the form has 1 to 3 groups.
        int groups = 1 + random.nextInt(3);
        // The counter is not reset per group, so ids stay unique in the whole form; with 2 groups
        // the ids run 1 to 14.
        int id = 1;
        for (int g = 1; g <= groups; g++) {
            Group group = new Group("Grupa " + g);
            group.addQuestion(new QuestionBoolean(id++, "Pytanie tak/nie"));
            // The lower limit is 0 and the upper limit is random from 1 to 100, so the range is
            // never empty.
            group.addQuestion(new QuestionInteger(id++, "Liczba", 0, 1 + random.nextInt(100)));
            // Null limits leave the decimal unbounded.
            group.addQuestion(new QuestionDecimal(id++, "Kwota", null, null));
            group.addQuestion(new QuestionText(id++, "Tekst"));
            AnswerDictionary dictionary = new AnswerDictionary();
            // Option ids run 1 to 3, and these are the values a dictionary answer can take.
            for (int o = 1; o <= 3; o++)
                dictionary.addItem(o, "Opcja " + o);
            group.addQuestion(new QuestionDictionary(id++, "Wybór", dictionary));
            group.addQuestion(new QuestionDate(id++, "Data"));
            group.addQuestion(new QuestionTime(id++, "Godzina"));
            form.addGroup(group);
        }
        return form;
    }
}
