package com.zebra.android.comm;

/**
 * Stand-in for the Zebra printer SDK (not served by any registry): a connection to a printer.
 */
public interface ZebraPrinterConnection {
    void open() throws ZebraPrinterConnectionException;

    void close() throws ZebraPrinterConnectionException;

    void write(byte[] data) throws ZebraPrinterConnectionException;

    boolean isConnected();
}
