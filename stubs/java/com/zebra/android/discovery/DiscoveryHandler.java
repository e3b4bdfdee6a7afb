package com.zebra.android.discovery;

/**
 * Stand-in for the Zebra printer SDK (not served by any registry): what printer discovery reports.
 */
public interface DiscoveryHandler {
    void foundPrinter(DiscoveredPrinter printer);

    void discoveryFinished();

    void discoveryError(String message);
}
