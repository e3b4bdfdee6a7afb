package com.zebra.android.printer;

/**
 * Stand-in for the Zebra printer SDK (not served by any registry): printer command languages.
 */
public enum PrinterLanguage {
    CPCL
}
