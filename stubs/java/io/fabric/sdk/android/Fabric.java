package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for the Fabric SDK (a crash-report service, not served by any registry). Starting it
 * records nothing and sends nothing.
 */
public class Fabric {

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        return new Fabric();
    }
}
