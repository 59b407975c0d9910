// Stand-in for Google Play services' vision (not served by the registry): it stands for the phone's camera. While
// started, a frame thread takes a frame about five times a second from the image file named by the system property
// "camera.frame" (when it is unset or unreadable, the camera sees no frame) and hands it to the detector, off the
// main thread, as the real camera source does.
package com.google.android.gms.vision;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

public class CameraSource {
    public static final String FRAME_PROPERTY = "camera.frame";
    private static final long FRAME_INTERVAL_MILLIS = 200;

    private final Detector<?> detector;
    private volatile Thread frameThread;

    private CameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    public CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        synchronized (this) {
            if (frameThread != null) {
                return this;
            }
            frameThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    processFrames();
                }
            }, "camera-frames");
            frameThread.setDaemon(true);
            frameThread.start();
        }
        Log.i("CameraSource", "Camera started");
        return this;
    }

    /** Stops taking frames; returns once no frame is being handed on. */
    public void stop() {
        Thread thread;
        synchronized (this) {
            thread = frameThread;
            frameThread = null;
        }
        if (thread != null && thread != Thread.currentThread()) {
            thread.interrupt();
            try {
                thread.join(1000);
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void release() {
        stop();
        detector.release();
    }

    private void processFrames() {
        Thread self = Thread.currentThread();
        while (frameThread == self) {
            Bitmap frame = readFrame(System.getProperty(FRAME_PROPERTY));
            if (frame != null && frameThread == self) {
                try {
                    detector.receiveFrame(frame);
                }
                catch (Throwable t) {
                    Log.e("CameraSource", "Exception thrown from receiver.", t);
                }
            }
            try {
                Thread.sleep(FRAME_INTERVAL_MILLIS);
            }
            catch (InterruptedException e) {
                return;
            }
        }
    }

    /** The image of the file, or null when there is none (read as bytes: decodeFile needs a file descriptor). */
    private static Bitmap readFrame(String file) {
        if (file == null || file.isEmpty()) {
            return null;
        }
        try (FileInputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return BitmapFactory.decodeByteArray(bytes.toByteArray(), 0, bytes.size());
        }
        catch (IOException e) {
            return null;
        }
    }

    public static class Builder {
        private final Detector<?> detector;

        public Builder(Context context, Detector<?> detector) {
            this.detector = detector;
        }

        // The frame comes from a file in its own size, so the preview size and focus settings have no effect here.
        public Builder setRequestedPreviewSize(int width, int height) {
            return this;
        }

        public Builder setAutoFocusEnabled(boolean enabled) {
            return this;
        }

        public CameraSource build() {
            return new CameraSource(detector);
        }
    }
}
