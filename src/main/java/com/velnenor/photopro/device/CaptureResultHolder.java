package com.velnenor.photopro.device;

import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;

/**
 * Holds the latest completed result of a session.
 */
public class CaptureResultHolder {
    private volatile TotalCaptureResult mLatest;

    void update(TotalCaptureResult result) {
        mLatest = result;
    }

    void clear() {
        mLatest = null;
    }

    public CaptureResult getLatest() {
        return mLatest;
    }

    /**
     * Returns null while no result is held or when the latest result lacks the key.
     */
    public <T> T getLatestValue(CaptureResult.Key<T> key) {
        CaptureResult latest = mLatest;
        return latest == null ? null : latest.get(key);
    }
}
