package com.lorlavio.sfa.form;

import com.lorlavio.sfa.App;
import com.lorlavio.sfa.data.DBAdapter;
import com.lorlavio.sfa.form.element.Element;
import com.lorlavio.sfa.form.element.question.Question;
import com.lorlavio.sfa.form.element.question.QuestionPhoto;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

/**
 * Writes the answers of a form back to the database, one row for every question, the way
 * FormLoader reads them: yes/no as answer_num 1/2, numbers and dictionary ids as answer_num,
 * texts and decimals as answer_text, dates as yyyy-MM-dd, times as HH:mm, photo questions as the
 * number of their photos (the photos themselves are stored by Photos2Activity). Disabled
 * questions are written without an answer.
 */
public class FormWriter {

    private final int idProject;
    private final int idLocalization;
    private final Integer idReport;
    private final DBAdapter db = App.getInstance().getDb();

    /**
     * Every answer goes under this report.
     */
    public FormWriter(int idProject, int idLocalization, int idReport) {
        this.idProject = idProject;
        this.idLocalization = idLocalization;
        this.idReport = idReport;
    }

    /**
     * Every answer goes under the report of its question.
     */
    public FormWriter(int idProject, int idLocalization) {
        this.idProject = idProject;
        this.idLocalization = idLocalization;
        this.idReport = null;
    }

    public void writeForm(Form form, int dataType) {
        for (Element element : form.getFlattenedElements(null)) {
            if (element.getType() != 1)
                continue;
            Question question = (Question) element;
            Integer answerNum = null;
            String answerText = null;
            Object answer = question.isDisabled() ? null : question.getAnswer();
            if (answer instanceof Boolean) {
                answerNum = (Boolean) answer ? 1 : 2;
            } else if (answer instanceof Integer) {
                answerNum = (Integer) answer;
            } else if (answer instanceof String) {
                answerText = (String) answer;
            } else if (answer instanceof LocalDate) {
                answerText = ((LocalDate) answer).toString("yyyy-MM-dd");
            } else if (answer instanceof LocalTime) {
                answerText = ((LocalTime) answer).toString("HH:mm");
            } else if (question instanceof QuestionPhoto && answer != null) {
                answerNum = ((QuestionPhoto) question).getPhotosCount();
            }
            db.insertUpdateAnswer(idProject, idLocalization, idReport != null ? idReport : question.getIdReport(), dataType,
                    question.getItemId() != null ? question.getItemId() : 0, question.getId(), answerNum, answerText);
        }
    }
}
