package com.zebra.android.printer;

import com.zebra.android.comm.BluetoothPrinterConnection;
import com.zebra.android.comm.ZebraPrinterConnection;
import com.zebra.android.comm.ZebraPrinterConnectionException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Zebra printer SDK (not served by any registry). The printer's file list is
 * kept beside its output file (&lt;address&gt;.files): sendFileContents writes the file's bytes
 * through the connection and records its name, retrieveFileNames lists the recorded names.
 */
public class ZebraPrinterFactory {

    /**
     * The language argument is ignored in this stub, unlike the Zebra SDK, where it selects the
     * printer type; here any connection other than an open BluetoothPrinterConnection is refused.
     */
    public static ZebraPrinter getInstance(PrinterLanguage language, final ZebraPrinterConnection connection)
            throws ZebraPrinterConnectionException {
        if (!(connection instanceof BluetoothPrinterConnection) || !connection.isConnected())
            throw new ZebraPrinterConnectionException("Printer is not connected");
        final File names = BluetoothPrinterConnection.printerFile(((BluetoothPrinterConnection) connection).getMacAddress(), ".files");
        return new ZebraPrinter() {
            @Override
            public FileUtil getFileUtil() {
                return new FileUtil() {
                    @Override
                    public void sendFileContents(String path) throws ZebraPrinterConnectionException {
                        try {
                            File f = new File(path);
                            connection.write(Files.readAllBytes(f.toPath()));
                            FileWriter w = new FileWriter(names, true);
                            w.write(f.getName() + "\n");
                            w.close();
                        } catch (IOException e) {
                            throw new ZebraPrinterConnectionException(e.getMessage());
                        }
                    }

                    @Override
                    public String[] retrieveFileNames() throws ZebraPrinterConnectionException {
                        if (!connection.isConnected())
                            throw new ZebraPrinterConnectionException("Printer is not connected");
                        try {
                            if (!names.exists())
                                return new String[0];
                            List<String> list = new ArrayList<>();
                            for (String line : new String(Files.readAllBytes(names.toPath()), StandardCharsets.UTF_8).split("\n")) {
                                if (line.length() > 0)
                                    list.add(line);
                            }
                            return list.toArray(new String[0]);
                        } catch (IOException e) {
                            throw new ZebraPrinterConnectionException(e.getMessage());
                        }
                    }
                };
            }
        };
    }

}
