package com.zebra.android.printer;

import com.zebra.android.comm.ZebraPrinterConnectionException;

/**
 * Stand-in for the Zebra printer SDK (not served by any registry): files stored on the printer.
 */
public interface FileUtil {
    void sendFileContents(String path) throws ZebraPrinterConnectionException;

    String[] retrieveFileNames() throws ZebraPrinterConnectionException, ZebraIllegalArgumentException;
}
