package com.google.android.gms.vision.barcode;

/**
 * Stand-in for Play Services Vision (not served by Maven Central): a barcode read from a frame.
 * The format constants are the bits that BarcodeDetector.Builder.setBarcodeFormats takes.
 */
public class Barcode {
    public static final int EAN_13 = 32;
    public static final int EAN_8 = 64;
    public static final int UPC_A = 512;
    public static final int UPC_E = 1024;

    public String rawValue;

    public Barcode(String rawValue) {
        this.rawValue = rawValue;
    }
}
