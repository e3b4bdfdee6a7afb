/*
 * Drives VisitActivity end to end in Robolectric against the stub server, and checks what
 * DBAdapter has stored afterwards. Before each test, setUp starts the server, reaches the main
 * screen as a logged-on user and keeps the app's database. Each test opens a planned visit from
 * the main list. Because Robolectric records started activities but never runs them, each child
 * screen is built with TestSupport.startNext and its result is passed back with
 * TestSupport.returnResult. The server is stopped after every test.
 */
package com.lorlavio.sfa;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.lorlavio.sfa.data.DBAdapter;
import com.lorlavio.sfa.datadefs.Document;
import com.lorlavio.sfa.datadefs.OrderLine;
import com.lorlavio.sfa.form.FormActivity;
import com.lorlavio.sfa.order.OrderLinesActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.Calendar;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class VisitActivityTest {

    private StubServer server;
    private MainActivity main;
    private DBAdapter db;

    @Before
    public void setUp() throws Exception {
        // The server has to start first, because startServer points EnvParams.MAIN_URL at its port
        // before anything contacts it.
        server = TestSupport.startServer();
        main = MainActivityTest.mainAfterLogon();
        db = App.getInstance().getDb();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the planned visit in the given row of the main screen. */
    private VisitActivity openPlannedVisit(int row) {
        // The item click only records the intent on main; startNext then takes that intent off the
        // queue and builds the visit from it.
        Shadows.shadowOf((ListView) main.findViewById(R.id.mainListViewPlannedVisits)).performItemClick(row);
        return TestSupport.startNext(main, VisitActivity.class);
    }

    @Test
    public void aVisitWithItsQuestionnaireAnsweredAndEndedIsStoredDone() {
        VisitActivity visit = openPlannedVisit(1); // Kiosk Dworcowy, project Merchandising
        visit.findViewById(R.id.visitBTQuestionnaire).performClick();
        FormActivity form = TestSupport.startNext(visit, FormActivity.class);
        ListView questions = (ListView) form.findViewById(R.id.listView);
        // Row 1 is bound fresh through the adapter. Checking its Yes button is what the end of the
        // test reads back as question 1101 with answer 1.
        View row = questions.getAdapter().getView(1, null, questions);
        ((RadioButton) row.findViewById(R.id.listItemRadioRBYes)).setChecked(true);
        form.findViewById(R.id.saveBtn).performClick();
        // The form's result has to reach the visit this way, since Robolectric does not deliver
        // onActivityResult by itself; the visit only learns about the saved questionnaire here.
        TestSupport.returnResult(visit, form);

        visit.findViewById(R.id.visitBTEnd).performClick();

        assertTrue(visit.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(visit).getResultCode());
        // Only this one visit has been ended, so exactly one report is expected among those ready
        // to send, for project 2 at location 601.
        Cursor done = db.getReportsToSend();
        assertEquals(1, done.getCount());
        done.moveToFirst();
        assertEquals(2, done.getInt(done.getColumnIndex("id_proj")));
        assertEquals(601, done.getInt(done.getColumnIndex("id_loc")));
        assertTrue(done.getLong(done.getColumnIndex("start_date")) > 0);
        assertTrue(done.getLong(done.getColumnIndex("end_date")) >= done.getLong(done.getColumnIndex("start_date")));
        done.close();
        // The arguments match the report's project, location and report id 0. Column 2 holds the
        // question id and column 3 the answer.
        Cursor answers = db.getReportAnswers(2, 601, 0);
        assertTrue(answers.moveToFirst());
        assertEquals(1101, answers.getInt(2));
        assertEquals(1, answers.getInt(3));
        answers.close();
    }

    @Test
    public void anOrderTakenInAVisitIsSavedWithItsLines() {
        VisitActivity visit = openPlannedVisit(0); // Sklep Pod Lipą, project Sprzedaż detaliczna
        visit.findViewById(R.id.visitBTOrder).performClick();
        OrderLinesActivity order = TestSupport.startNext(visit, OrderLinesActivity.class);
        // The quantity is typed into the number field of the first product row; firstRowPicker
        // takes child 1 of the picker group.
        TestSupport.firstRowPicker(order, R.id.orderListView, R.id.ordersItemNPQuantity).setText("2");
        order.findViewById(R.id.orderBTSave).performClick();
        TestSupport.returnResult(visit, order);
        // After the order result comes back the visit shows an alert, and it is accepted before
        // the database is read.
        TestSupport.clickPositive(TestSupport.latestDialog());

        Cursor orders = db.getReportOrders(1, 501, 0);
        assertTrue(orders.moveToFirst());
        assertEquals(12, orders.getInt(1)); // the first distributor of the list
        int orderId = orders.getInt(0);
        orders.close();
        List<OrderLine> lines = db.getOrderLines(orderId);
        assertEquals(1, lines.size());
        assertEquals(1001, lines.get(0).productId);
        assertEquals(2, lines.get(0).qty);

        // emptied again: the order goes
        visit.findViewById(R.id.visitBTOrder).performClick();
        order = TestSupport.startNext(visit, OrderLinesActivity.class);
        EditText qty = TestSupport.firstRowPicker(order, R.id.orderListView, R.id.ordersItemNPQuantity);
        // Reopening the order pre-fills the quantity saved before, which shows the lines are
        // loaded back from the database.
        assertEquals("2", qty.getText().toString());
        // Setting the only quantity to 0 is expected to delete the whole order and its lines, not
        // keep an empty order.
        qty.setText("0");
        order.findViewById(R.id.orderBTSave).performClick();
        TestSupport.returnResult(visit, order);
        orders = db.getReportOrders(1, 501, 0);
        assertEquals(0, orders.getCount());
        orders.close();
        assertTrue(db.getOrderLines(orderId).isEmpty());
    }

    @Test
    public void anInvoiceMadeInAVisitIsSavedWithTheNextNumber() {
        VisitActivity visit = openPlannedVisit(0);
        visit.findViewById(R.id.visitBTInvoice).performClick();
        DocumentLinesActivity lines = TestSupport.startNext(visit, DocumentLinesActivity.class);
        TestSupport.firstRowPicker(lines, R.id.documentLinesListView, R.id.documentLineNPQuantity).setText("2");
        lines.findViewById(R.id.documentLinesBTSave).performClick();
        // Saving must finish the lines screen before its result is handed back.
        assertTrue(lines.isFinishing());
        TestSupport.returnResult(visit, lines);
        TestSupport.click(TestSupport.latestDialog(), DialogInterface.BUTTON_NEGATIVE); // no printing now

        Document invoice = db.getDocument(Document.TYPE_INVOICE, 13);
        // The current year comes from Calendar, so this check does not depend on when the test
        // runs.
        assertEquals("FV 13/PH07/" + Calendar.getInstance().get(Calendar.YEAR), invoice.numberFull);
        assertEquals(501, invoice.locId);
        // The gross amount is kept as a string with two decimals.
        assertEquals("98.38", invoice.grossAmount);
        assertEquals(2, db.getDocumentLines(Document.TYPE_INVOICE, 13)[0].qty);
        assertEquals(13, App.getLoginUser().no_invoice);
        // The stock that remains available after the 2 invoiced units of product 1001 are
        // subtracted.
        assertEquals(18, db.getProductAvailableQty(1, 1001));
    }

    @Test
    public void theShopHistoryOpensItsPastOrderAndDocument() {
        VisitActivity visit = openPlannedVisit(0);
        visit.findViewById(R.id.visitBTHistory).performClick();
        android.app.AlertDialog history = TestSupport.latestDialog();
        // The history list holds two entries. Item 0 opens the past order and item 1 opens the
        // past document.
        assertEquals(2, history.getListView().getCount());

        Shadows.shadowOf(history).clickOnItem(0);
        PastOrderActivity order = TestSupport.startNext(visit, PastOrderActivity.class);
        assertEquals("Hurtownia Centrum", ((android.widget.TextView) order.findViewById(R.id.orderTVDistributor)).getText().toString());
        assertEquals(1, ((ListView) order.findViewById(R.id.orderListView)).getAdapter().getCount());

        // The history is opened again, so the second item is clicked on a freshly shown dialog.
        visit.findViewById(R.id.visitBTHistory).performClick();
        Shadows.shadowOf(TestSupport.latestDialog()).clickOnItem(1);
        PastDocumentLinesActivity document = TestSupport.startNext(visit, PastDocumentLinesActivity.class);
        assertEquals(1, ((ListView) document.findViewById(R.id.documentLinesListView)).getAdapter().getCount());
    }

    @Test
    public void anUnknownShopFinishesWithTheLoggedError() {
        // The project is set by hand because the visit is built directly from an intent, not from
        // the main list.
        App.setSelectedProject(1);
        VisitActivity visit = Robolectric.buildActivity(VisitActivity.class,
                new android.content.Intent(main, VisitActivity.class).putExtra("loc_id", 999)).setup().get();
        Cursor log = db.getLogEntriesSince(0);
        boolean logged = false;
        // Each log entry's text in column 3 is checked against the message prefix. String.valueOf
        // turns a null text into the string "null", so startsWith never runs on null.
        while (log.moveToNext())
            logged |= String.valueOf(log.getString(3)).startsWith("Okno wizyty: lokalizacja 999");
        log.close();
        assertTrue(logged);
        // The visit finishes only once its error alert is accepted.
        TestSupport.clickPositive(TestSupport.latestDialog());
        assertTrue(visit.isFinishing());
    }
}
