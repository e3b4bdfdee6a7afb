package com.zebra.android.printer;

/**
 * Stand-in for the Zebra printer SDK (not served by any registry): a printer answer that could
 * not be read.
 */
public class ZebraIllegalArgumentException extends Exception {
    public ZebraIllegalArgumentException(String message) {
        super(message);
    }
}
