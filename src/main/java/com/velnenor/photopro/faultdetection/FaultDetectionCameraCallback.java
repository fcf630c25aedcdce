package com.velnenor.photopro.faultdetection;

/**
 * Callback implemented by camera classes to receive callbacks from the fault detector.
 */
public interface FaultDetectionCameraCallback {
    void onCropRegionChanged();

    void onSnapshotRequested();

    /**
     * Called with the request ID of the capture whose shutter completed.
     */
    void onShutterDone(int requestId);
}
