/*
 * Tests FormActivity for project 1, shop 501 and report 0. setUp first runs a full sync as the
 * seed user through the stub server, so the form definitions exist in the database. The helpers
 * bind rows through the form's own adapter, so typing into a row goes through the same listeners
 * as on screen. Answers are then read back from the form model rather than from the views. Saving
 * and then reopening a form shows what was actually stored.
 */
package com.lorlavio.sfa.form;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.lorlavio.sfa.App;
import com.lorlavio.sfa.R;
import com.lorlavio.sfa.TestSupport;
import com.lorlavio.sfa.form.element.Element;
import com.lorlavio.sfa.form.element.question.Question;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FormActivityTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // Sync must run before any form is opened, because the questions come from the data it
        // stores.
        server = TestSupport.syncAsJan();
        App.setSelectedProject(1);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static FormActivity open(int dataType) {
        Intent i = new Intent(App.getInstance(), FormActivity.class)
                .putExtra("extra_id_project", 1).putExtra("extra_id_localization", 501)
                .putExtra("extra_id_report", 0).putExtra("extra_data_type", dataType);
        // dataType chooses the questionnaire or the product questions; the other extras fix the
        // project, location and report.
        return Robolectric.buildActivity(FormActivity.class, i).setup().get();
    }

    /** The row of the question with this id, bound by the form's own adapter. */
    static View row(FormActivity activity, int questionId) {
        ListView list = (ListView) activity.findViewById(R.id.listView);
        // Elements of type 1 are questions. Each getView call with a null convertView binds a new
        // row, so each lookup returns a fresh view.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Element e = (Element) list.getAdapter().getItem(i);
            if (e.getType() == 1 && ((Question) e).getId() == questionId)
                return list.getAdapter().getView(i, null, list);
        }
        throw new AssertionError("no question " + questionId);
    }

    /** The number field of a NumberPicker in a row. */
    static EditText pickerField(View row, int pickerId) {
        return (EditText) ((ViewGroup) row.findViewById(pickerId)).getChildAt(1);
    }

    static Question question(FormActivity activity, int questionId) {
        // Reads the model straight from the fragment, so answers show up even for rows that are
        // not bound.
        for (Element e : activity.formFragment.getForm().getFlattenedElements(null)) {
            if (e.getType() == 1 && ((Question) e).getId() == questionId)
                return (Question) e;
        }
        return null;
    }

    @Test
    public void aQuestionnaireAnsweredAndSavedIsShownOnReopening() {
        FormActivity form = open(FormFragment.DATA_QUESTIONAIRE);
        ((RadioButton) row(form, 101).findViewById(R.id.listItemRadioRBYes)).setChecked(true);
        pickerField(row(form, 102), R.id.listItemNumberPicker).setText("4");
        ((EditText) row(form, 103).findViewById(R.id.listItemTextfieldETAnswer)).setText("Półka czysta");
        form.findViewById(R.id.saveBtn).performClick();

        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(form).getResultCode());
        // A result marked as validated is what the caller gets from a complete save.
        assertTrue(Shadows.shadowOf(form).getResultIntent().getBooleanExtra("data_validated", false));

        FormActivity again = open(FormFragment.DATA_QUESTIONAIRE);
        assertEquals(Boolean.TRUE, question(again, 101).getAnswer());
        assertEquals(4, question(again, 102).getAnswer());
        assertEquals("Półka czysta", question(again, 103).getAnswer());
        // the manager's opinion keeps its initial answer (copy_answer)
        assertEquals("Zadowolony ze współpracy", question(again, 109).getAnswer());
    }

    @Test
    public void aRowRecycledAfterAPhoneNumberDialsNoMore() {
        FormActivity form = open(FormFragment.DATA_QUESTIONAIRE);
        ((EditText) row(form, 103).findViewById(R.id.listItemTextfieldETAnswer)).setText("601200300");
        View shown = row(form, 103);
        assertNotNull(Shadows.shadowOf((View) shown.findViewById(R.id.listItemTextfieldETAnswer)).getOnLongClickListener());
        ((EditText) shown.findViewById(R.id.listItemTextfieldETAnswer)).setText("Półka czysta");
        ListView list = (ListView) form.findViewById(R.id.listView);
        int at = 0;
        // Finds the adapter position of question 103 so that its row can be bound again.
        while (!(list.getAdapter().getItem(at) instanceof Question) || ((Question) list.getAdapter().getItem(at)).getId() != 103)
            at++;
        // Passing the old view as convertView copies the list recycling a row. Once it is bound
        // with plain text, the long-click listener must be gone.
        View rebound = list.getAdapter().getView(at, shown, list);
        assertNull(Shadows.shadowOf((View) rebound.findViewById(R.id.listItemTextfieldETAnswer)).getOnLongClickListener());
    }

    @Test
    public void aDependantFollowsItsParentsAnswer() {
        FormActivity form = open(FormFragment.DATA_QUESTIONAIRE);
        assertTrue(question(form, 102).isDisabled());
        assertNull(question(form, 102).getAnswer()); // a number without a default starts empty, not 0
        ((RadioButton) row(form, 101).findViewById(R.id.listItemRadioRBYes)).setChecked(true);
        assertFalse(question(form, 102).isDisabled());
        ((RadioButton) row(form, 101).findViewById(R.id.listItemRadioRBNo)).setChecked(true);
        // Answering No turns the dependant off again, so the link works in both directions.
        assertTrue(question(form, 102).isDisabled());
    }

    @Test
    public void aMissingRequiredAnswerRefusesTheSave() {
        FormActivity form = open(FormFragment.DATA_QUESTIONAIRE);
        // Nothing has been answered, so the save must be refused.
        form.findViewById(R.id.saveBtn).performClick();

        assertFalse(form.isFinishing());
        assertEquals(form.getString(R.string.enter_highlighted_data_or_save_as_working_copy),
                Shadows.shadowOf(TestSupport.latestDialog()).getMessage().toString());
        Cursor saved = App.getInstance().getDb().getGeneralQuestionsWithAnswers(1, 501, 10, 0);
        // The refused save wrote no answers for this project, shop and report.
        assertEquals(0, saved.getCount());
        saved.close();
    }

    @Test
    public void aProductQuantityIsSaved() {
        FormActivity form = open(FormFragment.DATA_PRODUCTS);
        // Product questions use negative ids; the quantity is stored under product 1001 with _id
        // -4.
        pickerField(row(form, -4), R.id.listItemNPQuantity).setText("3");
        form.findViewById(R.id.saveBtn).performClick();
        assertTrue(form.isFinishing());

        Cursor saved = App.getInstance().getDb().getProductQuestionsWithAnswers(1, 501, 1001, 0);
        assertTrue(saved.moveToFirst());
        assertEquals(-4, saved.getInt(saved.getColumnIndex("_id")));
        assertEquals(3, saved.getInt(saved.getColumnIndex("answer_num")));
        saved.close();
    }
}
