/*
 * Each instance reports one AE precapture sequence. The first completed request with trigger START
 * fixes mTriggerFrameNumber. The first result at or after that frame whose AE state is neither
 * PRECAPTURE nor SEARCHING ends the wait. Where the constructor flags allow, it then reads the
 * zero shutter lag flag and the capture duration. It posts onPreCaptureDone with the session,
 * snapshot request, start point and duration in milliseconds through mHandler, and mIsDone stops
 * any later report.
 */
package com.velnenor.photopro.device;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.os.Handler;

import com.velnenor.photopro.device.CameraDeviceHandler.CameraSessionId;
import com.velnenor.photopro.device.CameraDeviceHandler.CaptureStartPoint;

/**
 * Waits for the AE precapture sequence started by a request with CONTROL_AE_PRECAPTURE_TRIGGER
 * START, and reports once when AE has left the precapture state on a later or the same frame.
 */
public class PreCaptureResultChecker extends CaptureResultCheckerBase {
    private final CameraSessionId mSessionId;
    private final CaptureResultNotifier.PreCaptureCallback mCallback;
    private final SnapshotRequest mSnapshotRequest;
    private final boolean mIsAvailableResZeroShutterLag;
    private final boolean mIsAvailableResCaptureDuration;
    /**
     * -1 means the trigger request has not been seen yet.
     */
    private long mTriggerFrameNumber = -1;
    private boolean mIsDone = false;

    public PreCaptureResultChecker(Handler handler, CameraSessionId sessionId,
            CaptureResultNotifier.PreCaptureCallback callback, SnapshotRequest snapshotRequest,
            boolean isAvailableResZeroShutterLag, boolean isAvailableResCaptureDuration) {
        super(handler);
        mSessionId = sessionId;
        mCallback = callback;
        mSnapshotRequest = snapshotRequest;
        mIsAvailableResZeroShutterLag = isAvailableResZeroShutterLag;
        mIsAvailableResCaptureDuration = isAvailableResCaptureDuration;
    }

    @Override
    public void checkOnCompleted(CaptureRequest request, CaptureResultHolder resultHolder) {
        CaptureResult result = resultHolder.getLatest();
        // Nothing happens after the report or when the holder has no latest result.
        if (mIsDone || result == null) {
            return;
        }
        // Until armed, only a request with trigger START counts; requests with any other trigger
        // value return here.
        if (mTriggerFrameNumber < 0) {
            Integer trigger = request.get(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER);
            if (trigger == null || trigger != CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START) {
                return;
            }
            // The trigger's own result is included, so AE leaving precapture on that same frame
            // already finishes the wait.
            mTriggerFrameNumber = result.getFrameNumber();
        }
        // Results with lower frame numbers that arrive after arming are ignored.
        if (result.getFrameNumber() < mTriggerFrameNumber) {
            return;
        }
        Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
        // A null AE state is treated as still running. States such as CONVERGED, FLASH_REQUIRED,
        // LOCKED or INACTIVE end the wait.
        if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE
                || aeState == CaptureResult.CONTROL_AE_STATE_SEARCHING) {
            return;
        }
        mIsDone = true;
        // INVALID stays when the camera does not offer the zero shutter lag key. With the key, a
        // null or false value gives ON_REQUEST.
        CaptureStartPoint startPoint = CaptureStartPoint.INVALID;
        if (mIsAvailableResZeroShutterLag) {
            Boolean isZslDone = result.get(SomcCaptureResultKeys.SONYMOBILE_CONTROL_ZERO_SHUTTER_LAG_CAPTURE);
            startPoint = Boolean.TRUE.equals(isZslDone)
                    ? CaptureStartPoint.ALREADY_DONE : CaptureStartPoint.ON_REQUEST;
        }
        long durationNs = 0;
        if (mIsAvailableResCaptureDuration) {
            Long duration = result.get(SomcCaptureResultKeys.SONYMOBILE_CONTROL_CAPTURE_DURATION);
            // A missing duration is reported as 0.
            durationNs = duration == null ? 0 : duration;
        }
        final CaptureStartPoint point = startPoint;
        // Truncating division, so 33,999,999 ns gives 33 ms.
        final int durationMillis = (int) (durationNs / 1000000L);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onPreCaptureDone(mSessionId, mSnapshotRequest, point, durationMillis);
            }
        });
    }
}
