/*
 * Contract for detectors that take a list of bitmaps and report their results through a Callback
 * as a list of float arrays.
 */
package com.velnenor.camera.faultdetector;

import android.graphics.Bitmap;
import android.util.Size;

import java.util.List;

public interface DetectorInterface {
    boolean initialize();
    void deinitialize();
    Size getInputSize();
    void execute(List<Bitmap> resources, Callback callback);
    void release();

    interface Callback {
        void onExecuted(List<float[]> results);
    }
}
