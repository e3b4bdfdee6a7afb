package com.zebra.android.discovery;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

/**
 * Stand-in for the Zebra printer SDK (not served by any registry): reports the devices bonded
 * with the Bluetooth adapter as printers, or an error when the radio is off.
 */
public class BluetoothDiscoverer {

    public static void findPrinters(Context context, DiscoveryHandler handler) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            handler.discoveryError("Bluetooth radio is currently disabled");
            return;
        }
        for (BluetoothDevice device : adapter.getBondedDevices())
            handler.foundPrinter(new DiscoveredPrinterBluetooth(device.getAddress(), device.getName()));
        handler.discoveryFinished();
    }
}
