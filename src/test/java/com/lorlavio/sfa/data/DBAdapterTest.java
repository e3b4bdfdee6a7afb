/*
 * Tests DBAdapter on its own, against the app's SQLite database, with no server involved. setUp
 * fills in the same tables that synchronisation fills: project 1 for client 9 with pattern 4 and
 * the kilometres-at-start option, town 1, shop 501 in that town, product 1001 at 10.00 with VAT
 * 23, and 20 units of it in stock for project 1. The tests then read this back through the queries
 * the screens use, and check stock arithmetic, report status counts and log pruning.
 */
package com.lorlavio.sfa.data;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorlavio.sfa.App;
import com.lorlavio.sfa.SendLogActivity;
import com.lorlavio.sfa.datadefs.BasicEntity;
import com.lorlavio.sfa.datadefs.Document;
import com.lorlavio.sfa.datadefs.DocumentLine;
import com.lorlavio.sfa.datadefs.LogEntry;
import com.lorlavio.sfa.datadefs.Localization;
import com.lorlavio.sfa.datadefs.Product;
import com.lorlavio.sfa.datadefs.Project;
import com.lorlavio.sfa.datadefs.ProjectOptions;
import com.lorlavio.sfa.datadefs.Store;
import com.lorlavio.sfa.datadefs.VisitReport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DBAdapterTest {

    private DBAdapter db;

    @Before
    public void setUp() {
        db = App.getInstance().getDb();
        ProjectOptions options = new ProjectOptions();
        options.projectPattern = 4;
        options.hasKilometersStart = true;
        db.insertProjects(new Project[]{new Project(1, "Sprzedaż", 9, options, null)});
        BasicEntity town = new BasicEntity(1, "Warszawa");
        db.insertTowns(new BasicEntity[]{town});
        Localization shop = new Localization();
        shop.id = 501;
        shop.name = "Sklep";
        shop.id_city = 1;
        db.insertLocalizations(1, 9, new Localization[]{shop});
        Product p = new Product();
        p.id = 1001;
        p.name = "Kawa";
        p.base_price = 10f;
        p.vat = 23;
        db.insertProducts(1, new Product[]{p});
        Store.Item stock = new Store.Item();
        stock.id = 1001;
        stock.qty = 20;
        db.insertProductsStore(1, new Store.Item[]{stock});
    }

    @Test
    public void whatSyncStoresIsWhatTheScreensRead() {
        Project project = db.getProjects()[0];
        assertEquals(9, project.id_client);
        assertEquals(Integer.valueOf(4), project.options.projectPattern);
        assertTrue(db.hasAnyProjectKilometersStartEnabled());
        // A null project still finds shop 501; the town name is filled in from the towns table and
        // id_proj from the insert.
        Localization shop = db.getLocalization(null, 501);
        assertEquals("Warszawa", shop.city);
        assertEquals(1, shop.id_proj);
        assertEquals("Kawa", db.getProductForDialog(1001).name);
        Cursor store = db.getStoreProducts(1);
        assertTrue(store.moveToFirst());
        assertEquals(20, store.getInt(store.getColumnIndex("quantity")));
        // The column name is read exactly as the table defines it.
        assertEquals(10f, store.getFloat(store.getColumnIndex("base_pice")), 0.001f);
        store.close();
    }

    @Test
    public void aShopMadeInTheAppGetsANegativeIdAndKeepsItsUuid() {
        Localization shop = new Localization();
        shop.name = "Nowy sklep";
        // A shop with no server id is given a negative id. A second new shop gets first - 1, so
        // ids made in the app count downward from there.
        int first = db.createUpdateLocalization(1, 9, shop);
        assertTrue(first < 0);
        assertTrue(db.getLocalization(1, first).existsOnlyInApp());

        Localization second = new Localization();
        second.name = "Drugi";
        assertEquals(first - 1, db.createUpdateLocalization(1, 9, second));

        // saved again under its id, in another project too, it keeps its uuid
        String uuid = shop.uuid;
        // Saving the same shop again under project 2 keeps its id rather than making a new one.
        assertEquals(first, db.createUpdateLocalization(2, 9, shop));
        assertEquals(uuid, db.getLocalization(2, first).uuid);
    }

    /**
     * Builds an invoice line for document 1 with product 1001 at 10.00 net and VAT 23; only the
     * quantity changes between calls.
     */
    private static DocumentLine line(int qty) {
        return new DocumentLine(Document.TYPE_INVOICE, 1, 1001, "Kawa", 1, "szt", 1, qty, 20, new BigDecimal("10.00"), 23);
    }

    @Test
    public void availableStockSubtractsSavedDocumentsAndDraftLines() {
        ArrayList<DocumentLine> draft = new ArrayList<>();
        draft.add(line(3));
        db.insertUpdateDocumentLinesTemp(draft);
        // The plain available quantity ignores draft lines. The variant with drafts subtracts
        // them: 20 - 3 = 17.
        assertEquals(20, db.getProductAvailableQty(1, 1001));
        assertEquals(17, db.getProductAvailableQtyWithTemp(1, 1001));

        Document invoice = new Document();
        invoice.receipt = Document.TYPE_INVOICE;
        invoice.number = 1;
        invoice.projectId = 1;
        invoice.locId = 501;
        // Once the invoice is saved, its 3 units count as sold. The draft-aware figure also stays
        // at 17, not 14, so the same 3 units are not subtracted twice.
        db.insertDocument(invoice, 0);
        assertEquals(17, db.getProductAvailableQty(1, 1001));
        assertEquals(17, db.getProductAvailableQtyWithTemp(1, 1001));
        // 3 × 10.00 = 30.00 net, and with 23% VAT this gives 36.90 gross.
        assertEquals("36.90", db.getDocument(Document.TYPE_INVOICE, 1).grossAmount);

        draft.set(0, line(5));
        // Replacing the saved lines with a quantity of 5 takes the available stock to 20 - 5 = 15.
        db.insertUpdateDocumentLines(Document.TYPE_INVOICE, 1, draft);
        assertEquals(15, db.getProductAvailableQty(1, 1001));
    }

    @Test
    public void reportsAreCountedByStatus() {
        // Three reports are started at time 1000: two in project 1 (shops 501 and 502) and one in
        // project 2.
        db.createReport(1, 501, 0, 1000, null);
        db.createReport(1, 502, 0, 1000, null);
        db.createReport(2, 501, 0, 1000, null);
        // Reports that are started but not finished do not count as done.
        assertEquals(0, db.getNumberOfDoneReportsAll());
        db.finishReport(1, 501, 0, 1000, null, null, null, false, 2000, null, null, null, false, false);
        db.finishReport(1, 502, 0, 1000, null, null, null, false, 2000, null, null, null, false, false);
        db.finishReport(2, 501, 0, 1000, null, null, null, false, 2000, null, null, null, false, false);
        // Of the three finished reports, the first in the cursor is marked sent and the second is
        // marked as having a sending problem; the third stays done.
        Cursor toSend = db.getReportsToSend();
        toSend.moveToFirst();
        db.setReportStatus(toSend.getInt(toSend.getColumnIndex("_id")), VisitReport.STATUS_SENT);
        toSend.moveToNext();
        db.setReportStatus(toSend.getInt(toSend.getColumnIndex("_id")), VisitReport.STATUS_PROBLEM_SENDING);
        toSend.close();

        assertEquals(1, db.getNumberOfSentReportsAll());
        assertEquals(1, db.getNumberOfDoneReportsAll());
        assertEquals(1, db.getNumberOfErrorSendingReportsAll());
        assertEquals(1, db.getNumberOfSentReports(1));
        // The not-sent counts cover both done reports and those with a sending problem. Across the
        // two projects they add up to 2, the one done report plus the one with a sending problem.
        assertEquals(1, db.getNumberOfNotSentReports(1));
        assertEquals(1, db.getNumberOfNotSentReports(2));

        // Only reports with a sending problem are deleted; the done and sent counts stay at 1
        // each.
        db.deleteErrorSendingReportsAll();
        assertEquals(0, db.getNumberOfErrorSendingReportsAll());
        assertEquals(1, db.getNumberOfDoneReportsAll());
        assertEquals(1, db.getNumberOfSentReportsAll());
    }

    @Test
    public void oldLogEntriesGo() {
        db.log(LogEntry.TYPE_SYNCHRONIZATION);
        // The old entry is written straight into the database file so that its time can be set in
        // the past.
        SQLiteDatabase raw = SQLiteDatabase.openDatabase(App.getInstance().getDatabasePath("sfa.db").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        ContentValues old = new ContentValues();
        old.put("type", LogEntry.TYPE_ERROR);
        // The time is in seconds, one day beyond the LOG_FOR_LAST_DAYS window, so the entry must
        // fall outside it.
        old.put("time", (int) (System.currentTimeMillis() / 1000) - (SendLogActivity.LOG_FOR_LAST_DAYS + 1) * 24 * 3600);
        raw.insert("log", null, old);
        raw.close();
        assertEquals(2, db.getLogEntriesSince(0).getCount());

        // Only the entry outside the window is removed; the synchronisation entry written just now
        // stays.
        db.deleteOldLogEntries();
        Cursor left = db.getLogEntriesSince(0);
        assertEquals(1, left.getCount());
        left.moveToFirst();
        assertEquals(LogEntry.TYPE_SYNCHRONIZATION, left.getInt(left.getColumnIndex("type")));
    }
}
