package io.fabric.sdk.android;

/**
 * Stand-in for the Fabric SDK (a crash-report service, not served by any registry): a kit that
 * Fabric.with accepts. It does nothing.
 */
public abstract class Kit {
}
