/*
 * Drives the main screen's send button and the log, error and history screens against a stub
 * server. Each test then checks what the server recorded under each action name and what the local
 * database holds afterwards. Every test starts from a fresh server and a logged-on main screen. It
 * builds its data through the database adapter or through the screens, then waits for the dialog
 * whose message marks the end of the work, because sending does not finish within the click. The
 * server is stopped after each test.
 */
package com.lorlavio.sfa;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.widget.EditText;

import com.lorlavio.sfa.data.DBAdapter;
import com.lorlavio.sfa.datadefs.Photo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SendingTest {

    private StubServer server;
    private MainActivity main;
    private DBAdapter db;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        main = MainActivityTest.mainAfterLogon();
        db = App.getInstance().getDb();
        // The kept kilometre data is static, so it is cleared here; otherwise an entry made in one
        // test could be sent in another.
        KilometersActivity.clearLastData();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A finished visit at Kiosk Dworcowy with one answer and one photo; the photo's bytes. */
    private byte[] doneVisit() throws Exception {
        // The report is keyed by project 2, localization 601 and report 0, and the answer, the
        // photos and finishReport must use the same three values to reach it; finishReport also
        // stores the end latitude 52.1 that the sent data is checked for.
        db.createReport(2, 601, 0, System.currentTimeMillis(), null);
        db.insertUpdateAnswer(2, 601, 0, DBAdapter.FORM_QUESTIONNAIRE, 0, 1101, 1, null);
        File file = new File(main.getFilesDir(), "polka.jpg");
        // Five known bytes let the upload be compared byte for byte once its Base64 text is
        // decoded.
        byte[] bytes = {1, 2, 3, 4, 5};
        Files.write(file.toPath(), bytes);
        ArrayList<Photo> photos = new ArrayList<>();
        photos.add(new Photo(file.getPath(), "Półka", true));
        db.insertPhotos(2, 601, 0, "", photos);
        db.finishReport(2, 601, 0, 1000, null, null, null, false, 2000, 52.1, 21.0, 5f, true, false);
        return bytes;
    }

    private void sendAndWaitFor(final int messageId) throws Exception {
        main.findViewById(R.id.mainBTSend).performClick();
        // String.valueOf turns a dialog without a message into the text "null", which never equals
        // a resource string, so the wait keeps polling instead of throwing.
        TestSupport.waitFor(() -> TestSupport.latestDialog() != null && TestSupport.latestDialog().isShowing()
                && main.getString(messageId).equals(String.valueOf(Shadows.shadowOf(TestSupport.latestDialog()).getMessage())));
    }

    @Test
    public void aFinishedVisitArrivesWithItsAnswerAndPhotoAndTurnsSent() throws Exception {
        byte[] photo = doneVisit();
        // Uncompressed sending is what lets the decoded upload equal the five bytes written to the
        // file.
        App.setSendUncompressedPhotos(true);
        sendAndWaitFor(R.string.visits_sent);

        List<Map<String, String>> visits = server.received("SaveVisit");
        assertEquals(1, visits.size());
        String visit = visits.get(0).get("data");
        // The answer stored as the integer 1 is expected in the sent JSON as the string "1".
        assertTrue(visit, visit.contains("\"qstnr_answers\":[{\"qid\":1101,\"t\":1,\"answ\":\"1\"}]"));
        assertTrue(visit.contains("\"id_loc\":601"));
        assertTrue(visit.contains("\"report_end_lat\":52.1"));
        List<Map<String, String>> photos = server.received("SavePhoto");
        assertEquals(1, photos.size());
        assertArrayEquals(photo, Base64.decode(photos.get(0).get("image"), Base64.DEFAULT));
        assertTrue(photos.get(0).get("data").contains("\"description\":\"Półka\""));
        // One sent and no done reports shows the visit moved from done to sent once the upload
        // succeeded.
        assertEquals(1, db.getNumberOfSentReportsAll());
        assertEquals(0, db.getNumberOfDoneReportsAll());
    }

    @Test
    public void aVisitRefusedByTheServerTurnsProblemSending() throws Exception {
        doneVisit();
        // With this session id the server refuses the upload, so no SaveVisit is recorded and the
        // report is counted as a sending error instead of sent.
        App.setSessionId("wygasla-sesja");
        sendAndWaitFor(R.string.visits_not_sent);

        assertEquals(0, server.received("SaveVisit").size());
        assertEquals(1, db.getNumberOfErrorSendingReportsAll());
    }

    @Test
    public void kilometresAreSentWithTheirValues() throws Exception {
        main.findViewById(R.id.mainBTKilometers).performClick();
        KilometersActivity km = TestSupport.startNext(main, KilometersActivity.class);
        ((EditText) km.findViewById(R.id.kilometers_km_edit)).setText("120.5");
        km.findViewById(R.id.ok_btn).performClick();
        // The kilometre screen's result is handed back to the main screen before sending, as a
        // real return from that screen would do.
        TestSupport.returnResult(main, km);
        sendAndWaitFor(R.string.visits_sent);

        List<Map<String, String>> sent = server.received("SaveKilometers");
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).get("data").contains("\"km\":120.5"));
        assertTrue(sent.get(0).get("data").contains("\"id_proj\":1"));
        // hasData turning false shows the kept entry is dropped once it has been sent.
        assertFalse(KilometersActivity.hasData());
    }

    @Test
    public void theLogIsSentWithoutASession() throws Exception {
        App.clearUser(); // before any successful logon: no user, no session, a recently used login
        // Clearing the session as well checks that sending the log does not need a logged-on
        // session.
        App.setSessionId(null);
        for (int i = 0; i < SendLogActivity.LOG_ENTRIES_IN_PAGE; i++) // two pages
            db.logErr("wpis " + i);
        // The log screen starts sending on its own once set up; the test only waits for its
        // confirmation dialog.
        final Activity send = Robolectric.buildActivity(SendLogActivity.class).setup().get();
        TestSupport.waitFor(() -> TestSupport.latestDialog() != null && TestSupport.latestDialog().isShowing()
                && send.getString(R.string.log_sent).equals(String.valueOf(Shadows.shadowOf(TestSupport.latestDialog()).getMessage())));
        TestSupport.clickPositive(TestSupport.latestDialog());

        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(send).getResultCode());
        List<Map<String, String>> pages = server.received("SaveLog");
        assertEquals(2, pages.size());
        assertTrue(pages.get(0).get("data").contains("\"type\":3"));
        assertTrue(pages.get(1).get("data").contains("wpis 499"));
        // The last page still carries the recently used login although the user is cleared and no
        // session is set.
        assertEquals("jan", pages.get(1).get("login"));
    }

    @Test
    public void anErrorReportIsSentAfterTheUserIsCleared() throws Exception {
        App.clearUser(); // as after clearing the database: the user is zeroed, the old session stays
        db.logErr("! Sync - blad testowy");
        final Activity send = Robolectric.buildActivity(SendErrorActivity.class).setup().get();
        TestSupport.waitFor(() -> TestSupport.latestDialog() != null && TestSupport.latestDialog().isShowing()
                && send.getString(R.string.error_sent).equals(String.valueOf(Shadows.shadowOf(TestSupport.latestDialog()).getMessage())));
        TestSupport.clickPositive(TestSupport.latestDialog());

        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(send).getResultCode());
        // The first SaveError call holds the report, which still names the login of the cleared
        // user.
        String report = server.received("SaveError").get(0).get("data");
        assertTrue(report, report.contains("blad testowy"));
        assertTrue(report.contains("\"login\":\"jan\""));
    }

    @Test
    public void theHistoryOfAShopIsLoaded() throws Exception {
        // Past orders and lines are deleted straight through SQLite, so the order asserted below
        // can only come from the history the screen downloads for project 1 and localization 501.
        SQLiteDatabase raw = SQLiteDatabase.openDatabase(main.getDatabasePath("sfa.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        raw.execSQL("DELETE FROM past_orders");
        raw.execSQL("DELETE FROM past_lines");
        raw.close();
        final Activity history = Robolectric.buildActivity(HistorySyncActivity.class, new Intent(main, HistorySyncActivity.class)
                .putExtra(HistorySyncActivity.EXTRA_ID_PROJECT, 1).putExtra(HistorySyncActivity.EXTRA_ID_LOCALIZATION, 501)).setup().get();
        // The history screen finishes by itself when loading ends, so isFinishing serves as the
        // wait condition.
        TestSupport.waitFor(history::isFinishing);

        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(history).getResultCode());
        assertEquals("Hurtownia Centrum", db.getPastOrder("ZAM/3/2026").order_company);
        assertEquals(5, db.getPastOrderLines("ZAM/3/2026")[0].qty);
    }
}
