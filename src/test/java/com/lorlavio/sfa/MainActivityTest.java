/*
 * Robolectric tests of the main screen. The first start opens the synchronisation screen with a
 * logon dialog, and after logon the planned-visit list can be searched and a tap opens that visit.
 * mainAfterLogon is shared with other tests that need a logged-on main screen.
 */
package com.lorlavio.sfa;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private StubServer server;

    @After
    public void tearDown() {
        // theFirstStartAsksForLogon starts no server, so server stays null.
        if (server != null)
            server.stop();
    }

    /**
     * The main screen after the first start's logon as the seed user.
     */
    static MainActivity mainAfterLogon() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // On a first start the main screen starts SynchroActivity. The helper logs on, waits for
        // the dialog with a message that follows, confirms it and returns the synchro result to
        // the main screen.
        final SynchroActivity synchro = TestSupport.startNext(main, SynchroActivity.class);
        TestSupport.logon("jan", "tajne");
        TestSupport.waitFor(() -> TestSupport.latestDialog() != null && TestSupport.latestDialog().isShowing()
                && Shadows.shadowOf(TestSupport.latestDialog()).getMessage() != null);
        TestSupport.clickPositive(TestSupport.latestDialog());
        TestSupport.returnResult(main, synchro);
        return main;
    }

    @Test
    public void theFirstStartAsksForLogon() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.startNext(main, SynchroActivity.class);
        assertNotNull(TestSupport.latestDialog().findViewById(R.id.logonDialogETLogin));
    }

    @Test
    public void plannedVisitsSearchAndATapOpeningTheVisit() throws Exception {
        server = TestSupport.startServer();
        MainActivity main = mainAfterLogon();
        ListView list = (ListView) main.findViewById(R.id.mainListViewPlannedVisits);
        // There are two planned visits before the search. Searching for one name leaves one, and
        // tapping it starts VisitActivity with loc_id 502 in project 1.
        assertEquals(2, list.getAdapter().getCount());

        ((EditText) main.findViewById(R.id.mainETSearch)).setText("Delikatesy");
        main.findViewById(R.id.mainIMGSearch).performClick();
        assertEquals(1, list.getAdapter().getCount());

        Shadows.shadowOf(list).performItemClick(0);
        Intent visit = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(VisitActivity.class.getName(), visit.getComponent().getClassName());
        assertEquals(502, visit.getIntExtra("loc_id", 0));
        assertEquals(1, App.getSelectedProjectId());
    }
}
