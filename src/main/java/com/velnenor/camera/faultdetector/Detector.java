package com.velnenor.camera.faultdetector;

import android.app.Application;
import android.graphics.Bitmap;
import android.util.Size;

import java.util.List;

/**
 * Every method forwards unchanged to the wrapped DetectorImpl. This class adds no state, checks or
 * error handling of its own.
 */
class Detector {
    private DetectorImpl mDetector;

    private Detector(Application app, DetectorManager.DetectorType type) {
        mDetector = new DetectorImpl(app, type);
    }

    private boolean initialize() {
        return mDetector.initialize();
    }

    private void deinitialize() {
        mDetector.deinitialize();
    }

    private Size getInputSize() {
        return mDetector.getInputSize();
    }

    private void executeAsync(List<Bitmap> resources, DetectorInterface.Callback callback) {
        mDetector.executeAsync(resources, callback);
    }

    private void release() {
        mDetector.release();
    }
}
