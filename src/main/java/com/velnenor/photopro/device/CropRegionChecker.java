/*
 * Watches the completed results of a session, posts a one-time ready callback, then posts the crop
 * region whenever it differs from the last one posted. Checks run on the capture callback thread,
 * and every callback goes through mHandler.
 */
package com.velnenor.photopro.device;

import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.os.Handler;

/**
 * Follows the crop region of the results: ready once on the first result, then every change. A
 * video session reports only the preview stream's crop, so its still capture results are skipped.
 */
public class CropRegionChecker extends CaptureResultCheckerBase {
    private final CaptureResultNotifier.CropRegionCallback mCallback;
    private final boolean mIsPhoto;
    private boolean mIsReady = false;
    /**
     * Holds the last crop region that was posted. It is compared with equals, so a result with the
     * same bounds posts nothing.
     */
    private Rect mLatestCropRegion;

    public CropRegionChecker(Handler handler, CaptureResultNotifier.CropRegionCallback callback,
            boolean isPhoto) {
        super(handler);
        mCallback = callback;
        mIsPhoto = isPhoto;
    }

    @Override
    public void checkOnCompleted(CaptureRequest request, CaptureResultHolder resultHolder) {
        Integer intent = request.get(CaptureRequest.CONTROL_CAPTURE_INTENT);
        // A request with no capture intent is not skipped, and in a photo session every request
        // passes.
        if (!mIsPhoto && intent != null && intent != CaptureRequest.CONTROL_CAPTURE_INTENT_PREVIEW
                && intent != CaptureRequest.CONTROL_CAPTURE_INTENT_VIDEO_RECORD) {
            return;
        }
        final Rect cropRegion = resultHolder.getLatestValue(CaptureResult.SCALER_CROP_REGION);
        // Ready is posted even when that first result carries no crop region.
        if (!mIsReady) {
            mIsReady = true;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallback.onCropRegionReady();
                }
            });
        }
        // A null region neither posts nor replaces the kept one, so the next non-null region is
        // compared with the last real one.
        if (cropRegion == null || cropRegion.equals(mLatestCropRegion)) {
            return;
        }
        mLatestCropRegion = cropRegion;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onCropRegionChanged(cropRegion);
            }
        });
    }
}
