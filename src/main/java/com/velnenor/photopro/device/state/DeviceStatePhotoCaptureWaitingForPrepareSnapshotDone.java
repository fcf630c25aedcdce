package com.velnenor.photopro.device.state;

import com.velnenor.photopro.device.CameraDeviceHandler;
import com.velnenor.photopro.device.CaptureRequestHolder;

/**
 * Device state that waits for the prepare snapshot sequence to finish
 * after a capture was requested.
 * When it is done, either the pre-capture sequence is started or the picture is taken.
 */
public class DeviceStatePhotoCaptureWaitingForPrepareSnapshotDone extends DeviceStatePhotoBase {

    /**
     * AF lock state when this state was created. It is compared with the reported lock so that the
     * sound plays only on a change from unlocked to locked.
     */
    private boolean mIsAfLocked;

    /**
     * Constructor.
     * @param isAfLocked keep lock status
     */
    DeviceStatePhotoCaptureWaitingForPrepareSnapshotDone(boolean isAfLocked) {
        super("StatePhotoCaptureWaitingForPrepareSnapshotDone");
        mIsAfLocked = isAfLocked;
    }

    @Override
    public void handleCameraClose(DeviceStateContext context, Object... objs) {
        cancelPrepareSnapshot(context, true);
        setNextState(new DeviceStateCameraClosing());
    }

    /**
     * Tracking events are ignored until prepare snapshot reports done.
     */
    @Override
    public void handleOnObjectTracked(DeviceStateContext context, Object... args) {
        // Do nothing, wait for state changes
    }

    @Override
    public void handleOnObjectTrackingLost(DeviceStateContext context, Object... args) {
        // Do nothing, wait for state changes
    }

    @Override
    public void handleOnPrepareSnapshotDone(DeviceStateContext context, Object... args) {
        // Argument order is AF locked, pre-capture needed, start point, AF stop id, repeat count.
        boolean isAfLocked = (boolean) args[0];
        boolean isPreCaptureNeeded = (boolean) args[1];
        CameraDeviceHandler.CaptureStartPoint startPoint =
                (CameraDeviceHandler.CaptureStartPoint) args[2];
        int afStopId = (int) args[3];
        int repeatCount = (int) args[4];

        CameraDeviceHandler.CameraSessionId sessionId = context.getCameraInfo().getSessionId();
        context.getCameraControllerCallback().onPrepareSnapshotDone(
                sessionId, isAfLocked, isPreCaptureNeeded, startPoint, afStopId, repeatCount);

        // If focus was already locked before this state, no sound plays.
        if (!mIsAfLocked && isAfLocked) {
            context.getDeviceHandler().playFocusLockSound();
        }

        // The entry of the pre-capture state takes the queued request, so none is handled here.
        if (isPreCaptureNeeded) {
            setNextState(new DeviceStatePhotoCaptureWaitingForPreCaptureDone());
        } else {
            // Photo Capture process
            doCapture(context);
            setNextState(new DeviceStatePhotoCapture());
        }
        // The checker is removed on both paths, after the next state is set.
        context.removePrepareSnapshotChecker();
    }

    @Override
    public void handleOnRequestHistogramPreviewFrame(DeviceStateContext context,
                                                     Object... args) {
        CaptureRequestHolder captureRequestHolder = context.copyCaptureRequestHolder();

        setOneTimePreviewFrameRequest(context,
                captureRequestHolder,
                context.getCaptureSessionInfo().yuvImageReader,
                context.getCaptureSessionInfo().getHistogramImageAvailableListener());
    }

}
