/*
 * Runs the sync screen's logon against a stub server and checks what a full sync stores and which
 * dialog each failure shows. A test logs on through the screen, then waits for the dialog whose
 * message marks the outcome, reading it through getText. One test serves a changed seed to check
 * how a failed image download and existing cached files are handled; another checks through App
 * how a new project list keeps the selection. The server started before each test is the one
 * stopped after it, so a test that replaces it must leave the new one in the field.
 */
package com.lorlavio.sfa;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorlavio.sfa.datadefs.Project;
import com.lorlavio.sfa.env.EnvParams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SynchroActivityTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void fullSyncStoresTheSeedAndLogsOn() throws Exception {
        ActivityController<SynchroActivity> c = Robolectric.buildActivity(SynchroActivity.class).setup();
        TestSupport.logon("jan", "tajne");
        TestSupport.waitFor(() -> {
            AlertDialog d = TestSupport.latestDialog();
            // The remember-after-work dialog marks a finished sync, and confirming it is followed
            // by the RESULT_OK check.
            return d != null && d.isShowing() && getText(d).equals(c.get().getString(R.string.after_work_remember));
        });
        TestSupport.clickPositive(TestSupport.latestDialog());

        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(c.get()).getResultCode());
        assertEquals(7, App.getLoginUser().id);
        assertNotNull(App.getSessionId());
        Project[] projects = App.getInstance().getDb().getProjects();
        // Two projects, the first project's option, a product and its stock in project 1 are read
        // back to show the seed was stored.
        assertEquals(2, projects.length);
        assertEquals(201, projects[0].options.products_availability_question);
        assertEquals("Kawa ziarnista 1kg", App.getInstance().getDb().getProductForDialog(1001).name);
        assertEquals(20, App.getInstance().getDb().getProductAvailableQty(1, 1001));
    }

    @Test
    public void wrongPasswordShowsTheBadLogonDialog() throws Exception {
        ActivityController<SynchroActivity> c = Robolectric.buildActivity(SynchroActivity.class).setup();
        TestSupport.logon("jan", "zle");
        TestSupport.waitFor(() -> {
            AlertDialog d = TestSupport.latestDialog();
            return d != null && d.isShowing() && getText(d).equals(c.get().getString(R.string.logon_error));
        });
        // A refused logon leaves the user id at 0.
        assertEquals(0, App.getLoginUser().id);
    }

    @Test
    public void missingCredentialsAndAServerThatIsDownGetTheirDialogs() throws Exception {
        ActivityController<SynchroActivity> c = Robolectric.buildActivity(SynchroActivity.class).setup();
        TestSupport.logon("jan", "");
        // The empty password is caught before any request, so its dialog is checked without
        // waiting.
        assertEquals(c.get().getString(R.string.enter_login_password), getText(TestSupport.latestDialog()));

        server.stop();
        TestSupport.logon("jan", "tajne");
        // With the server stopped, the connection-error message ends with the name of the last
        // operation.
        TestSupport.waitFor(() -> getText(TestSupport.latestDialog()).startsWith(c.get().getString(R.string.connection_error)));
        assertTrue(getText(TestSupport.latestDialog()).endsWith("Ostatnia operacja: Logowanie."));
        // A new server is started so that tearDown has a running one to stop.
        server = TestSupport.startServer();
    }

    @Test
    public void imagesThatFailToLoadLeaveNoFileAndKeepTheirAnswer() throws Exception {
        // a server without its product image, whose report to correct has a photo answer
        server.stop();
        File seed = Files.createTempDirectory("seed").toFile();
        new File(seed, "files").mkdir();
        // Only logo.png is copied into the new seed's files, so the product image the sync asks
        // for is missing.
        Files.copy(new File(StubServer.defaultSeedDir(), "files/logo.png").toPath(), new File(seed, "files/logo.png").toPath());
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(
                new File(StubServer.defaultSeedDir(), "seed.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject photo = new JsonObject();
        photo.addProperty("question_id", 104);
        photo.addProperty("answer_id", 0);
        photo.addProperty("answer_text", "image/polka.jpg");
        // A photo answer for question 104 is added to the first report's answers, pointing at an
        // image the seed lacks.
        data.getAsJsonArray("report_answers").get(0).getAsJsonObject().getAsJsonArray("question").add(photo);
        Files.write(new File(seed, "seed.json").toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        // The changed seed is served from a new server, and MAIN_URL points the app at it.
        server = new StubServer(seed, Files.createTempDirectory("stub-server").toFile(), 0).start();
        EnvParams.MAIN_URL = server.url();
        // the cached image of a product whose id starts with the digits of another's
        File images = new File(App.getAppProdImgFolder());
        images.mkdirs();
        // This name starts with productImg1001 but belongs to product 10010; matching on the
        // prefix without the underscore would take it for product 1001's image.
        File other = new File(images, "productImg10010_1.jpg");
        assertTrue(other.createNewFile());

        ActivityController<SynchroActivity> c = Robolectric.buildActivity(SynchroActivity.class).setup();
        TestSupport.logon("jan", "tajne");
        TestSupport.waitFor(() -> TestSupport.latestDialog() != null
                && getText(TestSupport.latestDialog()).equals(c.get().getString(R.string.after_work_remember)));

        assertTrue(other.exists());
        // The failed download for product 1001 leaves no file of its own, while the other
        // product's file is still there.
        assertEquals(0, images.list((dir, name) -> name.startsWith("productImg1001_")).length);
        Cursor answers = App.getInstance().getDb().getReportAnswers(1, 502, 9001);
        boolean kept = false;
        while (answers.moveToNext())
            kept |= answers.getInt(2) == 104;
        answers.close();
        assertTrue(kept);
    }

    @Test
    public void aNewProjectListKeepsTheSelectedProject() {
        Project first = new Project(1, "Sprzedaż detaliczna", 1, null, null);
        Project second = new Project(2, "Merchandising", 1, null, null);
        App.setProjects(new Project[]{first, second});
        App.setSelectedProject(2);
        // Reordering the list keeps project 2 selected, so the selection follows the id, not the
        // position.
        App.setProjects(new Project[]{second, first});
        assertEquals(2, App.getSelectedProject().id);
        // When the selected project drops out of the list, the selection moves to project 1, the
        // only one left.
        App.setProjects(new Project[]{first});
        assertEquals(1, App.getSelectedProject().id);
    }

    static String getText(AlertDialog d) {
        CharSequence m = Shadows.shadowOf(d).getMessage();
        // A dialog without a message yields an empty string, so the waits can call equals and
        // startsWith before the expected message is set.
        return m != null ? m.toString() : "";
    }
}
