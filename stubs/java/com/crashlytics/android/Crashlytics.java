package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for the Crashlytics kit (a crash-report service, not served by any registry). It
 * reports nothing.
 */
public class Crashlytics extends Kit {
}
