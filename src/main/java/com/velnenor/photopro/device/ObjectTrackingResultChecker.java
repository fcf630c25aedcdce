/*
 * Reads the tracked-object rectangle from each completed result. When its values differ from the
 * last posted ones, it posts an ObjectTrackingResult built from the first four values, flagged as
 * lost when the Rect is empty, to the callback through mHandler.
 */
package com.velnenor.photopro.device;

import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;

import java.util.Arrays;

/**
 * Reports the tracked object whenever its rectangle changes. An empty rectangle means the object
 * is lost.
 */
public class ObjectTrackingResultChecker extends CaptureResultCheckerBase {
    private final CaptureResultNotifier.ObjectTrackingCallback mCallback;
    /**
     * Null until the first post; Arrays.equals with null is false, so the first usable array is
     * always posted.
     */
    private int[] mLatestRect;

    public ObjectTrackingResultChecker(Handler handler,
            CaptureResultNotifier.ObjectTrackingCallback callback) {
        super(handler);
        mCallback = callback;
    }

    @Override
    public void checkOnCompleted(CaptureRequest request, CaptureResultHolder resultHolder) {
        int[] area = resultHolder.getLatestValue(
                SomcCaptureResultKeys.SONYMOBILE_STATISTICS_OBJECT_TRACKING_RECT);
        // Arrays with fewer than four values are skipped without touching mLatestRect.
        if (area == null || area.length < 4 || Arrays.equals(area, mLatestRect)) {
            return;
        }
        // Stores a copy, so the stored comparison does not share the array read from the holder.
        mLatestRect = area.clone();
        // Values are read as left, top, right, bottom; 0, 0, 0, 0 gives an empty Rect, which is
        // the lost case.
        Rect rect = new Rect(area[0], area[1], area[2], area[3]);
        final CaptureResultNotifier.ObjectTrackingResult result =
                new CaptureResultNotifier.ObjectTrackingResult(rect, rect.isEmpty());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onObjectTracked(result);
            }
        });
    }
}
