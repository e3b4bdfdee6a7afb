package com.zebra.android.comm;

/**
 * Stand-in for the Zebra printer SDK (not served by any registry): a failed printer connection.
 */
public class ZebraPrinterConnectionException extends Exception {
    public ZebraPrinterConnectionException(String message) {
        super(message);
    }
}
