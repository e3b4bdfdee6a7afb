package com.zebra.android.comm;

import android.app.ActivityThread;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the Zebra printer SDK's Bluetooth connection (no printer here): every byte written
 * to the printer of one address is appended to the file &lt;address&gt;.prn in the folder that the
 * system property zebra.printer.dir names, or else in the app's files folder. A print can so be
 * read back.
 */
public class BluetoothPrinterConnection implements ZebraPrinterConnection {

    private final String macAddress;
    private FileOutputStream out;

    public BluetoothPrinterConnection(String macAddress) {
        this.macAddress = macAddress;
    }

    public static File printerFile(String macAddress, String suffix) {
        String dir = System.getProperty("zebra.printer.dir");
        File folder = dir != null ? new File(dir) : ActivityThread.currentApplication().getFilesDir();
        folder.mkdirs();
        return new File(folder, macAddress.replace(':', '_') + suffix);
    }

    public String getMacAddress() {
        return macAddress;
    }

    @Override
    public void open() throws ZebraPrinterConnectionException {
        try {
            out = new FileOutputStream(printerFile(macAddress, ".prn"), true);
        } catch (IOException e) {
            throw new ZebraPrinterConnectionException(e.getMessage());
        }
    }

    @Override
    public void close() throws ZebraPrinterConnectionException {
        try {
            if (out != null)
                out.close();
        } catch (IOException e) {
            throw new ZebraPrinterConnectionException(e.getMessage());
        } finally {
            out = null;
        }
    }

    @Override
    public void write(byte[] data) throws ZebraPrinterConnectionException {
        if (out == null)
            throw new ZebraPrinterConnectionException("Connection is not open");
        try {
            out.write(data);
            out.flush();
        } catch (IOException e) {
            throw new ZebraPrinterConnectionException(e.getMessage());
        }
    }

    @Override
    public boolean isConnected() {
        return out != null;
    }
}
