/*
 * Handles the prepare-snapshot result for a burst shutter and chooses between burst preparation
 * and a single capture. The capture type reported with the result, together with the
 * low-quality-burst flag, decides whether a burst is prepared. Otherwise the pending request is
 * converted to a single capture, taken through pre-capture when flash is required or captured at
 * once. The controller then receives every value from the result, the lock sound plays if this
 * snapshot did its own focusing, and the prepare-snapshot checker is removed.
 */
package com.velnenor.photopro.device.state;

import com.velnenor.photopro.device.CameraDeviceHandler;
import com.velnenor.photopro.device.SnapshotRequest;

/**
 * Handle camera state for waiting completion of preparing snapshot in burst capture.
 */
public class DeviceStateBurstCaptureWaitingForPrepareSnapshotDone extends DeviceStatePhotoBase {
    private boolean mIsAfLocked;
    /**
     * Read only when the reported capture type is 0.
     */
    boolean mShouldCaptureLowQualityBurst;


    DeviceStateBurstCaptureWaitingForPrepareSnapshotDone(boolean shouldCaptureLowQualityBurst, boolean isAfLocked) {
        super("StateBurstCaptureWaitingForPrepareSnapshotDone");
        mShouldCaptureLowQualityBurst = shouldCaptureLowQualityBurst;
        mIsAfLocked = isAfLocked;
    }

    @Override
    public void handleCameraClose(DeviceStateContext context, Object... params) {
        cancelPrepareSnapshot(context, true);

        setNextState(new DeviceStateCameraClosing());
    }

    @Override
    public void handleOnPrepareSnapshotDone(DeviceStateContext context, Object... params) {
        boolean isAfSuccess = (boolean)params[0];
        boolean isFlashRequired = (boolean)params[1];
        CameraDeviceHandler.CaptureStartPoint captureStartPoint = (CameraDeviceHandler.CaptureStartPoint)params[2];
        int afStatus = (int)params[3];
        // params holds, in order: AF success, flash required, capture start point, AF status and
        // capture type.
        int captureType = (int)params[4];

        CameraDeviceHandler.CameraSessionId sessionId = context.getCameraInfo().getSessionId();
        DeviceStateContext.SnapshotRequestInfo snapshotRequestInfo = context.getSnapshotRequestInfo();

        boolean isPrepareBurstRequired = false;

        // Capture type 1 always prepares a burst, 0 prepares one only when low-quality burst is
        // allowed, and any other value falls through to single capture. Example: type 0 with
        // mShouldCaptureLowQualityBurst false gives a single capture.
        switch (captureType) {
            case 1:
                isPrepareBurstRequired = true;
                break;

            case 0:
                isPrepareBurstRequired = this.mShouldCaptureLowQualityBurst;
                break;

            default:
                // do nothing
                break;
        }

        if (isPrepareBurstRequired) {
            // Flash need and AF lock are carried forward, so a failed burst preparation can still
            // choose pre-capture.
            setNextState(new DeviceStateBurstCaptureWaitingForPrepareBurst(isFlashRequired, mIsAfLocked));
        } else {
            // Next request is single capture.
            SnapshotRequest request = snapshotRequestInfo.pollSnapshotRequest().convertToSingleCaptureRequest();
            // The converted single-capture request goes back at the tail of the pending requests.
            snapshotRequestInfo.addSnapshotRequest(request);

            if (isFlashRequired) {
                setNextState(new DeviceStatePhotoCaptureWaitingForPreCaptureDone());
            } else {
                doCapture(context);
                setNextState(new DeviceStatePhotoCapture());
            }
        }
        IDeviceStateMachineCallback cameraControllerCallback = context.getCameraControllerCallback();
        // The controller receives the values exactly as they arrived, whichever path was taken.
        cameraControllerCallback.onPrepareSnapshotDone(sessionId, isAfSuccess, isFlashRequired, captureStartPoint, afStatus, captureType);

        // If AF was already locked before the shutter, no focus happened here, so no sound plays
        // even on success.
        if (!mIsAfLocked && isAfSuccess) {
            context.getDeviceHandler().playFocusLockSound();
        }
        context.removePrepareSnapshotChecker();
    }
}
