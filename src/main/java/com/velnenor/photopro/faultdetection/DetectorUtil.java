/*
 * Loads the detector native library at class initialization and exposes its update call.
 */
package com.velnenor.photopro.faultdetection;

class DetectorUtil {
    public static native void update();
    static {
        System.loadLibrary("detector");
    }
}
