/*
 * Waits for object tracking to settle before starting a burst's prepare-snapshot. The first
 * tracking callback and any result flagged as lost are skipped; the next tracked result or an
 * explicit tracking-lost event decides what follows. If the snapshot request info has been cleared
 * meanwhile, the state returns to preview, AF-locked if a lock was already requested. Otherwise it
 * requests prepare-snapshot and moves on, passing the focus mode and flags along. Burst requests
 * that arrive while waiting are only recorded.
 */
package com.velnenor.photopro.device.state;

import com.velnenor.photopro.device.CaptureResultNotifier;
import com.velnenor.photopro.device.SnapshotRequest;

/**
 * Handle camera state for waiting to track an object for burst.
 */
public class DeviceStateBurstWaitingTrackedObject extends DeviceStatePhotoBase {
    /**
     * Passed unchanged to requestPrepareSnapshot.
     */
    private String mFocusMode;
    private boolean mShouldCaptureLowQualityBurst;
    /**
     * When true, prepare-snapshot is requested without a new lock (the argument is negated), and
     * an interrupted shutter falls back to the AF-locked preview.
     */
    private boolean mIsLockAlreadyRequested;
    /**
     * Cleared by the first tracking callback, whatever that callback contains.
     */
    private boolean mIsFirstCallback = true;

    DeviceStateBurstWaitingTrackedObject(String focusMode, boolean shouldCaptureLowQualityBurst, boolean isLockAlreadyRequested) {
        super("StateBurstWaitingTrackedObject");
        this.mFocusMode = focusMode;
        this.mShouldCaptureLowQualityBurst = shouldCaptureLowQualityBurst;
        this.mIsLockAlreadyRequested = isLockAlreadyRequested;
    }

    @Override
    public void handleCameraClose(DeviceStateContext context, Object... params) {
        cancelPrepareSnapshot(context, true);

        setNextState(new DeviceStateCameraClosing());
    }

    @Override
    public void handleOnObjectTracked(DeviceStateContext context, Object... params) {
        CaptureResultNotifier.ObjectTrackingResult result = (CaptureResultNotifier.ObjectTrackingResult)params[0];
        // Example: the first callback is ignored and clears the flag, a second with mIsLost set is
        // ignored, and a third that is not lost proceeds.
        if (mIsFirstCallback || result.mIsLost) {
            // Ignore the first callback and lost results.
            mIsFirstCallback = false;
            return;
        }

        // Missing snapshot request info means the shutter preparation was interrupted while
        // tracking was pending.
        if (context.getSnapshotRequestInfo() == null) {
            // Interruption of preparing shutter.
            if (mIsLockAlreadyRequested) {
                setNextState(new DeviceStatePhotoPreviewWithAfLocked());
            } else {
                // Go back to preview.
                setNextState(new DeviceStatePhotoPreview());
            }
        } else {
            // request shutter
            requestPrepareSnapshot(context, this.mFocusMode, !mIsLockAlreadyRequested);
            setNextState(new DeviceStateBurstCaptureWaitingForPrepareSnapshotDone(
                    mShouldCaptureLowQualityBurst, mIsLockAlreadyRequested));
        }
    }

    @Override
    public void handleOnObjectTrackingLost(DeviceStateContext context, Object... params) {
        // A lost-tracking event decides immediately, without skipping a first callback, and
        // follows the same two paths as a tracked result.
        if (context.getSnapshotRequestInfo() == null) {
            // Interruption of preparing shutter.
            if (mIsLockAlreadyRequested) {
                setNextState(new DeviceStatePhotoPreviewWithAfLocked());
            } else {
                // Go back to preview.
                setNextState(new DeviceStatePhotoPreview());
            }
        } else {
            // request shutter
            requestPrepareSnapshot(context, this.mFocusMode, !mIsLockAlreadyRequested);
            setNextState(new DeviceStateBurstCaptureWaitingForPrepareSnapshotDone(
                    mShouldCaptureLowQualityBurst, mIsLockAlreadyRequested));
        }
    }

    @Override
    public void handleStartPreview(DeviceStateContext context, Object... params) {
        // Only the repeating preview request is restarted; the waiting state itself is kept.
        repeatingRequest(context);
    }

    @Override
    public void handleCancelPrepareSnapshot(DeviceStateContext context, Object... params) {
        boolean shouldKeepAfLocked = (Boolean) params[0];

        if (shouldKeepAfLocked) {
            // Cancel prepare snapshot, but keep AF locked.
            cancelPrepareSnapshot(context, false);
            setNextState(new DeviceStatePhotoPreviewWithAfLocked());
        } else {
            boolean isAutoFocusNecessary = true;
            cancelPrepareSnapshot(context, isAutoFocusNecessary);
            setNextState(new DeviceStatePhotoPreview());
        }
    }

    @Override
    public void handleCaptureBurst(DeviceStateContext context, Object... params) {
        SnapshotRequest snapshotRequest = (SnapshotRequest)params[0];

        DeviceStateContext.SnapshotRequestInfo info = context.getSnapshotRequestInfo();
        // The request is only recorded here; the capture starts later through the prepare-snapshot
        // path. The info must be non-null at this point.
        info.addSnapshotRequest(snapshotRequest);
    }
}
