/*
 * Implements DetectorInterface by forwarding every call to a DetectorImpl created for the given
 * application and detector type.
 */
package com.velnenor.camera.faultdetector;

import android.app.Application;
import android.graphics.Bitmap;
import android.util.Size;

import java.util.List;

class Detector implements DetectorInterface {
    private DetectorImpl mDetector;

    Detector(Application app, DetectorManager.DetectorType type) {
        mDetector = new DetectorImpl(app, type);
    }

    public boolean initialize() {
        return mDetector.initialize();
    }

    public void deinitialize() {
        mDetector.deinitialize();
    }

    public Size getInputSize() {
        return mDetector.getInputSize();
    }

    /**
     * Hands the bitmaps and callback to executeAsync, so results reach the caller only through the
     * callback.
     */
    public void execute(List<Bitmap> resources, DetectorInterface.Callback callback) {
        mDetector.executeAsync(resources, callback);
    }

    public void release() {
        mDetector.release();
    }
}
