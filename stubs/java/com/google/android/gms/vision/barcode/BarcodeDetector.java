package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Play Services Vision (not served by Maven Central): reads the barcodes of the
 * formats it was built for with the served ZXing library.
 */
public class BarcodeDetector extends Detector<Barcode> {

    public static class Builder {
        private int formats;

        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int formats) {
            this.formats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(formats);
        }
    }

    private final MultiFormatReader reader = new MultiFormatReader();

    private BarcodeDetector(int formats) {
        List<BarcodeFormat> list = new ArrayList<>();
        if ((formats & Barcode.EAN_13) != 0) list.add(BarcodeFormat.EAN_13);
        if ((formats & Barcode.EAN_8) != 0) list.add(BarcodeFormat.EAN_8);
        if ((formats & Barcode.UPC_A) != 0) list.add(BarcodeFormat.UPC_A);
        if ((formats & Barcode.UPC_E) != 0) list.add(BarcodeFormat.UPC_E);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, list);
        reader.setHints(hints);
    }

    @Override
    protected SparseArray<Barcode> detect(byte[] nv21, int width, int height) {
        SparseArray<Barcode> found = new SparseArray<>();
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(nv21, width, height, 0, 0, width, height, false);
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            // This stub reports at most one barcode per frame, always under key 0, unlike Play
            // Services Vision, which can report several barcodes found in one frame.
            found.put(0, new Barcode(result.getText()));
        } catch (Exception e) {
            // no barcode of these formats in the frame
        } finally {
            reader.reset();
        }
        return found;
    }
}
