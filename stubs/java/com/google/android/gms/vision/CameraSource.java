package com.google.android.gms.vision;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for Play Services Vision (not served by Maven Central): shows the android.hardware.Camera
 * preview on a surface and hands its frames, one at a time, to the detector on a worker thread.
 */
public class CameraSource {

    public static class Builder {
        private final Detector<?> detector;
        private int width = 1024, height = 768;
        private boolean autoFocus;

        public Builder(Context context, Detector<?> detector) {
            this.detector = detector;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        /**
         * The requested frame rate is ignored in this stub, unlike Play Services Vision, which
         * asks the camera for that rate.
         */
        public Builder setRequestedFps(float fps) {
            return this;
        }

        public Builder setAutoFocusEnabled(boolean autoFocus) {
            this.autoFocus = autoFocus;
            return this;
        }

        public CameraSource build() {
            return new CameraSource(this);
        }
    }

    private final Builder config;
    private Camera camera;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private volatile boolean busy;

    private CameraSource(Builder config) {
        this.config = config;
    }

    /**
     * Returns nothing in this stub, unlike Play Services Vision, whose start returns the
     * CameraSource itself.
     */
    public void start(SurfaceHolder holder) throws IOException {
        if (camera != null)
            return;
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            throw new IOException("Camera not available: " + e.getMessage());
        }
        Camera.Parameters params = camera.getParameters();
        params.setPreviewSize(config.width, config.height);
        if (config.autoFocus)
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        try {
            camera.setParameters(params);
        } catch (RuntimeException ignored) {
            // the camera keeps its own preview size and focus
        }
        camera.setPreviewDisplay(holder);
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(final byte[] data, Camera cam) {
                if (busy || data == null)
                    return;
                busy = true;
                Camera.Size size = cam.getParameters().getPreviewSize();
                final int w = size.width, h = size.height;
                worker.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            config.detector.receiveFrame(data, w, h);
                        } finally {
                            busy = false;
                        }
                    }
                });
            }
        });
        camera.startPreview();
    }

    public void stop() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void release() {
        stop();
        worker.shutdown();
    }
}
