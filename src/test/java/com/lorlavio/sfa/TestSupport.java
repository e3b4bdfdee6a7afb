package com.lorlavio.sfa;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

import com.lorlavio.sfa.env.EnvParams;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/**
 * Test helpers: the server stand-in on a free loopback port, waiting for worker threads, dialogs.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static StubServer startServer() throws Exception {
        File data = Files.createTempDirectory("stub-server").toFile();
        StubServer server = new StubServer(StubServer.defaultSeedDir(), data, 0).start();
        EnvParams.MAIN_URL = server.url();
        return server;
    }

    /**
     * Runs the main looper until the condition holds (worker threads post to it).
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.call())
                return;
            if (System.currentTimeMillis() > end) {
                AlertDialog d = latestDialog();
                android.database.Cursor c = App.getInstance().getDb().getLogEntriesSince(0);
                StringBuilder log = new StringBuilder();
                while (c.moveToNext())
                    log.append(c.getString(3)).append('\n');
                c.close();
                throw new AssertionError("timed out; dialog: " + (d != null ? org.robolectric.Shadows.shadowOf(d).getMessage() : null) + "; log: " + log);
            }
            Thread.sleep(20);
        }
    }

    /**
     * The last alert shown (progress dialogs left out).
     */
    public static AlertDialog latestDialog() {
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d instanceof AlertDialog && !(d instanceof android.app.ProgressDialog))
                return (AlertDialog) d;
        }
        return null;
    }

    public static void click(AlertDialog dialog, int which) {
        Button b = dialog.getButton(which);
        b.performClick();
        ShadowLooper.idleMainLooper();
    }

    public static void clickPositive(AlertDialog dialog) {
        click(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Starts the server stand-in and synchronises as the seed user through SynchroActivity.
     */
    public static StubServer syncAsJan() throws Exception {
        StubServer server = startServer();
        final org.robolectric.android.controller.ActivityController<SynchroActivity> c =
                org.robolectric.Robolectric.buildActivity(SynchroActivity.class).setup();
        logon("jan", "tajne");
        waitFor(() -> c.get().isFinishing() || (latestDialog() != null && latestDialog().isShowing()
                && org.robolectric.Shadows.shadowOf(latestDialog()).getMessage() != null));
        clickPositive(latestDialog());
        if (App.getLoginUser().id != 7)
            throw new AssertionError("synchronisation failed");
        return server;
    }

    /**
     * Does the host's part: builds the activity that the parent started last, with its intent.
     */
    public static <T extends android.app.Activity> T startNext(android.app.Activity parent, Class<T> expected) {
        android.content.Intent intent = org.robolectric.Shadows.shadowOf(parent).peekNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(expected.getName()))
            throw new AssertionError("started: " + intent);
        org.robolectric.Shadows.shadowOf(parent).getNextStartedActivity();
        return org.robolectric.Robolectric.buildActivity(expected, intent).setup().get();
    }

    /**
     * Does the host's part: hands the result of a finished activity back to the one that started it.
     */
    public static void returnResult(android.app.Activity parent, android.app.Activity child) {
        org.robolectric.Shadows.shadowOf(parent).receiveResult(child.getIntent(),
                org.robolectric.Shadows.shadowOf(child).getResultCode(), org.robolectric.Shadows.shadowOf(child).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /** The number field of the picker in the first row of a list. */
    public static EditText firstRowPicker(android.app.Activity activity, int listId, int pickerId) {
        android.widget.ListView list = (android.widget.ListView) activity.findViewById(listId);
        android.view.View row = list.getAdapter().getView(0, null, list);
        return (EditText) ((android.view.ViewGroup) row.findViewById(pickerId)).getChildAt(1);
    }

    /**
     * Logs on in the open logon dialog of SynchroActivity.
     */
    public static void logon(String login, String password) {
        Dialog dialog = null;
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.findViewById(R.id.logonDialogETLogin) != null)
                dialog = d;
        ((EditText) dialog.findViewById(R.id.logonDialogETLogin)).setText(login);
        ((EditText) dialog.findViewById(R.id.logonDialogETPassword)).setText(password);
        dialog.findViewById(R.id.logonDialogBTLogon).performClick();
    }
}
