package com.zebra.android.discovery;

/**
 * Stand-in for the Zebra printer SDK (not served by any registry): a printer found.
 */
public class DiscoveredPrinter {
    public String address;

    public DiscoveredPrinter(String address) {
        this.address = address;
    }
}
