package com.zebra.android.printer;

/**
 * Stand-in for the Zebra printer SDK (not served by any registry): a printer on a connection.
 */
public interface ZebraPrinter {
    FileUtil getFileUtil();
}
