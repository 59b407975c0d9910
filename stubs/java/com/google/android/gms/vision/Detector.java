// Stand-in for Google Play services' vision (not served by the registry): a detector that finds items in camera
// frames and hands each frame's items (none included) to its processor, on the thread that feeds the frames.
package com.google.android.gms.vision;

import android.graphics.Bitmap;
import android.util.SparseArray;

public abstract class Detector<T> {
    private Processor<T> processor;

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

    /** The items found in one frame, keyed by id. */
    public abstract SparseArray<T> detect(Bitmap frame);

    public boolean isOperational() {
        return true;
    }

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    /** Detects the items of a frame and hands them to the processor. */
    public void receiveFrame(Bitmap frame) {
        SparseArray<T> items = detect(frame);
        Processor<T> current = processor;
        if (current != null) {
            current.receiveDetections(new Detections<>(items));
        }
    }

    public void release() {
        Processor<T> current = processor;
        processor = null;
        if (current != null) {
            current.release();
        }
    }
}
