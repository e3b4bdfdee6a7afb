package com.lorlavio.sfa;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;

import com.lorlavio.sfa.datadefs.Project;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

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
            return d != null && d.isShowing() && getText(d).equals(c.get().getString(R.string.after_work_remember));
        });
        TestSupport.clickPositive(TestSupport.latestDialog());

        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(c.get()).getResultCode());
        assertEquals(7, App.getUser_2().id);
        assertNotNull(App.getSessionId());
        Project[] projects = App.getInstance().getDb().getProjects();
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
        assertEquals(0, App.getUser_2().id);
    }

    @Test
    public void missingCredentialsAndAServerThatIsDownGetTheirDialogs() throws Exception {
        ActivityController<SynchroActivity> c = Robolectric.buildActivity(SynchroActivity.class).setup();
        TestSupport.logon("jan", "");
        assertEquals(c.get().getString(R.string.enter_login_password), getText(TestSupport.latestDialog()));

        server.stop();
        TestSupport.logon("jan", "tajne");
        TestSupport.waitFor(() -> getText(TestSupport.latestDialog()).startsWith(c.get().getString(R.string.connection_error)));
        assertTrue(getText(TestSupport.latestDialog()).endsWith("Ostatnia operacja: Logowanie."));
        server = TestSupport.startServer();
    }

    static String getText(AlertDialog d) {
        CharSequence m = Shadows.shadowOf(d).getMessage();
        return m != null ? m.toString() : "";
    }
}
