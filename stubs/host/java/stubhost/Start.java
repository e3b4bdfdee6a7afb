/*
 * Runs the app from its launcher screen and plays the user's part. main passes the server address,
 * login and password to Host through system properties, which the test reads once JUnitCore has
 * started it under Robolectric. main then prints every failure's trace, stops the server and exits
 * with 0 on success or 1 otherwise. Host answers each new alert with its positive button until the
 * logon activity finishes. A visible negative button counts as a failed logon. It then hands the
 * result to MainActivity and prints that screen's views.
 */
package stubhost;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorlavio.sfa.MainActivity;
import com.lorlavio.sfa.R;
import com.lorlavio.sfa.env.EnvParams;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import stubserver.StubServer;

/**
 * The start command's host: starts the server stand-in, then runs the app under Robolectric (the
 * stand-in for a device) from its launcher screen. The host starts the activities the app asks
 * for and hands their results back; as the user it logs on with the login and password given,
 * and it prints what the screens and dialogs show.
 *
 * Arguments: login password [port].
 */
public class Start {

    public static void main(String[] args) throws Exception {
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 0;
        StubServer server = new StubServer(StubServer.defaultSeedDir(), new File("target/stub-server-data"), port).start();
        System.out.println("Serwer zastępczy: " + server.url());
        System.setProperty("sfa.main.url", server.url());
        System.setProperty("sfa.login", args.length > 0 ? args[0] : "");
        System.setProperty("sfa.password", args.length > 1 ? args[1] : "");
        Result result = JUnitCore.runClasses(Host.class);
        for (org.junit.runner.notification.Failure f : result.getFailures())
            System.out.println(f.getTrace());
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Host {

        @Test
        public void run() throws Exception {
            EnvParams.MAIN_URL = System.getProperty("sfa.main.url");
            Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Under Robolectric, startActivityForResult only records the intent and starts
            // nothing, unlike on a device, so the host builds the requested activity itself and
            // later passes its result back with receiveResult.
            ShadowActivity.IntentForResult logon = Shadows.shadowOf(main).getNextStartedActivityForResult();
            if (logon != null) {
                Activity synchro = Robolectric.buildActivity(Class.forName(logon.intent.getComponent().getClassName())
                        .asSubclass(Activity.class), logon.intent).setup().get();
                AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
                print(dialog);
                ((EditText) dialog.findViewById(R.id.logonDialogETLogin)).setText(System.getProperty("sfa.login"));
                ((EditText) dialog.findViewById(R.id.logonDialogETPassword)).setText(System.getProperty("sfa.password"));
                dialog.findViewById(R.id.logonDialogBTLogon).performClick();
                // the synchronisation runs on its own thread until a dialog tells how it ended
                while (!synchro.isFinishing()) {
                    ShadowLooper.idleMainLooper();
                    Dialog d = ShadowDialog.getLatestDialog();
                    if (d != dialog && d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()) {
                        print(d);
                        AlertDialog answer = (AlertDialog) d;
                        if (answer.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE)
                            throw new AssertionError("Logowanie nie powiodło się");
                        answer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                        dialog = answer;
                    }
                    Thread.sleep(20);
                }
                Shadows.shadowOf(main).receiveResult(logon.intent, Shadows.shadowOf(synchro).getResultCode(),
                        Shadows.shadowOf(synchro).getResultIntent());
                ShadowLooper.idleMainLooper();
            }
            System.out.println("=== " + main.getClass().getSimpleName() + " ===");
            print(main.getWindow().getDecorView(), "");
        }

        private static void print(Dialog d) {
            System.out.println("--- dialog ---");
            print(d.getWindow().getDecorView(), "");
        }

        private static void print(View v, String indent) {
            if (v == null || v.getVisibility() != View.VISIBLE)
                return;
            if (v instanceof Spinner) {
                Object item = ((Spinner) v).getSelectedItem();
                System.out.println(indent + "[" + (item != null ? item : "") + " v]");
            } else if (v instanceof ListView) {
                Adapter adapter = ((AdapterView<?>) v).getAdapter();
                for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                    System.out.println(indent + "* ");
                    print(adapter.getView(i, null, (ViewGroup) v), indent + "  ");
                }
            } else if (v instanceof Button) {
                System.out.println(indent + "[" + ((Button) v).getText() + "]");
            } else if (v instanceof EditText) {
                EditText e = (EditText) v;
                System.out.println(indent + "[" + (e.getText().length() > 0 ? e.getText() : "_" + e.getHint() + "_") + "]");
            } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                System.out.println(indent + ((TextView) v).getText());
            } else if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++)
                    print(g.getChildAt(i), indent);
            }
        }
    }
}
