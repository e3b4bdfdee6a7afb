package com.google.android.gms.vision;

import android.util.SparseArray;

/**
 * Stand-in for Play Services Vision (not served by Maven Central): a detector that finds items
 * in camera frames and hands them to its processor.
 */
public abstract class Detector<T> {

    public interface Processor<T> {
        void release();

        void receiveDetections(Detections<T> detections);
    }

    public static class Detections<T> {
        private final SparseArray<T> items;

        public Detections(SparseArray<T> items) {
            this.items = items;
        }

        public SparseArray<T> getDetectedItems() {
            return items;
        }
    }

    private Processor<T> processor;

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    public void release() {
        if (processor != null)
            processor.release();
        processor = null;
    }

    /**
     * Finds the items in one NV21 preview frame.
     */
    protected abstract SparseArray<T> detect(byte[] nv21, int width, int height);

    void receiveFrame(byte[] nv21, int width, int height) {
        SparseArray<T> items = detect(nv21, width, height);
        Processor<T> p = processor;
        if (p != null)
            p.receiveDetections(new Detections<>(items));
    }
}
