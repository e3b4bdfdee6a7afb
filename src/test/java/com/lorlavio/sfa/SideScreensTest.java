/*
 * Opens the screens reached from the main screen on data synced from a stub server, then checks
 * what each one shows, what it writes to the database and which intent or result it produces.
 * Setup syncs as the seeded user, selects project 1 and keeps the database adapter. Tests use that
 * adapter to add their own rows, such as a finished visit with an invoice, before opening a
 * screen. open builds and sets up each activity; lists are read through their adapters and dialogs
 * through the latest one shown. The stub server is stopped after each test.
 */
package com.lorlavio.sfa;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlavio.sfa.data.DBAdapter;
import com.lorlavio.sfa.datadefs.Document;
import com.lorlavio.sfa.datadefs.DocumentLine;
import com.lorlavio.sfa.datadefs.OrderLine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;

import stubserver.StubServer;

/**
 * The lists and screens opened from the main screen, on synced data.
 */
@RunWith(RobolectricTestRunner.class)
public class SideScreensTest {

    private StubServer server;
    private DBAdapter db;

    @Before
    public void setUp() throws Exception {
        // Syncing here fills the database from the stub server's seed, which several tests below
        // read without adding rows of their own, such as the report to correct, the messages and
        // the targets message.
        server = TestSupport.syncAsJan();
        App.setSelectedProject(1);
        db = App.getInstance().getDb();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // A null intent is passed on as null; any other intent gets its component set to the
        // screen, so callers pass a bare Intent that holds only extras.
        return Robolectric.buildActivity(screen, intent != null ? intent.setClass(App.getInstance(), screen) : null).setup().get();
    }

    /** A finished visit at Sklep Pod Lipą with an invoice of two coffees. */
    private void visitWithInvoice() {
        // Project 1, localization 501, report 0; the invoice lines are stored first through the
        // temp-lines call, then insertDocument saves invoice 13 for the open report, and
        // finishReport closes it.
        db.createReport(1, 501, 0, 1000, null);
        ArrayList<DocumentLine> lines = new ArrayList<>();
        // Two units at a net price of 39.99 with 23% VAT give 79.98 net and, rounded, 98.38 gross,
        // the total the summary test expects.
        lines.add(new DocumentLine(Document.TYPE_INVOICE, 13, 1001, "Kawa ziarnista 1kg", 1, "szt", 1, 2, 20, new BigDecimal("39.99"), 23));
        db.insertUpdateDocumentLinesTemp(lines);
        db.insertDocument(new Document(Document.TYPE_INVOICE, 13, "FV 13/PH07/2026", 1, 501, 0, 0, 0, 0, 0, false,
                Document.STATUS_CREATED, 0, null, null, "Sklep", null, null, null, null, 1, "Warszawa", null, 0), 0);
        db.finishReport(1, 501, 0, 1000, null, null, null, false, 2000, null, null, null, false, false);
    }

    @Test
    public void documentsAndPastVisitsListTheVisitAndOpenIt() {
        visitWithInvoice();
        Activity documents = open(DocumentsActivity.class, new Intent());
        // The finished but unsent visit counts once as not sent and not at all as sent.
        assertEquals("0", ((TextView) documents.findViewById(R.id.documentsListTVSentDocumentsNo)).getText().toString());
        assertEquals("1", ((TextView) documents.findViewById(R.id.documentsListTVNotSentDocumentsNo)).getText().toString());
        ListView list = (ListView) documents.findViewById(R.id.documentsListList);
        Shadows.shadowOf(list).populateItems();
        assertEquals(1, list.getAdapter().getCount());
        // Clicking the only row starts a screen for localization 501.
        Shadows.shadowOf(list).performItemClick(0);
        assertEquals(501, Shadows.shadowOf(documents).getNextStartedActivity().getIntExtra("loc_id", 0));

        Activity visits = open(PastVisitsListActivity.class, new Intent());
        assertEquals(1, ((ListView) visits.findViewById(R.id.pastVisitsList)).getAdapter().getCount());
        assertEquals("1", ((TextView) visits.findViewById(R.id.mPastVisitsTVDocReportsNo)).getText().toString());
        // With all_projects set the list is not limited to the selected project and still holds
        // the one visit; its click passes report id 0 as well as localization 501.
        Activity allVisits = open(PastVisitsListActivity.class, new Intent().putExtra("all_projects", true));
        ListView all = (ListView) allVisits.findViewById(R.id.pastVisitsList);
        assertEquals(1, all.getAdapter().getCount());
        Shadows.shadowOf(all).performItemClick(0);
        Intent visit = Shadows.shadowOf(allVisits).getNextStartedActivity();
        assertEquals(501, visit.getIntExtra("loc_id", 0));
        assertEquals(0, visit.getIntExtra("report_id", -1));
    }

    @Test
    public void aNewShopIsSavedItsVisitOpensAndItsInfoShows() {
        Activity form = open(NewLocalizationDialogActivity.class, new Intent().putExtra(NewLocalizationDialogActivity.LOC_ID, 0));
        android.app.AlertDialog dialog = TestSupport.latestDialog();
        java.util.List<EditText> fields = new ArrayList<>();
        // collectEditTexts walks the layout depth first, so the list holds the fields in layout
        // order: index 0 is the name and index 1 the town.
        collectEditTexts(dialog.findViewById(R.id.newLocalizDialogInnerLayout), fields);
        // an empty town is a missing field
        fields.get(0).setText("Sklep Nowy");
        dialog.findViewById(R.id.newLocalizDialogBTAdd).performClick();
        String missing = Shadows.shadowOf(TestSupport.latestDialog()).getMessage().toString();
        // The missing-field message starts with the please-enter text and names the town field's
        // label.
        assertTrue(missing, missing.startsWith(form.getString(R.string.please_enter)) && missing.contains("Miejscowość"));
        TestSupport.clickPositive(TestSupport.latestDialog());

        // an unknown town offers similar ones; a later, shorter list starts at its first town
        fields.clear();
        // The fields are collected again after the message dialog, and all seven are filled in
        // that same order.
        collectEditTexts(dialog.findViewById(R.id.newLocalizDialogInnerLayout), fields);
        String[] values = {"Sklep Nowy", "W", "Nowa", "5", "00-950", "5260250274", "601200300"};
        for (int i = 0; i < values.length; i++)
            fields.get(i).setText(values[i]);
        dialog.findViewById(R.id.newLocalizDialogBTAdd).performClick();
        // Item 1 is picked in the first list of similar towns, and then that list is cancelled.
        Shadows.shadowOf(TestSupport.latestDialog()).clickOnItem(1);
        TestSupport.click(TestSupport.latestDialog(), android.content.DialogInterface.BUTTON_NEGATIVE);
        fields.get(1).setText("Warszaw");
        dialog.findViewById(R.id.newLocalizDialogBTAdd).performClick();
        // For "Warszaw" a shorter list appears; confirming it without a pick must take its first
        // town rather than reuse index 1 from the earlier list, which yields Warszawa.
        TestSupport.clickPositive(TestSupport.latestDialog());
        assertEquals("Warszawa", fields.get(1).getText().toString());
        // With every field valid, this press saves the shop and starts its visit.
        dialog.findViewById(R.id.newLocalizDialogBTAdd).performClick();

        Intent visit = Shadows.shadowOf(form).getNextStartedActivity();
        assertEquals(VisitActivity.class.getName(), visit.getComponent().getClassName());
        int id = visit.getIntExtra("loc_id", 0);
        // A negative id is the kind the app gives a shop it created itself, and existsOnlyInApp
        // confirms the stored row is of that kind.
        assertTrue(id < 0);
        assertTrue(db.getLocalization(1, id).existsOnlyInApp());

        // The info dialog for the new id shows the town that was chosen from the list.
        open(LocalizationInfoDialogActivity.class, new Intent().putExtra(LocalizationInfoDialogActivity.LOC_ID, id));
        TextView town = (TextView) TestSupport.latestDialog().findViewById(R.id.locInfoTVTown);
        assertTrue(town.getText().toString(), town.getText().toString().contains("Warszawa"));
    }

    @Test
    public void aDocumentAndAnOrderOpenWithThePercentThatTheirTotalForces() {
        // three coffees, 119.97 net, reach the fixed 2% discount
        db.createReport(1, 501, 0, 1000, null);
        // Three coffees at 39.99 make 119.97 net; taking off the fixed 2% leaves 117.57, and
        // adding 23% VAT gives the 144.61 gross asserted below.
        ArrayList<DocumentLine> lines = new ArrayList<>();
        lines.add(new DocumentLine(Document.TYPE_INVOICE, 13, 1001, "Kawa ziarnista 1kg", 1, "szt", 1, 3, 20, new BigDecimal("39.99"), 23));
        db.insertUpdateDocumentLinesTemp(lines);
        db.insertDocument(new Document(Document.TYPE_INVOICE, 13, "FV 13/PH07/2026", 1, 501, 0, 0, 0, 0, 0, false,
                Document.STATUS_CREATED, 0, null, null, "Sklep", null, null, null, null, 1, "Warszawa", null, 0), 0);
        // The intent asks for 5%, yet the screen shows 2%, so the percent forced by the total
        // replaces the one passed in.
        Activity document = open(DocumentLinesActivity.class, new Intent()
                .putExtra(DocumentLinesActivity.EXTRA_DOCUMENT_NUMBER, 13).putExtra(DocumentLinesActivity.EXTRA_DOCUMENT_TYPE, Document.TYPE_INVOICE)
                .putExtra(DocumentLinesActivity.EXTRA_IT_IS_EDIT, true).putExtra(DocumentLinesActivity.EXTRA_DISABLE_SAVE, false)
                .putExtra(DocumentLinesActivity.EXTRA_DISCOUNT_PERCENT, 5));
        assertEquals("2%", ((TextView) document.findViewById(R.id.documentLinesTVDiscount)).getText().toString());
        assertEquals("144.61", ((TextView) document.findViewById(R.id.documentLinesTVTotalGross)).getText().toString());

        com.lorlavio.sfa.order.OrderLines order = new com.lorlavio.sfa.order.OrderLines();
        OrderLine coffee = new OrderLine(1001, "Kawa ziarnista 1kg", false, 3, 39.99f, 23, 0, 0, 0, "szt", 0, 1, null, null, null);
        coffee.setQty(3);
        order.addLine(coffee);
        // The order screen is given 0% for the same three coffees and still shows 2%, so the
        // forced percent applies whether the passed value is higher or lower.
        Activity orderLines = open(com.lorlavio.sfa.order.OrderLinesActivity.class, new Intent()
                .putExtra(com.lorlavio.sfa.order.OrderLinesActivity.EXTRA_LINES, order)
                .putExtra(com.lorlavio.sfa.order.OrderLinesActivity.EXTRA_DISCOUNT_PERCENT, 0));
        assertEquals("2%", ((TextView) orderLines.findViewById(R.id.orderTVTotalDiscount)).getText().toString());
    }

    @Test
    public void aPastOrderIsTotalledExactly() {
        // The line's net 1234567.89 and gross 1518518.50 have nine significant digits, more than a
        // float holds, and the tax asserted below is their exact difference, 1518518.50 minus
        // 1234567.89, which is 283950.61.
        db.updateHistory(new com.google.gson.Gson().fromJson("{project_id: 1, localization_id: 501, documents: [], orders: [{order_number: 'ZAM/9/2026',"
                + " lines: [{product_id: 1001, product_name: 'Kawa ziarnista 1kg', qty: 30871, netto_discount: 1234567.89, brutto_discount: 1518518.50}]}]}",
                com.lorlavio.sfa.datadefs.LocalizationHistory.class));
        Activity order = open(PastOrderActivity.class, new Intent().putExtra(PastOrderActivity.ORDER_NUMBER, "ZAM/9/2026"));
        assertEquals("1234567.89", ((TextView) order.findViewById(R.id.orderTVTotalNet)).getText().toString());
        assertEquals("283950.61", ((TextView) order.findViewById(R.id.orderTVTotalTax)).getText().toString());
    }

    @Test
    public void aRecycledTargetRowLosesTheEarlierStatusColour() {
        // The first target carries tar_d_ok and tar_d_range_comp 1, while the second has no
        // tar_d_ok and a range comparison of 0, so only the first row is expected to take a status
        // colour.
        db.insertTargets(new com.google.gson.Gson().fromJson("[{id_project: 1, tar_name: 'Kawa', tar_d_value: '6', tar_d_ok: 0, tar_d_range_comp: 1},"
                + " {id_project: 1, tar_name: 'Herbata', tar_d_value: '3', tar_d_range_comp: 0}]", com.lorlavio.sfa.datadefs.TargetsPack.Target[].class));
        Activity screen = open(TargetsActivity.class, null);
        ListView list = (ListView) screen.findViewById(R.id.targetsLV);
        // Row 0 is built fresh and then passed back as the reused view for row 1, as a ListView
        // does while scrolling.
        android.view.View row = list.getAdapter().getView(0, null, list);
        row = list.getAdapter().getView(1, row, list);
        // Row 1's value must have the same colour as its name, so the colour set for row 0 has to
        // be reset rather than left on the reused view.
        assertEquals(((TextView) row.findViewById(R.id.targetTVName)).getCurrentTextColor(),
                ((TextView) row.findViewById(R.id.targetTVDVal)).getCurrentTextColor());
    }

    private static void collectEditTexts(android.view.View v, java.util.List<EditText> found) {
        // Recurses into each ViewGroup child in index order; an EditText is collected and not
        // searched further.
        if (v instanceof EditText)
            found.add((EditText) v);
        else if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                collectEditTexts(((android.view.ViewGroup) v).getChildAt(i), found);
    }

    @Test
    public void theProductInfoAndTheDiscountDialog() {
        open(ProductInfoDialogActivity.class, new Intent().putExtra(ProductInfoDialogActivity.EXTRA_PROD_ID, 1001));
        android.app.AlertDialog info = TestSupport.latestDialog();
        assertEquals("5901234123457", ((TextView) info.findViewById(R.id.prodInfoTVEan)).getText().toString());
        assertEquals("23%", ((TextView) info.findViewById(R.id.prodInfoTVVat)).getText().toString());

        // a price of a thousand or more is offered as it parses back
        Activity price = open(ProductInfoDialogActivity.class, new Intent().putExtra(ProductInfoDialogActivity.EXTRA_PROD_ID, 1001)
                .putExtra(ProductInfoDialogActivity.EXTRA_CHANGE_PRICE, true).putExtra(ProductInfoDialogActivity.EXTRA_MODIFIED_PRICE, 1250f));
        // With price change on and 1250 passed in, confirming without an edit must return 1250, so
        // the shown text has to parse back to the same value.
        TestSupport.clickPositive(TestSupport.latestDialog());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(price).getResultCode());
        assertEquals(1250f, Shadows.shadowOf(price).getResultIntent().getFloatExtra(ProductInfoDialogActivity.EXTRA_MODIFIED_PRICE, 0), 0);

        // A manual discount is opened with 3% set; moving the seek bar to 7 and confirming must
        // return 7 as the chosen percent.
        Activity discount = open(DiscountDialogActivity.class, new Intent()
                .putExtra(DiscountDialogActivity.EXTRA_DISCOUNT, new com.lorlavio.sfa.datadefs.Rabat("0", 10, com.lorlavio.sfa.datadefs.Rabat.TYPE_MANUAL))
                .putExtra(DiscountDialogActivity.EXTRA_PERCENT, 3));
        android.app.AlertDialog dialog = TestSupport.latestDialog();
        ((android.widget.SeekBar) dialog.findViewById(R.id.seekBar)).setProgress(7);
        TestSupport.clickPositive(dialog);
        assertEquals(7, Shadows.shadowOf(discount).getResultIntent().getIntExtra(DiscountDialogActivity.EXTRA_PERCENT, 0));
    }

    @Test
    public void theReportToCorrectIsListedSearchedAndOpened() {
        Activity screen = open(NoCorrectVisitsActivity.class, new Intent());
        ListView list = (ListView) screen.findViewById(R.id.mainListViewPlannedVisits);
        // The synced data holds one report to correct.
        assertEquals(1, list.getAdapter().getCount());
        EditText search = (EditText) screen.findViewById(R.id.mainETSearch);
        search.setText("xyz");
        screen.findViewById(R.id.mainIMGSearch).performClick();
        // A search that no entry matches empties the list, and clear resets it before the next
        // search.
        assertEquals(0, list.getAdapter().getCount());
        screen.findViewById(R.id.mainIMGClear).performClick();
        search.setText("Delik");
        screen.findViewById(R.id.mainIMGSearch).performClick();
        // A part of the entry's name is enough to find it again.
        assertEquals(1, list.getAdapter().getCount());

        Shadows.shadowOf(list).performItemClick(0);
        Intent visit = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(502, visit.getIntExtra("loc_id", 0));
        assertEquals(9001, visit.getIntExtra("report_id", 0));
        // The started visit carries the localization and report id of the report to correct,
        // together with the flag that opens it for correction.
        assertTrue(visit.getBooleanExtra("report_to_correct", false));
    }

    @Test
    public void aMessageIsConfirmed() {
        Activity screen = open(MessagesActivity.class, null);
        ListView list = (ListView) screen.findViewById(R.id.messagesListView);
        assertEquals(2, list.getAdapter().getCount());
        // The adapter's order is not relied on: the row whose subject equals that text is taken as
        // the unconfirmed message, at index 0 or else 1.
        int unconfirmed = "Nowy cennik".equals(((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.subject)).getText().toString()) ? 0 : 1;
        Shadows.shadowOf(list).performItemClick(unconfirmed);
        TestSupport.clickPositive(TestSupport.latestDialog());

        assertEquals("POTWIERDZONY", ((TextView) list.getAdapter().getView(unconfirmed, null, list).findViewById(R.id.state)).getText().toString());
        // Both messages now count as confirmed.
        assertEquals(2, db.getSimpleConfirmedMessagesCursor().length);
    }

    @Test
    public void theTargetsMessageIsShownOnce() {
        Activity screen = open(TargetsActivity.class, null);
        // The sales-plan message is shown on the first opening.
        assertEquals("Realizacja planu sprzedaży: 60%", Shadows.shadowOf(TestSupport.latestDialog()).getMessage().toString());
        TestSupport.clickPositive(TestSupport.latestDialog());
        assertEquals(1, ((ListView) screen.findViewById(R.id.targetsLV)).getAdapter().getCount());
        assertEquals("21", ((TextView) screen.findViewById(R.id.targetsTVDaysTotal)).getText().toString());

        // Counting the shown dialogs before and after a second opening checks that the message
        // does not appear again.
        int dialogs = ShadowDialog.getShownDialogs().size();
        open(TargetsActivity.class, null);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void theSummaryShowsSoldStoreAndOrderedProducts() {
        visitWithInvoice();
        OrderLine tea = new OrderLine(1002, "Herbata czarna 100 torebek", false, 3, 12.5f, 23, 0, 0, 0, "opak", 0, 3, null, null, null);
        // An order of three packs of tea is saved for the same project, localization and report,
        // for the ordered view checked below.
        db.saveOrder(1, 501, 0, 11, false, null, 0, Collections.singletonList(tea));

        Activity screen = open(SummaryActivity.class, null);
        ListView list = (ListView) screen.findViewById(R.id.summaryListView);
        TextView qty = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.summaryLineTVQuantity);
        // By default the list shows sold products: the two coffees from the invoice.
        assertEquals("2 szt", qty.getText().toString());
        assertEquals("98.38", ((TextView) screen.findViewById(R.id.summaryTVTotalGross)).getText().toString());

        ((CheckBox) screen.findViewById(R.id.summaryCBNotSold)).setChecked(true);
        ((CheckBox) screen.findViewById(R.id.summaryCBSold)).setChecked(false);
        // With not-sold on and sold off, the coffee shows 18, which fits the synced stock of 20
        // less the 2 invoiced.
        qty = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.summaryLineTVQuantity);
        assertEquals("18 szt", qty.getText().toString());

        ((CheckBox) screen.findViewById(R.id.summaryCBOrdered)).setChecked(true);
        // With ordered ticked as well, the list holds the one tea line in its pack unit.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("3 opak", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.summaryLineTVQuantity)).getText().toString());
    }

    @Test
    public void kilometresAreKeptForSendingAndWrongInputIsRefused() {
        // The kept kilometre data is static, so it is cleared both before and after this test.
        KilometersActivity.clearLastData();
        Activity screen = open(KilometersActivity.class, null);
        EditText km = (EditText) screen.findViewById(R.id.kilometers_km_edit);
        // A comma as the decimal mark is refused: the screen stays open and shows the numeric-data
        // message.
        km.setText("12,5");
        screen.findViewById(R.id.ok_btn).performClick();
        assertFalse(screen.isFinishing());
        assertEquals(screen.getString(R.string.message_wrong_kilometers_numeric_data),
                Shadows.shadowOf(TestSupport.latestDialog()).getMessage().toString());

        km.setText("12.5");
        screen.findViewById(R.id.ok_btn).performClick();
        assertEquals(KilometersActivity.RESULT_USER_TAPPED_OK, Shadows.shadowOf(screen).getResultCode());
        // The kept parameters for project 1 start with user 7 from the sync and the entered
        // kilometres as a JSON number.
        assertTrue(KilometersActivity.lastParamsToSend(1).startsWith("user_id=7&data={\"km\":12.5,"));
        KilometersActivity.clearLastData();
    }

    @Test
    public void settingsPersistTheLogIsOfferedAndTheDatabaseIsCleared() throws Exception {
        Activity info = open(ApplicationInfoDialogActivity.class, null);
        android.app.AlertDialog dialog = TestSupport.latestDialog();
        ((CheckBox) dialog.findViewById(R.id.disableForceLocCB)).setChecked(true);
        // Ticking the box stores the setting at once, with no confirm press.
        assertTrue(App.getDisableForceLoc());

        dialog.findViewById(R.id.appInfoBTSendLog).performClick();
        assertEquals(SendLogActivity.class.getName(), Shadows.shadowOf(info).getNextStartedActivity().getComponent().getClassName());

        // Clearing asks for confirmation and then shows a progress dialog, which the test waits on
        // until it closes.
        dialog.findViewById(R.id.appInfoBTClearDatabase).performClick();
        TestSupport.clickPositive(TestSupport.latestDialog());
        final android.app.Dialog clearing = ShadowDialog.getLatestDialog();
        TestSupport.waitFor(() -> !clearing.isShowing());
        // Cancelling the info dialog and running the main looper lets the screen finish with its
        // result.
        dialog.cancel();
        ShadowLooper.idleMainLooper();

        // After clearing, the screen's result code is 3, no projects remain and the user id is
        // back to 0.
        assertEquals(3, Shadows.shadowOf(info).getResultCode());
        assertEquals(0, db.getProjects().length);
        assertEquals(0, App.getLoginUser().id);
    }
}
