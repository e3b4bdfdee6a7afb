package com.zebra.android.discovery;

/**
 * Stand-in for the Zebra printer SDK (not served by any registry): a printer found over
 * Bluetooth, with its name.
 */
public class DiscoveredPrinterBluetooth extends DiscoveredPrinter {
    public String friendlyName;

    public DiscoveredPrinterBluetooth(String address, String friendlyName) {
        super(address);
        this.friendlyName = friendlyName;
    }
}
