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

    public static AlertDialog latestDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog ? (AlertDialog) d : null;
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
     * Logs on in the open logon dialog of SynchroActivity.
     */
    public static void logon(String login, String password) {
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.logonDialogETLogin)).setText(login);
        ((EditText) dialog.findViewById(R.id.logonDialogETPassword)).setText(password);
        dialog.findViewById(R.id.logonDialogBTLogon).performClick();
    }
}
