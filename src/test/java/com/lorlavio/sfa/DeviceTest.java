/*
 * Robolectric tests of two device flows run against the server from TestSupport. The first logs
 * on, saves an invoice and prints it over Bluetooth to the single bonded device, with a system
 * property pointing at a temporary directory from which the printed file is read. It then reprints
 * to show that no printer is asked for. The second feeds the barcode scanner's camera a generated
 * EAN-13 preview frame and checks the product id in the result. Each test assigns server; tearDown
 * stops it and clears the property.
 */
package com.lorlavio.sfa;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import stubserver.StubServer;

/**
 * The printer and the barcode camera, through their stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    private StubServer server;

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("zebra.printer.dir");
    }

    /** Answers "no" to every copy question until the print ends. */
    private static void printWithoutCopies(final PrintDocViaBluetoothActivity print, final String copyQuestion) throws Exception {
        // Each round waits for either the finished print or a showing dialog whose message equals
        // the copy question; only the latter gets the negative click.
        while (!print.isFinishing()) {
            TestSupport.waitFor(() -> print.isFinishing() || (TestSupport.latestDialog() != null && TestSupport.latestDialog().isShowing()
                    && copyQuestion.equals(String.valueOf(Shadows.shadowOf(TestSupport.latestDialog()).getMessage()))));
            if (!print.isFinishing())
                TestSupport.click(TestSupport.latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        }
    }

    @Test
    public void anInvoiceIsPrintedAsCpclAndTheNextPrintUsesTheRememberedPrinter() throws Exception {
        File printerDir = Files.createTempDirectory("printer").toFile();
        System.setProperty("zebra.printer.dir", printerDir.getPath());
        // the printer holds the fonts that the layouts use
        Files.write(new File(printerDir, "00_11_22_33_44_55.files").toPath(), "FRE08BPT.CPF\nFRE11BPT.CPF\nFSS08PT.CPF\n".getBytes());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth is on with exactly one bonded device, so the printer chooser below lists one
        // entry.
        Shadows.shadowOf(adapter).setEnabled(true);
        BluetoothDevice zebra = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        Shadows.shadowOf(zebra).setName("Zebra MZ220");
        Shadows.shadowOf(adapter).setBondedDevices(Collections.singleton(zebra));

        server = TestSupport.startServer();
        MainActivity main = MainActivityTest.mainAfterLogon();
        Shadows.shadowOf((ListView) main.findViewById(R.id.mainListViewPlannedVisits)).performItemClick(0);
        VisitActivity visit = TestSupport.startNext(main, VisitActivity.class);
        visit.findViewById(R.id.visitBTInvoice).performClick();
        DocumentLinesActivity lines = TestSupport.startNext(visit, DocumentLinesActivity.class);
        TestSupport.firstRowPicker(lines, R.id.documentLinesListView, R.id.documentLineNPQuantity).setText("2");
        lines.findViewById(R.id.documentLinesBTSave).performClick();
        // Delivers the lines screen's result to the visit screen, which then shows the dialog
        // confirmed on the next line.
        TestSupport.returnResult(visit, lines);
        TestSupport.clickPositive(TestSupport.latestDialog()); // print it

        final PrintDocViaBluetoothActivity print = TestSupport.startNext(visit, PrintDocViaBluetoothActivity.class);
        // Waits for the chooser dialog listing the single bonded device, then picks it.
        TestSupport.waitFor(() -> TestSupport.latestDialog() != null && TestSupport.latestDialog().getListView() != null
                && TestSupport.latestDialog().getListView().getCount() == 1);
        Shadows.shadowOf(TestSupport.latestDialog()).clickOnItem(0);
        String copy = print.getString(R.string.message_print_document_copy);
        printWithoutCopies(print, copy);
        assertEquals(android.app.Activity.RESULT_OK, Shadows.shadowOf(print).getResultCode());

        File output = new File(printerDir, "00_11_22_33_44_55.prn");
        // Decoded as windows-1252, so the text checks compare the printed bytes in that encoding.
        String printed = new String(Files.readAllBytes(output.toPath()), Charset.forName("windows-1252"));
        assertTrue(printed, printed.contains("Faktura FV 13/PH07/"));
        assertTrue(printed.contains("Kawa ziarnista 1kg"));
        assertTrue(printed.contains("98.38"));
        // The output selects a font that was listed in the font file written above.
        assertTrue(printed.contains("! U1 SETLP FRE08BPT.CPF"));

        // the printer is remembered: the next print asks for no printer
        long before = output.length();
        AlertDialog chooser = TestSupport.latestDialog();
        TestSupport.returnResult(visit, print);
        ((android.view.ViewGroup) visit.findViewById(R.id.visitLLDocuments)).getChildAt(0).performLongClick();
        PrintDocViaBluetoothActivity again = TestSupport.startNext(visit, PrintDocViaBluetoothActivity.class);
        printWithoutCopies(again, copy);
        assertTrue(output.length() > before);
        // No showing single-item list dialog other than the first chooser may exist, meaning no
        // printer was asked for again.
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs())
            assertFalse(d != chooser && d instanceof AlertDialog && ((AlertDialog) d).getListView() != null
                    && ((AlertDialog) d).getListView().getCount() == 1 && d.isShowing());
    }

    @Test
    public void aScannedEan13ReturnsItsProduct() throws Exception {
        server = TestSupport.syncAsJan();
        App.setSelectedProject(1);
        BarcodeScannerActivity scanner = Robolectric.buildActivity(BarcodeScannerActivity.class,
                BarcodeScannerActivity.newIntent(App.getInstance(), 501, false, 0)).setup().get();
        ShadowSurfaceView.FakeSurfaceHolder holder =
                Shadows.shadowOf((SurfaceView) scanner.findViewById(R.id.surfaceView)).getFakeSurfaceHolder();
        // The surface callbacks are called by hand so that the scanner sees its surface created
        // and starts its camera source.
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceCreated(holder);

        // Reads the private cameraSource field and then its camera field by reflection; renaming
        // either field breaks this test.
        Field sourceField = BarcodeScannerActivity.class.getDeclaredField("cameraSource");
        sourceField.setAccessible(true);
        Object source = sourceField.get(scanner);
        Field cameraField = source.getClass().getDeclaredField("camera");
        cameraField.setAccessible(true);
        Camera camera = (Camera) cameraField.get(source);
        // The frame is built at the camera's preview size.
        Camera.Size size = camera.getParameters().getPreviewSize();
        Shadows.shadowOf(camera).invokePreviewCallback(frame("5901234123457", size.width, size.height));
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(scanner.getString(R.string.product_scanned, "5901234123457", "Kawa ziarnista 1kg"), ShadowToast.getTextOfLatestToast());

        scanner.findViewById(R.id.scanBTsave).performClick();
        // Saving puts the scanned product ids in the result intent: one scanned code gives one id.
        assertEquals(Arrays.asList(1001), BarcodeScannerActivity.getScannedProductsIds(Shadows.shadowOf(scanner).getResultIntent()));
    }

    /** An NV21 preview frame showing the EAN-13 barcode in its middle. */
    private static byte[] frame(String ean, int width, int height) throws Exception {
        // The barcode is encoded at half the frame width and a third of its height.
        BitMatrix code = new EAN13Writer().encode(ean, BarcodeFormat.EAN_13, width / 2, height / 3);
        // NV21 holds width*height luma bytes followed by half as many interleaved chroma bytes;
        // for 640x480 that is 307200 + 153600 = 460800.
        byte[] nv21 = new byte[width * height * 3 / 2];
        Arrays.fill(nv21, (byte) 255);
        // Luma 255 makes the frame white, and chroma 128 keeps it colourless.
        Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
        // Centres the code; each set module becomes a black luma pixel (0).
        int left = (width - code.getWidth()) / 2, top = (height - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++)
            for (int x = 0; x < code.getWidth(); x++)
                if (code.get(x, y))
                    nv21[(top + y) * width + left + x] = 0;
        return nv21;
    }
}
